/*
 * Loads small bitmaps from an app-owned image folder, shrinks them to at most 960 pixels on a side
 * and keeps them in a static in-memory cache. get tries the cache first, then decodes the file
 * through decodeFile, which stores the scaled result. A null path, a missing file or a failed
 * scale gives the bundled empty_file placeholder, which is not cached, while decodeFile returns
 * null when the file cannot be decoded. clear empties the cache.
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
import java.util.WeakHashMap;

public class SoftReferencesSmalls {
	/**
	 * Keys are weakly held and values softly held, so an entry can vanish once no strong reference
	 * to its key string remains, and a cached bitmap can be reclaimed under memory pressure.
	 */
	public static WeakHashMap<String, SoftReference<Bitmap>> mCache = new WeakHashMap<String , SoftReference<Bitmap>>();
	
	public static String TAG = "BitmapSoftRefrences";
	
	/**
	 * Picks the external ".temp" files folder when storage is mounted, otherwise the private
	 * "data" folder; decodeFile makes the same choice, so the file checked here is the one it
	 * reads.
	 */
	public static Bitmap get(String imgPath){
		File dir_image; 
		if(Utils.externalStorageIsMounted()){
			dir_image = MainContext.getAppContext().getExternalFilesDir(".temp");
		}
		else{
			dir_image = MainContext.getAppContext().getDir("data", Context.MODE_PRIVATE);
		}
		
		if (imgPath == null)
			return BitmapFactory.decodeResource(MainContext.getAppContext().getResources(), R.drawable.empty_file);
		
		try{
			// If the map drops the entry between containsKey and get, ref is null; the exception
			// that follows is swallowed below and control falls through to the file check.
			if (mCache.containsKey(imgPath)) {
				SoftReference<Bitmap> ref = mCache.get(imgPath);
				Bitmap b = ref.get();
				if (b != null)
					return b;
				
				// The bitmap was reclaimed; the file check below decodes it again, storing a
				// fresh entry, or gives the placeholder when the file is gone.
			} 
		} catch (Exception e) {	}
		
		File tmp = new File(dir_image,imgPath);
		if (tmp.exists()) 
			return decodeFile(imgPath);
		else
			return BitmapFactory.decodeResource(MainContext.getAppContext().getResources(), R.drawable.empty_file);		
	}
	
	public static Bitmap decodeFile(String imagePath) {		
		File dir_image; 
		if(Utils.externalStorageIsMounted()){
			dir_image = MainContext.getAppContext().getExternalFilesDir(".temp");
		}
		else{
			dir_image = MainContext.getAppContext().getDir("data", Context.MODE_PRIVATE);
		}
			
		// Decode image size
		String filePath = new File(dir_image,imagePath).getAbsolutePath();
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(filePath, o);
			
		int IMAGE_MAX_SIZE = 960;
		// Find the smallest sample size that keeps half the image below the max size
		int scale = 1;
		// Example: a 4000x3000 image fails at scale 1 and at scale 2 (1000 wide), and stops at 3,
		// where 666 and 500 are both under 960.
		while (true) {
			if (o.outWidth / scale / 2 < IMAGE_MAX_SIZE &&
					o.outHeight / scale / 2 < IMAGE_MAX_SIZE)
				break;
			scale++;		
		}
			
		Bitmap b = null;
		BitmapFactory.Options o2 = new BitmapFactory.Options();
		o2.inSampleSize = scale;
		Log.d("DEBUG", scale + " " + o.outWidth + " " + o.outHeight);
		b = BitmapFactory.decodeFile(filePath, o2);
			
		Bitmap bmp = null;
		// Null when the file could not be decoded; get hands this null on to its caller.
		if (b == null) {
			return null;
		}
		else {
			WindowManager wm = (WindowManager)MainContext.getAppContext().getSystemService(Context.WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();
			int screen_height = display.getHeight();
			int screen_width = display.getWidth();
			// The larger screen side doubled, capped at 960: a 720x1280 screen gives 2560, cut to
			// 960.
			int targetSize = (screen_height > screen_width) ? screen_height: screen_width;
			targetSize *= 2;
			if (targetSize > IMAGE_MAX_SIZE) 
				targetSize = IMAGE_MAX_SIZE;
			float aspect = ((float) b.getWidth()) / targetSize;
			float aspect_h = ((float)b.getHeight()) / targetSize;
			// The larger ratio decides, so both sides end within targetSize: a 1600x1200 bitmap
			// against 960 gives 1.667 and becomes 960x720. Ratios below 1 are raised to 1, so
			// small images are never enlarged.
			aspect = (aspect > aspect_h) ? aspect : aspect_h;
			if (aspect < 1)
				aspect = 1;
			bmp = Bitmap.createScaledBitmap(b, (int)(b.getWidth() / aspect), (int)(b.getHeight() / aspect), false);
			// The sampled bitmap is released only when scaling produced a new object, since
			// createScaledBitmap can return the source itself when the size is unchanged.
			if (b != bmp)
				b.recycle();
			if (bmp == null)
				return BitmapFactory.decodeResource(MainContext.getAppContext().getResources(), R.drawable.empty_file);
			else {
				// Only scaled results are cached, under the same relative path get uses as its
				// key.
				mCache.put(imagePath,new SoftReference<Bitmap>(bmp));
				return bmp;
			}	
		}
	}
	public static void clear(){
		for(String key : mCache.keySet()){
		}
		mCache.clear();
	}
}
