/*
 * Application subclass that stores itself in the static context during onCreate, so static code
 * such as DataUploader.isOnline and SoftReferences can reach a Context. It also picks the location
 * of s_jsonFile and holds an ad flag that starts as true.
 */
package com.caltefen.kernel;

import android.app.Application;
import android.content.Context;

import com.caltefen.sharlibs.Utils;

import java.io.File;

public class MainContext extends Application {

    public static  Context context;

    public static  File s_jsonFile;
    public static  String resourcesClassName;
    public static  String s_email;
    public static  String s_name;
    
    private static boolean isAdEnabled = true;

	@Override
    public void onCreate() {
        super.onCreate();        
        // Must be set before s_jsonFile is built below, because that code reads this context.
        context = this;
        // Uses a file named data inside the external files dir data when storage is mounted;
        // otherwise it uses the private app dir data.
        if(Utils.externalStorageIsMounted()) {
        	s_jsonFile = new File(MainContext.getAppContext().getApplicationContext().getExternalFilesDir("data"), "data");
        } else {
        	s_jsonFile = new File(MainContext.getAppContext().getApplicationContext().getDir("data", Context.MODE_PRIVATE),"data");
        }
    }

    public static Context getAppContext() {
        return context;
    }

	public static boolean isAdEnabled() {
		return isAdEnabled;
	}

	public static void setAdEnabled(boolean isAdEnabled) {
		MainContext.isAdEnabled = isAdEnabled;
	}
	
}
