/*
 * Shows a full-screen, untitled web page in a WebView and hands off any link the user follows.
 * onCreate installs MyWebClient before loading the page, so load logging and link interception
 * apply from the first navigation. A followed link goes to an external viewer through an
 * ACTION_VIEW intent, and the activity then finishes.
 */
package com.caltefen.sharlibs;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

@SuppressLint("SetJavaScriptEnabled") public class OurAdActivity extends FragmentActivity
{
	public static final int REQUEST_CODE=8393;
	public static final int REQUEST_CODE1=8394;
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.ourad);
		
	    WebView wv=(WebView) findViewById(R.id.ourad_webview);
		wv.setWebViewClient(new MyWebClient());
	       
		wv.loadUrl("https://appwall.example/appwall");

		wv.getSettings().setJavaScriptEnabled(true);
		
		wv.setBackgroundColor(Color.parseColor("#FFFFFF"));				
		
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();				
	}

	/**
	 * Replaces the view's client with a fresh MyWebClient, so link interception and load logging
	 * apply to wv from this call on.
	 */
	void continueWhenLoaded(WebView wv)
	{
		Log.d("DEBUG","Page from WebArchive fully loaded.");
		wv.setWebViewClient(new MyWebClient());
	}
	
	
	private class MyWebClient extends WebViewClient
		{
	        @Override
	        public void onPageFinished(WebView view, String url)
	        {
	            super.onPageFinished(view, url);
	            Log.d("DEBUG","Web page loaded: "+url);
	        }

			// Opens any followed link in an external viewer and closes this screen
			@Override
	        public boolean shouldOverrideUrlLoading(WebView view, String url) 
	        {
				// Returning true stops the WebView from loading the URL itself, and finish()
				// closes this screen once the viewer has been started.
				Intent browserIntent=new Intent(Intent.ACTION_VIEW,Uri.parse(url));
				startActivity(browserIntent);
				finish();
	            return true;
	        }
		};
}
