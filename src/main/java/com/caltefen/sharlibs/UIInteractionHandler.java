/*
 * Sends a tracking GET to trackui.php on the stored site, naming the UI element that was used. The
 * constructor reads the stored token and takes an integer UI code. run builds the token and action
 * query, turning the code into an action string through getUIType, and returns quietly if isOnline
 * says there is no connection. It calls sendRequest only when the token and host are both
 * non-empty. Because run does network I/O it must run off the Android main thread, for example on
 * a Thread. Replies and failures are ignored, so callers learn nothing about delivery.
 */
package com.caltefen.sharlibs;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Interaction with buttons and menu.
 */
public class UIInteractionHandler implements Runnable {

    /**
     * Dialog with buttons camera and gallery
     */
    public static final int DIALOG_CAMERA = 501;

    /**
     * Each public code is passed to the constructor and has a matching action string in getUIType;
     * the number itself is sent only for codes above 1000.
     */
    public static final int DIALOG_GALLERY = 502;

    public static final int AWW_VOICE = 602;

    public static final int AWW_EXIT = 604;

    public static final int AWW_LOGOUT = 603;

    public static final int AWW_SHARE = 605;

    /**
     * Open PhotoEdit screen from Aww
     */
    public static final int AWW_EDIT = 601;

    /**
     * Tab1 clicked
     */
    public static final int TAB_1 = 101;

    /**
     * Tab2 clicked
     */
    public static final int TAB_2 = 102;

    /**
     * Tab3 clicked
     */
    public static final int TAB_3 = 103;

    // UI Areas
    /**
     * Cropping in photoEdit
     */
    public static final int PHOTOED_CROP = 701;

    /**
     * Effects in photoEdit
     */
    public static final int PHOTOED_EFFECTS = 702;

    /**
     * Frames in photoEdit
     */
    public static final int PHOTOED_FRAMES = 703;

    /**
     * Suggestion in photoEdit
     */
    public static final int PHOTOED_SUGGESION = 704;

    /**
     * Oriation in photoEdit
     */
    public static final int PHOTOED_ORIENT = 705;

    /**
     * Enchancing in photoEdit
     */
    public static final int PHOTOED_ENCHANCE = 706;

    /**
     * Text for photoEdit
     */
    public static final int PHOTOED_TEXT = 707;

    /**
     * Stick in photoEdit
     */
    public static final int PHOTOED_STICK = 708;

    /**
     * Apply in photoEdit
     */
    public static final int PHOTOED_APPLY = 709;

    /**
     * Save in photoEdit
     */
    public static final int PHOTOED_SAVE = 710;

    /**
     * Save&Share in photoEdit
     */
    public static final int PHOTOED_SAVEANDSHARE = 711;

    /**
     * Maps to the pay action string rather than a photo_ prefixed one.
     */
    public static final int PHOTOED_PAY = 712;

    /**
     * Done in photoEdit
     */
    public static final int PHOTOED_DONE = 999;

    // Action values
    private static final String REQUEST_TAB_3 = "tab_addphoto";

    private static final String REQUEST_TAB_2 = "tab_explore";

    private static final String REQUEST_TAB_1 = "tab_photo";

    /**
     * These strings, not the integer codes, are what the server receives as the action value.
     */
    private static final String REQUEST_PARAM_PHOTOCAMERA = "photocamera";

    private static final String REQUEST_PARAM_PHOTOGALLERY = "photogallery";

    private static final String REQUEST_PARAM_EDIT = "photoedit";

    private static final String REQUEST_LOGOUT = "logout";

    private static final String REQUEST_SHARE = "share";

    private static final String REQUEST_VOICE = "voice";

    private static final String REQUEST_PAY = "pay";

    private static final String REQUEST_EXIT = "exit";

    private static final String REQUEST_PARAM_PHOTOED_CROP = "crop";

    private static final String REQUEST_PARAM_PHOTOED_EFFECTS = "effects";

    private static final String REQUEST_PARAM_PHOTOED_FRAMES = "frames";

    private static final String REQUEST_PARAM_PHOTOED_ORIENT = "orient";

    /**
     * The spelling enchance is sent as it stands; changing it changes the value the server
     * receives.
     */
    private static final String REQUEST_PARAM_PHOTOED_ENHANCE = "enchance";

    private static final String REQUEST_PARAM_PHOTOED_TEXT = "text";

    private static final String REQUEST_PARAM_PHOTOED_STICK = "stick";

    private static final String REQUEST_PARAM_PHOTOED_APPLY = "photo_apply";

    private static final String REQUEST_PARAM_PHOTOED_SAVE = "photo_save";

    private static final String REQUEST_PARAM_PHOTOED_SAVE_AND_SHARE = "photo_save_share";

    private static final String REQUEST_PARAM_PHOTOED_DONE = "photo_done";

    // Request parameter keys
    private static final String REQUEST_PARAM_KEY_TOKEN = "token";

    /**
     * Query key carrying either the action string or the raw numeric code.
     */
    private static final String REQUEST_PARAM_KEY_UITYPE = "action";

    // our token
    private String m_token;

    // uiType - see the integer constants
    private int m_uiType;

    /**
     * Used to read shared preferences and to reach the connectivity service.
     */
    private Context m_context;

    /**
     * Constructor.
     * 
     * @param context : context used to read the stored token.
     * @param uiType : UI id which belongs to button.
     */
    public UIInteractionHandler(Context context, int uiType) {
        // The token is read once, here, with an empty default, so a token saved later is not seen
        // by this instance.
        m_context = context;
        m_token = m_context.getSharedPreferences(Const.DEFAULT_PREF_NAME,
                Context.MODE_PRIVATE).getString("token", "");
        m_uiType = uiType;
    }

    @Override
    public void run() {
        ArrayList<NameValuePair> vars = new ArrayList<NameValuePair>();

        // The token is added even when empty; the check before sending decides whether anything
        // goes out.
        vars.add(new BasicNameValuePair(REQUEST_PARAM_KEY_TOKEN, m_token));

        // this is check if uiType > 1000 that means no codes in this area , just send uiType
        vars.add(new BasicNameValuePair(REQUEST_PARAM_KEY_UITYPE, m_uiType > 1000 ? String
                .valueOf(m_uiType) : getUIType(m_uiType)));

        // When offline nothing is sent and nothing is retried.
        if (isOnline()) {
            // Build request uri
            String end = "/trackui.php";
            String host = m_context.getSharedPreferences(Const.DEFAULT_PREF_NAME,
                    Context.MODE_PRIVATE).getString(Const.DEFAULT_SITENAME_KEY,
                            "");
            // No request is sent when no token was stored or no site name is configured.
            if (m_token != null && !m_token.isEmpty() && !host.isEmpty()) {
                sendRequest(host + end + "?"
                        + URLEncodedUtils.format(vars, null));
            }
        }
    }

    /**
     * Check is device connected to the internet.
     * 
     * @return {@code true} if device connected otherwise {@code false}
     */
    public boolean isOnline() {
        // A missing active network or one that is not connected counts as offline. This call needs
        // the ACCESS_NETWORK_STATE permission.
        ConnectivityManager conMgr = (ConnectivityManager) m_context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = conMgr.getActiveNetworkInfo();
        if (activeNetwork != null && activeNetwork.isConnected()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Maps each listed code to its action string and returns an empty string for any other code,
     * so an unlisted code such as 800 is sent as action= with no value.
     */
    private String getUIType(int uiType) {
        String type = "";

        switch (uiType) {
        case DIALOG_CAMERA:
            type = REQUEST_PARAM_PHOTOCAMERA;
            break;
        case DIALOG_GALLERY:
            type = REQUEST_PARAM_PHOTOGALLERY;
            break;
        case AWW_EDIT:
            type = REQUEST_PARAM_EDIT;
            break;

        case AWW_LOGOUT:
            type = REQUEST_LOGOUT;
            break;

        case AWW_VOICE:
            type = REQUEST_VOICE;
            break;

        case AWW_EXIT:
            type = REQUEST_EXIT;
            break;

        case AWW_SHARE:
            type = REQUEST_SHARE;
            break;

        case TAB_1:
            type = REQUEST_TAB_1;
            break;

        case TAB_2:
            type = REQUEST_TAB_2;
            break;

        case TAB_3:
            type = REQUEST_TAB_3;
            break;

        case PHOTOED_CROP:
            type = REQUEST_PARAM_PHOTOED_CROP;
            break;

        case PHOTOED_EFFECTS:
            type = REQUEST_PARAM_PHOTOED_EFFECTS;
            break;

        case PHOTOED_FRAMES:
            type = REQUEST_PARAM_PHOTOED_FRAMES;
            break;

        case PHOTOED_ORIENT:
            type = REQUEST_PARAM_PHOTOED_ORIENT;
            break;

        case PHOTOED_ENCHANCE:
            type = REQUEST_PARAM_PHOTOED_ENHANCE;
            break;

        case PHOTOED_TEXT:
            type = REQUEST_PARAM_PHOTOED_TEXT;
            break;

        case PHOTOED_STICK:
            type = REQUEST_PARAM_PHOTOED_STICK;
            break;

        case PHOTOED_DONE:
            type = REQUEST_PARAM_PHOTOED_DONE;
            break;

        case PHOTOED_APPLY:
            type = REQUEST_PARAM_PHOTOED_APPLY;
            break;

        case PHOTOED_SAVE:
            type = REQUEST_PARAM_PHOTOED_SAVE;
            break;

        case PHOTOED_SAVEANDSHARE:
            type = REQUEST_PARAM_PHOTOED_SAVE_AND_SHARE;
            break;

        case PHOTOED_PAY:
            type = REQUEST_PAY;
            break;
        }

        return type;
    }

    /**
     * Builds a fresh client for each call, runs a GET and discards the reply; failures are
     * swallowed so the caller's thread simply ends.
     */
    private void sendRequest(String uri) {
        // the query carries the token, so only the endpoint is logged
        Log.d("TRACK", uri.split("\\?", 2)[0]);

        /** Timeouts are 30 seconds. */
        int timeoutSocket = 30000;
        // Values are in milliseconds: 30 seconds to connect and 30 seconds for socket reads.
        int timeoutConnection = 30000;

        // Create an HTTP request handle.
        HttpParams httpParameters = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParameters,
                timeoutConnection);
        HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
        HttpClient client = new DefaultHttpClient(httpParameters);

        HttpGet httpget = new HttpGet(uri);
        try {
            // Get response
            HttpResponse response = client.execute(httpget);
            @SuppressWarnings("unused")
            StatusLine statusLine = response.getStatusLine();
        } catch (ClientProtocolException e) {
            // tracking failures are ignored
        } catch (IOException e) {
            // tracking failures are ignored
        } finally {
            // Runs on every path so the per-call client's connections are released.
            client.getConnectionManager().shutdown();
        }
    }

}
