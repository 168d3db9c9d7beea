/*
 * Broadcast receiver that routes GCM intents to GCMIntentService by returning that class's
 * canonical name.
 */
package com.caltefen.kernel.service;

import android.content.Context;

import com.google.android.gcm.GCMBroadcastReceiver;

public class GCMReciever extends GCMBroadcastReceiver {
	
    @Override
    protected String getGCMIntentServiceClassName(Context context) {
        return GCMIntentService.class.getCanonicalName();
    }
    
}
