/*
 * Abstract AsyncTask base whose background work takes no input or progress and yields a JSONArray.
 */
package com.caltefen.kernel;

import android.os.AsyncTask;

import org.json.JSONArray;

public abstract class DataLoader extends AsyncTask<Void, Void, JSONArray>{
	
}
