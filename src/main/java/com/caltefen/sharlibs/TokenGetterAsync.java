/*
 * Fetches a server token on a background thread and hands the parsed reply to a
 * TokenGetterCallback on the main thread. doInBackground gathers several values into query
 * parameters for a GET to mauth.php on the site stored in shared preferences: the constructor's
 * tokens, the stored token, the app version code, a fixed frc flag and the stored referer. It
 * reads the first line of a 200 reply and splits it on pipes. onPostExecute counts only a
 * three-element array as success; any other result reaches the callback as three nulls.
 */
package com.caltefen.sharlibs;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Gets Snoxter token from server.
 */
public class TokenGetterAsync extends AsyncTask<Void, Void, String[]> {

    /**
     * Any reply line containing this text anywhere, in any field, makes doInBackground return
     * null.
     */
    private static final String ERROR = "ERROR";

    /**
     * Referer value sent when no referer is stored in preferences.
     */
    private static final String EMPTY = "empty";

    private static final String REFERER = "referer";

    /**
     * Query key for the token previously saved in preferences, added only when one exists.
     */
    private static final String OURTOKEN = "ourtoken";

    // static final string values
    private static final String TOKEN_ANSWER = "TOKEN_ANSWER: ";

    private static final String CLEINT_PROTOCOL_EXCEPTION = "CLEINT_PROTOCOL_EXCEPTION: ";

    private static final String IO_EXCEPTION = "IO_EXCEPTION: ";

    private static final String REQ_URL = "REQ_URL";

    /**
     * Joins the endpoint path to the URL-encoded query string.
     */
    private static final String QUERY_START = "?";

    private static final String SOMETHING_WRONG_IN_CLIENT = "Something wrong in client";

    /**
     * Query key for mFbToken.
     */
    private static final String TOKEN = "token";

    /**
     * Query key for mInstaToken.
     */
    private static final String ITOKEN = "itoken";

    /**
     * A regular expression, so the pipe is escaped; a bare "|" would match the empty string and
     * split between every character.
     */
    private static final String FIELD_SEPARATOR = "\\|";

    // listener for callback to main activity.
    private TokenGetterCallback mTokenGetterListener;

    // facebook token
    private String mFbToken;

    // instagram token
    private String mInstaToken;

    /**
     * Callback for receiving the result of getting our token from server
     */
    public interface TokenGetterCallback {

        /**
         * Callback for getting our token from cloud.
         * 
         * @param token : token for Snoxter server.
         * @param socialKey : key for imported social account
         * @param friendsIDs : friends list for imported social account
         */
        public void onGetSnoxterToken(String token, String socialKey,
                String friendsIDs);
    }

    /**
     * Used for package info and shared preferences, and held for the task's lifetime.
     */
    private Context mContext;

    /**
     * Constructor. You must create TokenGetterListener in your Application
     * 
     * @param listener : Callback which will be called when token will be
     *            gotten.
     * @param fbToken : Facebook token.
     */
    public TokenGetterAsync(Context context,
            TokenGetterCallback listener, String fbToken, String itoken) {
        // Either token may be null; a null token is left out of the query rather than sent empty.
        mFbToken = fbToken;
        mInstaToken = itoken;
        mTokenGetterListener = listener;
        mContext = context;
    }

    /**
     * Returns {token, socialKey, friends} on success. It returns null for an empty line, a line
     * containing ERROR, fewer than two fields, or a first field without TOKEN. It returns a
     * two-element array after a non-200 status or a caught network exception.
     */
    @Override
    protected String[] doInBackground(Void... params) {

        // Fallback sent as ver only if the package lookup throws; otherwise it becomes the integer
        // versionCode as a string, for example "42".
        String ver = "3.2";
        try {
            ver = String.valueOf(mContext.getPackageManager().getPackageInfo(
                    mContext.getPackageName(), 0).versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        ArrayList<NameValuePair> vars = new ArrayList<NameValuePair>();

        if (mFbToken != null) {
            vars.add(new BasicNameValuePair(TOKEN, mFbToken));
        }

        if (mInstaToken != null) {
            vars.add(new BasicNameValuePair(ITOKEN, mInstaToken));
        }

        // Reads the token saved under "token", which is sent as ourtoken only when it is not null.
        String token = this.mContext.getSharedPreferences(
                Const.DEFAULT_PREF_NAME, Context.MODE_PRIVATE).getString(
                        "token", null);
        if (token != null)
            vars.add(new BasicNameValuePair(OURTOKEN, token));

        vars.add(new BasicNameValuePair("ver", ver));

        vars.add(new BasicNameValuePair("frc", "yes"));

        vars.add(new BasicNameValuePair(REFERER, mContext
                .getSharedPreferences(Const.DEFAULT_PREF_NAME, Context.MODE_PRIVATE)
                .getString(REFERER, EMPTY)));

        this.mContext.getApplicationContext().getPackageName();
        String end = "/mauth.php";

        // The base URL has an empty default, so the request URL is only as complete as the stored
        // site name.
        String urlMain = this.mContext.getSharedPreferences(
                Const.DEFAULT_PREF_NAME, Context.MODE_PRIVATE).getString(
                        Const.DEFAULT_SITENAME_KEY, "");
        // Pairs are joined as key=value with & and the values are percent-encoded; for example
        // ver=42 and frc=yes give mauth.php?ver=42&frc=yes.
        String reqURL = urlMain + end + QUERY_START + URLEncodedUtils.format(vars, null);
        // the query carries the tokens, so only the endpoint is logged
        Log.d("DEBUG", urlMain + end);
        String line = null;
        String socialKey = "";
        String friends = "";
        // Both values are in milliseconds: 40 seconds to connect and 40 seconds to wait between
        // reads.
        int timeoutSocket = 40000;
        int timeoutConnection = 40000;

        HttpParams httpParameters = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParameters,
                timeoutConnection);
        HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
        HttpClient client = new DefaultHttpClient(httpParameters);
        SchemeRegistry registry = client.getConnectionManager()
                .getSchemeRegistry();
        SSLSocketFactory socketFactory = (SSLSocketFactory) registry
                .getScheme("https").getSocketFactory();
        socketFactory.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

        HttpGet httpget = new HttpGet(reqURL);

        try {
            // Get response
            HttpResponse response = client.execute(httpget);
            StatusLine statusLine = response.getStatusLine();

            // Only status 200 is parsed; any other status skips the parsing and reaches the
            // two-element return at the end.
            if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(response
                        .getEntity().getContent()));
                // Only the first line of the body is read; any further lines are ignored.
                line = reader.readLine();

                if (line == null)
                    return null;

                if (line.contains(ERROR))
                    return null;

                Log.d("DEBUG", "TOKEN LINE received");
                // Example: "TOKEN|abc|fbok1|7,9" gives four fields, so the token is abc, socialKey
                // is fbok1 and friends is 7,9. With only "TOKEN|abc" both extras stay empty
                // strings.
                String[] fields = line.split(FIELD_SEPARATOR);
                if (fields.length > 1) {
                    // Optional social auth key and friends list
                    if (fields.length >= 3) {

                        if (fields.length >= 4) {
                            friends = fields[3];
                        }

                        // The third field becomes socialKey, trimmed, only if it contains fbok or
                        // instok; otherwise it stays empty while friends can still be set from the
                        // fourth field.
                        if (fields[2].contains("fbok")
                                || fields[2].contains("instok")) {
                            socialKey = fields[2].trim();
                        }

                    }

                    // The check is case-sensitive and may match anywhere in the first field; the
                    // returned token is the second field, untrimmed.
                    if (fields[0].contains("TOKEN")) {
                        return new String[] {
                                fields[1], // snoxter
                                // token
                                socialKey, // social key
                                friends }; // friends

                    }

                    return null;
                }

                return null;
            }

        } catch (ClientProtocolException e) {
            Log.d("DEBUG", "ClientProtocolException in getting token");
        } catch (IOException e) {
            Log.d("DEBUG", "IOException in getting token");
        } finally {
            // Runs on every path, including the early returns inside the try, so each client's
            // connections are released.
            client.getConnectionManager().shutdown();
        }

        // Reached after a non-200 status or a caught exception; a length of two makes
        // onPostExecute report failure.
        return new String[] { line, socialKey };
    }

    @Override
    protected void onPostExecute(String[] params) {
        // Runs on the main thread; the callback receives either three values, where socialKey and
        // friends may be empty strings, or three nulls.
        if (params != null && params.length == 3) {
            Log.d("DEBUG", "TOKEN received");
            this.mTokenGetterListener
            .onGetSnoxterToken(params[0], params[1], params[2]);
        } else {
            this.mTokenGetterListener.onGetSnoxterToken(null, null, null);
        }

    }
}
