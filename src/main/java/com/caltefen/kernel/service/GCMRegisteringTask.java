/*
 * Background task that registers a GCM registration id with the app server, optionally after
 * waiting until an earlier server registration has been cleared. It sends the stored token, the id
 * and the user's name and email from MainContext. If the server registration fails, it unregisters
 * the device from GCM.
 */
package com.caltefen.kernel.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.caltefen.kernel.MainContext;
import com.caltefen.sharlibs.Const;
import com.google.android.gcm.GCMRegistrar;

public class GCMRegisteringTask extends AsyncTask<Void, Void, Void> {
	private final String regId;
	private boolean needWaitForUnregistering;
	
	public GCMRegisteringTask(String regId, boolean needWaitForUnregistering) {
		this.regId = regId;
		this.needWaitForUnregistering = needWaitForUnregistering;
	}
	
	@Override
	protected Void doInBackground(Void... params) {
		if (needWaitForUnregistering) {
			// The wait has no limit: it polls every 2 seconds and ends only when the library
			// reports the device as not registered on the server. An interrupt just logs and keeps
			// waiting.
			while (GCMRegistrar.isRegisteredOnServer(MainContext.getAppContext())) {
				Log.d("DEBUG", "Trying...");
				try {
					Thread.sleep(2000L);
				} catch (InterruptedException e) {
					Log.d("DEBUG", "GCMRegTask Interrupted Exception");
				}
			}	
		}
		
		SharedPreferences settings = MainContext.getAppContext().getSharedPreferences(Const.DEFAULT_PREF_NAME, Context.MODE_PRIVATE);
      	String token = settings.getString("token", "null");

		boolean registred = ServerUtilities.register(MainContext.getAppContext(), token, regId, MainContext.s_name, MainContext.s_email);
		if (!registred) {
			GCMRegistrar.unregister(MainContext.getAppContext());
		}
		return null;
	}

}
