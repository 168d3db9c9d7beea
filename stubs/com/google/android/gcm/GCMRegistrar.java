// Stand-in for the GCM client library class com.google.android.gcm.GCMRegistrar: registration
// happens on this machine. register() makes and keeps a registration id (preferences file
// "com.google.android.gcm") and broadcasts a REGISTRATION intent to the app's own receiver;
// unregister() clears it and broadcasts the unregistration.
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public final class GCMRegistrar {
    static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
    static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    private static final String PREFS = "com.google.android.gcm";
    private static final String KEY_REG_ID = "regId";
    private static final String KEY_ON_SERVER = "onServer";

    private GCMRegistrar() {
    }

    public static void register(Context context, String... senderIds) {
        String regId = getRegistrationId(context);
        if (regId.length() == 0) {
            regId = UUID.randomUUID().toString().replace("-", "");
            prefs(context).edit().putString(KEY_REG_ID, regId).commit();
        }
        deliver(context, "registration_id", regId);
    }

    public static void unregister(Context context) {
        String regId = getRegistrationId(context);
        prefs(context).edit().remove(KEY_REG_ID).commit();
        deliver(context, "unregistered", regId);
    }

    /** The kept registration id, or "" when not registered. */
    public static String getRegistrationId(Context context) {
        return prefs(context).getString(KEY_REG_ID, "");
    }

    public static boolean isRegisteredOnServer(Context context) {
        return prefs(context).getBoolean(KEY_ON_SERVER, false);
    }

    public static void setRegisteredOnServer(Context context, boolean flag) {
        prefs(context).edit().putBoolean(KEY_ON_SERVER, flag).commit();
    }

    private static void deliver(Context context, String key, String value) {
        Intent intent = new Intent(ACTION_REGISTRATION);
        intent.setPackage(context.getPackageName());
        intent.putExtra(key, value);
        context.sendBroadcast(intent);
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
