/*
 * Resolves, when the class is first used, the file and folder locations for feed and content
 * images, offline data, logs, photo editor output and camera captures, and keeps them in static
 * fields. Each location sits in an app-specific external files folder when Utils reports external
 * storage mounted, and otherwise falls back to the private "data" folder, so without external
 * storage many fields point to that same folder. Only paths are built here; no folder or file is
 * created. The static block needs MainContext.getAppContext() to return a context before any field
 * is first read.
 */
package com.caltefen.kernel;

import android.content.Context;
import android.os.Environment;

import com.caltefen.sharlibs.Utils;

import java.io.File;

public class Storage {
	
	public static File FACEBOOK_USER_AVATAR_PATH;
	
	/**
	 * A String, unlike most fields here, holding a parent folder rather than a storage folder
	 * itself.
	 */
	public static String APP_DATA;
	
	//  ================================================================
	// photo slide CaltefenFeed
	public static File FEED_THUMBS;
	
	public static File FEED_FULL;
	
	//  ================================================================
	// photo slide in activity ContentView
	public static File CONTENT_THUMBS;
	
	// avatars in activity ContentView
	public static File CONTENT_AVATARS;
	
	public static File CONTENT_FULL;
	
	public static File EMPTY_FILE;
	
	public static String CONTENT_SAVE;
	
	//  ================================================================
	// OFFLINE_PATH
	public static File OFFLINE_PATH;
	
	public static File OFFLINE_PATH_UPLOADER;
	
	public static File LOG;
	
	//    ================================================================
	// Picture editor results
	public static File TMP_IMAGE_DIR;
	
	// Large preview picture for editor results
	public static File PHOTOEDITOR_RESULT_PREVIEW_LARGE;
	
	// Small preview thumbnail picture for editor results
	public static File PHOTOEDITOR_RESULT_PREVIEW_SMALL;
	
	// Operations data for editor
	public static File PHOTOEDITOR_OPERATIONS_DATA;
	
	// Camera result image
	public static File CAMERA_PHOTO_RESULT_PATH;
	
	public static File CAMERA_PHOTO_RESULT;
	
	public static File TEMP_DIR;
	
	static {
		// Mount state is read again for every field and only while this block runs, so a later
		// change of storage state moves no path.
		Context appContext = MainContext.getAppContext();
		
		// APP_DATA keeps the parent of the returned folder, not the folder itself; in the
		// unmounted case it is the parent of the private "data" folder.
		APP_DATA = Utils.externalStorageIsMounted() ? 
				appContext.getExternalFilesDir(Environment.getDataDirectory().getAbsolutePath()).getParent() :
					appContext.getDir("data", Context.MODE_PRIVATE).getParent();
		
		FACEBOOK_USER_AVATAR_PATH = Utils.externalStorageIsMounted() ? 
					appContext.getExternalFilesDir("cache/avatars") :
					 appContext.getDir("data", Context.MODE_PRIVATE);
				
		// photo slide CaltefenFeed
		FEED_THUMBS = Utils.externalStorageIsMounted() ? 
					appContext.getExternalFilesDir("cache/feed") :
					 appContext.getDir("data", Context.MODE_PRIVATE);
	
		OFFLINE_PATH = Utils.externalStorageIsMounted() ? 
					appContext.getExternalFilesDir("offline") : 
					appContext.getDir("data", Context.MODE_PRIVATE);
				
		TEMP_DIR = Utils.externalStorageIsMounted() ? 
				appContext.getExternalFilesDir("temp") : 
				appContext.getDir("data", Context.MODE_PRIVATE);
				
		// Built from OFFLINE_PATH, so it must stay below that assignment; with a null parent it
		// would become a bare relative "uploader" path.
		OFFLINE_PATH_UPLOADER = new File(OFFLINE_PATH, "uploader");
		
		// Resolves to the same folder as FEED_THUMBS in both cases.
		FEED_FULL = Utils.externalStorageIsMounted() ? 
					appContext.getExternalFilesDir("cache/feed") :
					 appContext.getDir("data", Context.MODE_PRIVATE);
		
		//photo slide in activity ContentView
		CONTENT_THUMBS = Utils.externalStorageIsMounted() ? 
				appContext.getExternalFilesDir("cache") : 
					appContext.getDir("data", Context.MODE_PRIVATE);
		
		// Depends on CONTENT_THUMBS being assigned first; when unmounted it is the private "data"
		// folder itself, with no "avatars" subfolder.
		CONTENT_AVATARS = Utils.externalStorageIsMounted() ? 
				new File(CONTENT_THUMBS, "avatars") : 
					appContext.getDir("data", Context.MODE_PRIVATE);
		
		// Same folder as CONTENT_THUMBS in both cases.
		CONTENT_FULL = Utils.externalStorageIsMounted() ?
				appContext.getExternalFilesDir("cache") : 
					appContext.getDir("data", Context.MODE_PRIVATE);
		
		EMPTY_FILE = Utils.externalStorageIsMounted() ?
				new File(appContext.getExternalFilesDir("cache"),"empty_file.png") : 
					new File(appContext.getDir("data", Context.MODE_PRIVATE), "empty_file.png");
		// A plain name, not a path.
		CONTENT_SAVE = "MainContext";
				
		
		// Picture editor results
		TMP_IMAGE_DIR = Utils.externalStorageIsMounted() ? 
				appContext.getExternalFilesDir("photoeditor") : 
					appContext.getDir("data", Context.MODE_PRIVATE);
		
		// Large preview picture for editor results			
		PHOTOEDITOR_RESULT_PREVIEW_LARGE = Utils.externalStorageIsMounted() ? 
				new File(appContext.getExternalFilesDir("photoeditor"),"large") : 
					new File(appContext.getDir("data", Context.MODE_PRIVATE),"large");
		
		// Mounted, "log" lies beside "photoeditor" in the external files root; unmounted, it lies
		// beside the private "data" folder, not inside it.
		LOG = Utils.externalStorageIsMounted() ? 
				new File(appContext.getExternalFilesDir("photoeditor").getParentFile(), "log") : 
					new File(appContext.getDir("data", Context.MODE_PRIVATE).getParent(), "log");
		
		// Small preview thumbnail picture for editor results
		PHOTOEDITOR_RESULT_PREVIEW_SMALL = Utils.externalStorageIsMounted() ? 
				new File(appContext.getExternalFilesDir("photoeditor"),"small") : 
					new File(appContext.getDir("data", Context.MODE_PRIVATE),"small");
				
		// Operations data for editor
		PHOTOEDITOR_OPERATIONS_DATA = Utils.externalStorageIsMounted() ? 
				new File(appContext.getExternalFilesDir("photoeditor"), "operations") :
					new File(appContext.getDir("data", Context.MODE_PRIVATE), "operations");
		
		// Camera result image
		CAMERA_PHOTO_RESULT_PATH = Utils.externalStorageIsMounted() ? 
				appContext.getExternalFilesDir("photocamera") :
					appContext.getDir("data", Context.MODE_PRIVATE);
		
		// The fixed name means every camera capture targets the same Image.jpg inside
		// CAMERA_PHOTO_RESULT_PATH.
		CAMERA_PHOTO_RESULT = Utils.externalStorageIsMounted() ? 
				new File(appContext.getExternalFilesDir("photocamera"), "Image.jpg") : 
					new File(appContext.getDir("data", Context.MODE_PRIVATE), "Image.jpg");
	}
	
	static public void setContext(Context appContext) {
	}
}
