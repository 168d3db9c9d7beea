package com.caltefen.kernel.service;

import android.content.Context;
import android.util.Log;

import com.caltefen.sharlibs.Const;
import com.google.android.gcm.GCMRegistrar;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

/**
 * Tells the main site ("default_main_site") about this device's GCM registration, and keeps
 * GCMRegistrar's registered-on-server flag in step. Calls block on the network, so they run off
 * the main thread.
 */
public final class ServerUtilities {

    private static final String TAG = "DEBUG";

    /**
     * GET <site>/register.php?token=&regId=&name=&email=. True, and registered on the server, only
     * on an HTTP 200 reply.
     */
    public static boolean register(Context context, String token, String regId, String name, String email) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("token", token));
        params.add(new BasicNameValuePair("regId", regId));
        params.add(new BasicNameValuePair("name", name));
        params.add(new BasicNameValuePair("email", email));
        boolean registered = get(context, "/register.php", params);
        if (registered) {
            GCMRegistrar.setRegisteredOnServer(context, true);
        }
        return registered;
    }

    /**
     * GET <site>/unregister.php?regId=. The device counts as unregistered on the server whatever
     * the reply, since GCM has already dropped the id.
     */
    public static void unregister(Context context, String regId) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("regId", regId));
        get(context, "/unregister.php", params);
        GCMRegistrar.setRegisteredOnServer(context, false);
    }

    public static void displayMessage(Context context, String message) {
        Log.i(TAG, message);
    }

    /**
     * True on an HTTP 200 reply. Only the path is logged, keeping the token out of the log.
     */
    private static boolean get(Context context, String path, List<NameValuePair> params) {
        String url = context.getSharedPreferences(Const.DEFAULT_PREF_NAME, Context.MODE_PRIVATE)
                .getString(Const.DEFAULT_SITENAME_KEY, "") + path + "?" + URLEncodedUtils.format(params, "UTF-8");
        try {
            HttpResponse response = new DefaultHttpClient().execute(new HttpGet(url));
            Log.d(TAG, path + " " + response.getStatusLine().getStatusCode());
            return response.getStatusLine().getStatusCode() == HttpStatus.SC_OK;
        } catch (IOException e) {
            Log.d(TAG, path + " failed: " + e.getMessage());
            return false;
        }
    }
}
