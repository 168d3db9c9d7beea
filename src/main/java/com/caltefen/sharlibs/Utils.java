package com.caltefen.sharlibs;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Static helpers shared by the kernel: storage state, cache file names, the feed cache file,
 * network state and age texts.
 */
public class Utils {

    private static final String TAG = "DEBUG";

    /**
     * Steps between the units of getHumanReadableTime: 60 sec, 60 min, 24 hours, 30 days,
     * 12 months.
     */
    private static final long[] TIME_STEPS = { 60, 60, 24, 30, 12 };
    private static final String[] TIME_UNITS = { "sec", "min", "hour", "day", "month", "year" };

    public static boolean externalStorageIsMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Each digest byte becomes two lowercase hex digits, so byte 0x0A gives "0a" and the result is
     * 32 characters; an empty string is returned if MD5 is unavailable.
     */
    public static String takeHash(String val) {
        // CREATE HASH
        MessageDigest md;
        try {
            md = MessageDigest.getInstance("MD5");
            md.update(val.getBytes());
            byte[] messageDigest = md.digest();
            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < messageDigest.length; i++) {
                String h = Integer.toHexString(0xFF & messageDigest[i]);
                while (h.length() < 2)
                    h = "0" + h;
                hexString.append(h);
            }
            return hexString.toString();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Replaces the file's content with the array's JSON text (UTF-8). A failed write is only
     * logged.
     */
    public static void setJSONToFile(JSONArray array, File file) {
        try {
            Writer out = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
            try {
                out.write(array.toString());
            } finally {
                out.close();
            }
        } catch (IOException e) {
            Log.d(TAG, "json file not written: " + e.getMessage());
        }
    }

    /**
     * The array stored by setJSONToFile, or null when the file cannot be read or holds no JSON
     * array.
     */
    public static JSONArray getJSONFromFile(File file) {
        try {
            Reader in = new InputStreamReader(new FileInputStream(file), "UTF-8");
            StringBuilder text = new StringBuilder();
            try {
                char[] buf = new char[4096];
                int len;
                while ((len = in.read(buf)) != -1) {
                    text.append(buf, 0, len);
                }
            } finally {
                in.close();
            }
            return new JSONArray(text.toString());
        } catch (IOException e) {
            Log.d(TAG, "json file not read: " + e.getMessage());
        } catch (JSONException e) {
            Log.d(TAG, "json file not parsed: " + e.getMessage());
        }
        return null;
    }

    /**
     * True only if there is an active network that reports connected.
     */
    public static boolean isOnline(Context context) {
        ConnectivityManager conMgr = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = conMgr.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected();
    }

    /**
     * An age in seconds as the largest whole unit, e.g. 45 gives "45 sec ago", 300 "5 min ago",
     * 7200 "2 hours ago" and 86400 "1 day ago".
     */
    public static String getHumanReadableTime(long seconds) {
        long value = seconds;
        int unit = 0;
        while (unit < TIME_STEPS.length && value >= TIME_STEPS[unit]) {
            value /= TIME_STEPS[unit];
            unit++;
        }
        // "sec" and "min" stay as they are; hours, days, months and years take a plural "s".
        return value + " " + TIME_UNITS[unit] + (unit > 1 && value != 1 ? "s" : "") + " ago";
    }
}
