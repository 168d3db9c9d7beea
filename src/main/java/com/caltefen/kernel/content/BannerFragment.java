/*
 * Shows one banner image read from adimg.jpg in the activity's external Pictures folder, scaled to
 * nearly the full screen width with its aspect ratio kept. onCreateView finds the ImageView before
 * calling loadIImage, which needs it. Any failure, such as a missing file or an undecodable image
 * that leaves adImg null, is caught and logged, and the view stays empty.
 */
package com.caltefen.kernel.content;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.caltefen.kernel.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

public class BannerFragment extends Fragment {
	private ImageView adImgView;


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.banner_fragment, container, false);
		adImgView = (ImageView) v.findViewById(R.id.bannerImg);
		loadIImage();

		return v;
	}

	public void loadIImage() {
		File src = new File(getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES), "adimg.jpg");

		try {
			InputStream is = new FileInputStream(src);
			Bitmap adImg = BitmapFactory.decodeStream(is);
			is.close();

			DisplayMetrics metrics = new DisplayMetrics();
			Display display = getActivity().getWindowManager().getDefaultDisplay();
			display.getMetrics(metrics);
			int scaledWidth = 0;

			int imgWidth = adImg.getWidth();
			float ratio = (float)imgWidth / (float)adImg.getHeight();

			// Example: a 1080 px wide screen at normal density keeps 1080 - 54 = 1026 px, and a
			// 600x200 image (ratio 3) then gets height 342.
			if (metrics.densityDpi == DisplayMetrics.DENSITY_LOW) { //ldpi
				scaledWidth = metrics.widthPixels - metrics.widthPixels / 10;
			}	else { //mdpi and higher
				scaledWidth = metrics.widthPixels - metrics.widthPixels / 20; 
			}		
			int scaledHeight = (int)(scaledWidth / ratio);

			adImg = Bitmap.createScaledBitmap(adImg, scaledWidth, scaledHeight, false);
			adImgView.setImageBitmap(adImg);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
			Log.d("ERROR", "Error loading image" + e.getMessage());
		}
	}
}
