/*
 * Shows the start page of the app promotion dialog: the frame description, an apply button, a
 * small frame picture and a wide app banner, both pictures read through IMainActivity.loadBitmap
 * and scaled to the screen width. newInstance stores the two click listeners and the description
 * in plain fields rather than the argument bundle, so they exist only on the instance it built; a
 * copy the system recreates has them null.
 */
package com.caltefen.kernel.content;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.caltefen.kernel.R;

public class AppAdsStartFragment extends Fragment {

	private String m_descr;
	private OnClickListener m_applyListener;
	private OnClickListener m_adsListener;		

	public static AppAdsStartFragment newInstance(String frameDescr, OnClickListener applyBtnListener, OnClickListener appAdsListener){
		AppAdsStartFragment frag = new AppAdsStartFragment();
		frag.setListener(applyBtnListener, appAdsListener);
		frag.setFrameDescription(frameDescr);
		return frag;
	}

	private void setListener(OnClickListener apply, OnClickListener ads){
		m_applyListener = apply;
		m_adsListener = ads;
	}

	private void setFrameDescription(String d){
		m_descr = d;
	}

	/**
	 * Keeps the aspect ratio: a 1200x400 source asked for width 200 has ratio 3 and becomes
	 * 200x66, the height truncated.
	 */
	private Bitmap scale(Bitmap src, int scaledWidth){
		int imgWidth = src.getWidth();
		float ratio = (float)imgWidth / (float)src.getHeight();
		int scaledHeight = (int)(scaledWidth / ratio);

		return Bitmap.createScaledBitmap(src, scaledWidth, scaledHeight, false);
	}
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.app_ads_start_popup, null);
		ImageButton downloadFrame = (ImageButton) v.findViewById(R.id.appads_frame_apply);
		downloadFrame.setOnClickListener(m_applyListener);	

		TextView imageDescr = (TextView) v.findViewById(R.id.appads_frame_descr);
		imageDescr.setText(m_descr);

		ImageView adImgView = (ImageView) v.findViewById(R.id.appads_frame_image);

		DisplayMetrics metrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
		int scaledWidth = 0;

		Bitmap banner;

		banner = IMainActivity.loadBitmap(getActivity(), "adimg.jpg");
		if (banner != null) {			
			// A sixth of the screen width, for example 120 px on a 720 px wide screen.
			adImgView.setImageBitmap(scale(banner, metrics.widthPixels / 6));
		}

		ImageView adAppView = (ImageView) v.findViewById(R.id.appads_appbanner_image);

		banner = IMainActivity.loadBitmap(getActivity(), "adAppimg.jpg");
		if (banner != null) {
			// Low-density screens keep 9/10 of the width, others 19/20: 240 px gives 216, 720 px
			// gives 684.
			if (metrics.densityDpi == DisplayMetrics.DENSITY_LOW) { //ldpi
				scaledWidth = metrics.widthPixels - metrics.widthPixels / 10;
			}	else { //mdpi and higher
				scaledWidth = metrics.widthPixels - metrics.widthPixels / 20; 
			}
			adAppView.setImageBitmap(scale(banner, scaledWidth));
		}
		
		// Attached even when no banner was loaded, so the empty view still responds to clicks.
		adAppView.setOnClickListener(m_adsListener);
		return v;
	}
}
