// Stand-in for the GCM client library class com.google.android.gcm.GCMBaseIntentService: turns
// the intents GCMBroadcastReceiver hands on into calls of onRegistered, onUnregistered, onError,
// onMessage and onDeletedMessages.
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class GCMBaseIntentService extends IntentService {
    protected GCMBaseIntentService(String... senderIds) {
        super("GCMIntentService");
    }

    protected abstract void onRegistered(Context context, String registrationId);

    protected abstract void onUnregistered(Context context, String registrationId);

    protected abstract void onMessage(Context context, Intent intent);

    protected abstract void onError(Context context, String errorId);

    protected void onDeletedMessages(Context context, int total) {
    }

    protected boolean onRecoverableError(Context context, String errorId) {
        return true;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (GCMRegistrar.ACTION_REGISTRATION.equals(intent.getAction())) {
            if (intent.getStringExtra("registration_id") != null) {
                onRegistered(this, intent.getStringExtra("registration_id"));
            } else if (intent.getStringExtra("unregistered") != null) {
                onUnregistered(this, intent.getStringExtra("unregistered"));
            } else if (intent.getStringExtra("error") != null) {
                onError(this, intent.getStringExtra("error"));
            }
        } else if (GCMRegistrar.ACTION_RECEIVE.equals(intent.getAction())) {
            if ("deleted_messages".equals(intent.getStringExtra("message_type"))) {
                String total = intent.getStringExtra("total_deleted");
                onDeletedMessages(this, total == null ? 0 : Integer.parseInt(total));
            } else {
                onMessage(this, intent);
            }
        }
    }
}
