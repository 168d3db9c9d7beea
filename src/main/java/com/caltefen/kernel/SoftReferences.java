/*
 * Caches bitmaps decoded from files in a .temp external files dir, or in the private data dir when
 * external storage is not mounted. The values are soft references, which the runtime may clear
 * under memory pressure. They sit in a WeakHashMap, which drops an entry once its key string is no
 * longer strongly held. get returns a live cached bitmap, or else decodes the file through
 * decodeFile, which shrinks it to fit 960 pixels and caches it. A null name or a missing file
 * gives the empty_file drawable.
 */
package com.caltefen.kernel;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.caltefen.sharlibs.Utils;

import java.io.File;
import java.lang.ref.SoftReference;
import java.util.Iterator;
import java.util.WeakHashMap;

public class SoftReferences {

	public static WeakHashMap<String, SoftReference<Bitmap>> mCache = new WeakHashMap<String, SoftReference<Bitmap>>();

	public static String TAG = "BitmapSoftRefrences";

	public static Bitmap get(String nameFile) {
		
		File dir;
		if(Utils.externalStorageIsMounted()) {
			dir = MainContext.getAppContext().getExternalFilesDir(".temp");
		} else {
			dir = MainContext.getAppContext().getDir("data", Context.MODE_PRIVATE);
		}
		
		Bitmap bitmap;
		if (nameFile == null) {
			bitmap = BitmapFactory.decodeResource(MainContext.getAppContext().getResources(), R.drawable.empty_file);
		} else {
			try {
				if (mCache.containsKey(nameFile)) {
					SoftReference<Bitmap> bitref = mCache.get(nameFile);
					bitmap = bitref.get();
					// A cleared reference falls through to the file check below, which decodes
					// the file again or gives the placeholder.
					if (bitmap != null) {
						return bitmap;
					}
				}
			} catch (Exception e) {
				// fall back to loading the file from disk
			}
			File pathFile = new File(dir, nameFile);
			if (pathFile.exists()) {
				// decodeFile returns null when the file cannot be decoded, so get can return null
				// as well.
				bitmap = decodeFile(nameFile);
			} else {
				bitmap = BitmapFactory.decodeResource(MainContext.getAppContext().getResources(), R.drawable.empty_file);
			}
		}
		return bitmap;
	}

	/**
	 * Decodes in two passes: bounds only, then with a sample size. For a 4000x3000 image the loop
	 * stops at scale 3 (4000/3/2 = 666 < 960). The decoder rounds that down to a power of two,
	 * which gives 2000x1500.
	 */
	public static Bitmap decodeFile(String nameFile) {
		
		Bitmap bit;
		File dir;
		if(Utils.externalStorageIsMounted()) {
			dir = MainContext.getAppContext().getExternalFilesDir(".temp");
		} else {
			dir = MainContext.getAppContext().getDir("data", Context.MODE_PRIVATE);
		}
		String filePath = new File(dir, nameFile).getAbsolutePath(); 
		
	    final int edgeLimit = 960;

	    //Decode image size
	    BitmapFactory.Options o = new BitmapFactory.Options();
	    o.inJustDecodeBounds = true;
	    BitmapFactory.decodeFile(filePath,o);

	    //Find the correct scale value.
	    int scale=1;
	    while(o.outWidth/scale/2>=edgeLimit || o.outHeight/scale/2>=edgeLimit)
	        scale++;

	    //Decode with inSampleSize
	    BitmapFactory.Options o2 = new BitmapFactory.Options();
	    o2.inSampleSize=scale;
	    Log.d("DEBUG", String.valueOf(scale) + " " + String.valueOf(o.outWidth) + " " + String.valueOf(o.outHeight));
	    bit = BitmapFactory.decodeFile(filePath, o2);
	    if (bit == null)
			return null;

		WindowManager wm = (WindowManager) MainContext.getAppContext().getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		int max = display.getHeight();
		int min = display.getWidth();
		if (min > max) { int tmp = min; min = max; max = tmp; }

		// The limit is twice the longer screen side, capped at 960, so it is 960 on any screen
		// whose longer side is 480 or more.
		max *= 2;
		max = max > edgeLimit?edgeLimit:max;

		// Divides by the larger of the width and height ratios, and never by less than 1, so the
		// image is only ever shrunk: 2000x1500 with a limit of 960 gives a ratio of 2.08 and
		// 960x720.
		float whRatio = (float)bit.getWidth()/max;
		whRatio = (float)bit.getHeight()/max > whRatio?(float)bit.getHeight()/max:whRatio;
		whRatio = whRatio < 1?1:whRatio;

		Bitmap res = Bitmap.createScaledBitmap(bit, (int)(bit.getWidth()/whRatio), (int)(bit.getHeight()/whRatio), false);
		// createScaledBitmap can return its input when the size is unchanged, so the source is
		// recycled only when a new bitmap was made.
		if (bit != res) {
			bit.recycle();
		}

		if (res == null) {
			return BitmapFactory.decodeResource(MainContext.getAppContext().getResources(), R.drawable.empty_file);
		} else {
			mCache.put(nameFile, new SoftReference<Bitmap>(res));
			return res;

		}
	}
	
	/**
	 * Empties the cache so later get calls decode from disk again; the loop only walks the keys.
	 */
	public static void clear() {
		Iterator<String> iterator = mCache.keySet().iterator();
		while (iterator.hasNext()) {
			iterator.next();
		}
		mCache.clear();
	}
}
