/*
 * Handles the callbacks that the GCM client library delivers for this app: registration,
 * unregistration, incoming push messages and errors. On registration, the new registration id goes
 * to the app server along with the stored "token" preference and the user name and email held in
 * MainContext. An incoming message's extras are copied into a
 * NotificationUtils.NotificationsParams. The app's launch activity class is looked up by name and
 * handed to the NotificationUtils singleton, which downloads the images and shows the notification
 * on its own thread. The deleted-message and error callbacks only log.
 */
package com.caltefen.kernel.service;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.caltefen.kernel.MainContext;
import com.caltefen.sharlibs.Const;
import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;

public class GCMIntentService extends GCMBaseIntentService {
	
	private static final String TAG = "DEBUG";
	public static final String SENDER_ID = "YOUR_GCM_SENDER_ID";

	public GCMIntentService() {
		// The base class uses these sender ids when it registers the device with GCM.
		super(SENDER_ID);
		
		
	}

	@Override
	protected void onRegistered(Context context, String registrationId) {
		 Log.i(TAG,"Device registered: regId = " + registrationId);
		 ServerUtilities.displayMessage(context, "GCM Registered");
		  // If no token has been stored, the default is the literal text "null", so the server
		  // receives that string rather than an absent value.
		  SharedPreferences settings = getSharedPreferences(Const.DEFAULT_PREF_NAME, Context.MODE_PRIVATE);
	      String token = settings.getString("token", "null");
	      
		  ServerUtilities.register(context, token, registrationId, MainContext.s_name, MainContext.s_email);
	}

	@Override
	protected void onUnregistered(Context context, String registrationId) {
		Log.i(TAG,"Device unregistered");
		// The server is told to drop the id only while the GCM library still marks the device as
		// registered on the server; otherwise there is nothing to undo there.
		if (GCMRegistrar.isRegisteredOnServer(context)) {
			ServerUtilities.unregister(context, registrationId);
        } else {
        	Log.i(TAG, "Ignoring unregister callback");
        }
	}

	@Override
	protected void onMessage(Context context, Intent intent) {
		 Log.i(TAG, "GCMIntentService: Received message");
	     final String packageName = context.getPackageName();
	     // The package's launch activity is resolved by class name, so the notification can open
	     // it; the name is turned back into a Class with Class.forName below.
	     final Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(packageName);
	     String className = launchIntent.getComponent().getClassName();
	     Log.i(TAG, "Activity name:"+className);
		 Bundle extras = intent.getExtras();
		 NotificationUtils.NotificationsParams params = new NotificationUtils.NotificationsParams();
		 
		 params.context = context;
		 params.message = extras.getString("product");
		 params.lageIcon = extras.getString("pic");
		 params.promo = extras.getString("promo");
		 params.frames = extras.getString("frames");
		 params.dataSize = Integer.parseInt(extras.getString("size"));
		 params.domain = extras.getString("domain");
		 
		 // The app ad fields are copied only when all three keys are present; otherwise they keep
		 // their empty-string defaults, which the notification task reads as no app ad.
		 if (extras.containsKey("appAdsUrl") && extras.containsKey("packageName") && extras.containsKey("framesText")) {
			 params.appAdsImgUrl = extras.getString("appAdsUrl");
			 params.packageName = extras.getString("packageName");
			 params.framesText = extras.getString("framesText");
		 }
		 
		 
		 try{
			 //Restore mainactivity class
		 	NotificationUtils nutils = NotificationUtils.getInstance(context);
		 	// The main activity must be set before generateNotification, because showNotification
		 	// builds the tap intent from it when the queued task runs.
		 	nutils.setMainActity(Class.forName(className));
			nutils.generateNotification(params);
			
		} catch(ClassNotFoundException e) {
			Log.d("DEBUG", "Error creating mainactivity class: " + e.getMessage());
			e.printStackTrace();
		}
		 
	}

	@Override
	protected void onDeletedMessages(Context context, int total) {
		 Log.i(TAG, "Received deleted messages notification");
	}

	@Override
	public void onError(Context context, String errorId) {
		 Log.i(TAG, "Received error: " + errorId);
	}

	@Override
	protected boolean onRecoverableError(Context context, String errorId) {
		 Log.i(TAG, "Received recoverable error: " + errorId);
	        // Returning the base class result keeps the library's own decision on whether to
	        // retry.
	        return super.onRecoverableError(context, errorId);
	}

	
}
