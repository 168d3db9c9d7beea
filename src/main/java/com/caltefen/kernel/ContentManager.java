/*
 * Fetches a photo list as JSON from a server whose base address is kept in shared preferences. The
 * query is built from the chosen type and order, the screen size, a stored token and optional
 * flags. The enums and the label methods map the same menu labels in both directions, and getData
 * sends those labels. getData runs the HTTP request on the calling thread, saves the reply to
 * MainContext's file and stores its "sm" value. cancelRequest acts on the client from the latest
 * getData call.
 */
package com.caltefen.kernel;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.caltefen.sharlibs.Const;
import com.caltefen.sharlibs.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;

public class ContentManager {
	/**
	 * Shared by all instances; getData reads both after a successful parse, so they need to be set
	 * before it is called.
	 */
	public static Type s_type;
	public static Order s_order;
	private static final String PHOTO_URL_TOKEN_PARAM = "token";
	private static final String PHOTO_URL_ORDER_PARAM = "order";
	private static final String PHOTO_URL_TYPE_PARAM = "type";
	
	public static final String DEFAULT_PREF = "default_pref";

	/**
	 * getValue numbers appear here only in getData's log line; the query carries the label from
	 * getTypeStr instead.
	 */
	public enum Type {
		FRIENDS(0), ME(1);

		private final int value;

		private Type(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}
	}
	public enum Order {
		POPULAR(0), TREND(1), LATEST(2);

		private final int value;

		private Order(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}
	}
	
	private Context m_context;
	private boolean isDataLoading = false;

	/**
	 * Inverse of getTypeStr: an unmatched label gives null, and a null argument throws because
	 * equals is called on it.
	 */
	public static Type getType(String type) {
		return type.equals("Friends' photos") ? Type.FRIENDS : type
				.equals("My photos") ? Type.ME : null;
	}
	public static Order getOrder(String order) {
		return order.equals("Latest") ? Order.LATEST : order
				.equals("Trending") ? Order.TREND : order.equals("Popular") ? Order.POPULAR : null;
	}
			
	/**
	 * These labels must match the ones getOrder accepts, since getData sends them as the order
	 * parameter.
	 */
	public static String getOrderStr(Order order) {
		String orderStr = null;
		switch (order) {
		case POPULAR:
			orderStr = "Popular";
			break;
		case TREND:
			orderStr = "Trending";
			break;
		case LATEST:
			orderStr = "Latest";
			break;
		default:
			orderStr = null;
		}
		return orderStr;
	}

	public static String getTypeStr(Type type) {
		String typeStr = null;
		switch (type) {
		case FRIENDS:
			typeStr = "Friends' photos";
			break;
		case ME:
			typeStr = "My photos";
			break;
		default:
			typeStr = null;
		}
		return typeStr;
	}
		
	
	HttpClient client;
	public ContentManager(Context context) {
		m_context = context;
	}
	
	/**
	 * Returns null when the request cannot be executed or its reply cannot be read. The response
	 * is also written to MainContext.s_jsonFile, and its "sm" is stored as "item".
	 */
	public JSONArray getData(Type type, Order order, int screenWidth, int screenHeight) {
		// The flag only logs an overlapping call; it does not stop it.
		if (isDataLoading) {
			Log.d("DEBUG", "DATA LOADING NOW, BUT IS WRONG!");
		}
		isDataLoading = true;
		
		HttpResponse response = null;
		String jsonStr = null;
		
		// The initial capacity is only a hint: five entries always go in, and up to eight with fb,
		// inst and extra.
		List<NameValuePair> valuesToCode = new ArrayList<NameValuePair>(3);  
		
		valuesToCode.add(new BasicNameValuePair(PHOTO_URL_TOKEN_PARAM,
				m_context.getSharedPreferences(DEFAULT_PREF, Context.MODE_PRIVATE).getString("token", null)));
		valuesToCode.add(new BasicNameValuePair(PHOTO_URL_ORDER_PARAM, getOrderStr(order)));
		valuesToCode.add(new BasicNameValuePair(PHOTO_URL_TYPE_PARAM, getTypeStr(type)));
		valuesToCode.add(new BasicNameValuePair("x", String.valueOf(screenWidth)));
		valuesToCode.add(new BasicNameValuePair("y", String.valueOf(screenHeight)));
		SharedPreferences sharedPreferences = m_context.getSharedPreferences(DEFAULT_PREF, Context.MODE_PRIVATE);
		// A flag is sent only when its key exists and holds false; an absent key or true adds
		// nothing.
		if (sharedPreferences.contains("fb_on")) {
			boolean fb = sharedPreferences.getBoolean("fb_on", false);
			if (!fb)
				valuesToCode.add(new BasicNameValuePair("fb", "no"));
		}
		if (sharedPreferences.contains("insta_on")) {
			boolean insta = sharedPreferences.getBoolean("insta_on", false);
			if (!insta)
				valuesToCode.add(new BasicNameValuePair("inst", "no"));
		}
		// "extra" is sent once, then removed
		if (m_context.getSharedPreferences(ContentManager.DEFAULT_PREF, Context.MODE_PRIVATE).contains("extra")) {
			valuesToCode.add(new BasicNameValuePair("extra", m_context.getSharedPreferences(ContentManager.DEFAULT_PREF, Context.MODE_PRIVATE).getString("extra", "")));
			m_context.getSharedPreferences(ContentManager.DEFAULT_PREF, Context.MODE_PRIVATE).edit().remove("extra").commit();
			Log.d("DEBUG", "extraRemoved");
		}

		
		// A null charset makes the library fall back to its default content charset.
		String paramString = URLEncodedUtils.format(valuesToCode, null);
		
		String url = m_context.getSharedPreferences(ContentManager.DEFAULT_PREF, Context.MODE_PRIVATE).getString(Const.DEFAULT_SITENAME_KEY, "") + "/mphoto_2.php?" +paramString;
		// Logging only the part before '?' keeps the token and other parameters out of the log.
		Log.d("DEBUG", url.substring(0, url.indexOf('?')));
		// A new client per call; cancelRequest only reaches the most recent one.
		client = new DefaultHttpClient();
		HttpGet request = new HttpGet(url);
		try {
			response = client.execute(request);	
		} catch (ClientProtocolException e) {
			Log.d("DEBUG", "a");
			return null;
		} catch (IOException e) {
			Log.d("DEBUG", "b");
			return null;
		}
	
		try {
			if (response != null)
				jsonStr = EntityUtils.toString(response.getEntity());
		} catch (ParseException e) {
			Log.d("DEBUG", "c");
			return null;
		} catch (IOException e) {
			Log.d("DEBUG", "d");
			return null;
		} 

		JSONArray jsonArray = null;

		// A reply that is not a JSON array leaves jsonArray null. An empty array "[]" is saved to
		// the file, but getJSONObject(0) then throws, so "item" is unchanged and the empty array
		// is still returned.
		try {
			jsonArray = new JSONArray(jsonStr);
			if (!MainContext.s_jsonFile.exists())
				MainContext.s_jsonFile.createNewFile();
			Utils.setJSONToFile(jsonArray, MainContext.s_jsonFile);
			// Only the first element's "sm" is read. Values outside 0..4 become 1: 7 gives 1, and
			// 3 stays 3.
			int sm = jsonArray.getJSONObject(0).getInt("sm");
			if (sm > 4 || sm < 0) {
				sm = 1;
			}

			m_context.getSharedPreferences(ContentManager.DEFAULT_PREF, Context.MODE_PRIVATE).edit().putInt("item", sm).commit();
			Log.d("DEBUG", sm + " " + s_order.getValue() + " " + s_type.getValue());
		} catch (JSONException e) {
			Log.d("DEBUG", "parse ex in saving file");
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		isDataLoading = false;
		return jsonArray;
		
	}
	
	public void cancelRequest() {
		// Runs on its own thread, not the caller's. Only idle connections close: the most recent
		// client may be a newer load's, still in flight.
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				// client is null only if getData has not yet been called on this instance.
				if (client != null) {
					client.getConnectionManager().closeExpiredConnections();
		    	}				
			}
		}).start();
	}
}
