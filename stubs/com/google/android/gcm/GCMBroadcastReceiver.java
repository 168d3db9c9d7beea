// Stand-in for the GCM client library class com.google.android.gcm.GCMBroadcastReceiver: hands
// each RECEIVE and REGISTRATION intent to the app's GCM intent service with startService.
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GCMBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (GCMRegistrar.ACTION_RECEIVE.equals(action) || GCMRegistrar.ACTION_REGISTRATION.equals(action)) {
            context.startService(new Intent(intent).setClassName(context,
                    getGCMIntentServiceClassName(context)));
        }
    }

    protected String getGCMIntentServiceClassName(Context context) {
        return context.getPackageName() + ".GCMIntentService";
    }
}
