/*
 * Sends GET requests for the URLs given to sendVote on a thread pool when the device is online,
 * and holds them in an in-memory queue when it is not. A NetworkStatusChecker thread, started by
 * the constructor, drains that queue into the pool every 10 seconds while online. saveQueue stops
 * the checker, shuts the pool down and writes the still-queued URLs to a file, one per line;
 * loadQueue reads that file back and sends or requeues each line. Marker substrings in each
 * response body become Handler messages that call the listeners the app has set.
 */
package com.caltefen.kernel.service;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.caltefen.kernel.MainContext;
import com.caltefen.kernel.Storage;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class ServerWorker {
	
	/**
	 * Performs one GET and turns marker substrings in the response body into Handler messages; a
	 * body with several markers sends several messages.
	 */
	private class UploadFileTask implements Runnable
	{
	
		private final static String APPREQUEST = "apprequest:";
		String m_url;
		
		public UploadFileTask(String url)
		{
			m_url = url;
		}

		@Override
		public void run()
		{
			
			try {
				HttpClient client = new DefaultHttpClient();
				
				// Sets the browser-compatible hostname verifier on this new client's https socket
				// factory before the request is made.
				SSLSocketFactory sf = (SSLSocketFactory) client.getConnectionManager().getSchemeRegistry().getScheme("https").getSocketFactory();
				sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
				HttpGet request = new HttpGet();
				
				request.setURI(new URI(m_url));
				HttpResponse response = client.execute(request);
				// The whole body is read into a string before any marker is looked for.
				String responce = EntityUtils.toString(response.getEntity());
				
				Log.d("DEBUG", responce);
				if (responce.contains("x1R")) {
					Message msg = new Message();
					msg.what = MSG_SHOW_RATING;
					m_handler.sendMessage(msg);
				}
				// Example: a body containing apprequest:12345} gives msg.obj = "12345"; if no
				// closing brace follows the prefix, no message is sent.
				if (responce.contains(APPREQUEST) && responce.indexOf("}", responce.indexOf(APPREQUEST)) != -1) {
					Message msg = new Message();
					msg.what = MSG_SHOW_FB_REQUEST;
					//Extract the value following the app request prefix, up to the next closing brace
					msg.obj = responce.substring(responce.indexOf(APPREQUEST), responce.indexOf("}", responce.indexOf(APPREQUEST))).replace(APPREQUEST, "");
					m_handler.sendMessage(msg);
				}
				
				if (responce.contains("x1H")) {
					Message msg = new Message();
					msg.what = MSG_SHOW_PHOTOEDITOR_HINT;
					m_handler.sendMessage(msg);
				}
				
				// ADS_ENABLE2 sends arg1 = 1, and any other body containing ADS_ENABLE sends arg1
				// = 2; the longer marker has to be tested inside because it also contains the
				// shorter one.
				if (responce.contains("ADS_ENABLE")) {
					if (responce.contains("ADS_ENABLE2")) {
						Message msg = new Message();
						msg.what = MSG_AD_VISIBILITY;
						msg.arg1 = 1;
						
						m_handler.sendMessage(msg);
					} else {
						Message msg = new Message();
						msg.what = MSG_AD_VISIBILITY;
						msg.arg1 = 2;
						m_handler.sendMessage(msg);
					}
				}
				

			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (URISyntaxException e) {
				e.printStackTrace();
			}
		}
		
	}
	
	public interface IShowFBRequestDialog {
		public void onShowFBRequest(String appID);
	}
	
	public interface IShowRatingDialog {
		public void onNeedRatingDialog();
	}
	
	public interface IShowPhotoeditorHint {
		public void onShowPhotoEditorHint();
	}
	
	public interface IControlAdView {
		public void onChangeAdViewVisibility(int visibility);
	}
	
	/**
	 * Five core threads take requests first, and further requests wait in a queue of 1000. Extra
	 * threads start only once that queue is full, and each ends after 300 idle seconds.
	 */
	private static final int UPLOADING_QUEUE_SIZE = 1000;
	private static final int UPLOADING_CORE_POOL_SIZE = 5;
	private static final int DNLD_THRD_KEEP_ALIVE_TIME = 300;
	/**
	 * Message what codes for the handler; they only need to differ from one another.
	 */
	private static final int MSG_SHOW_FB_REQUEST = 111;
	private static final int MSG_SHOW_RATING = 112;
	private static final int MSG_SHOW_PHOTOEDITOR_HINT = 113;
	private static final int MSG_AD_VISIBILITY = 114;
	private static ServerWorker instance;
	private IControlAdView m_adViewVisibility;
	public IShowFBRequestDialog m_showFBRequest;
	public IShowPhotoeditorHint m_showPhotHint;
	public IShowRatingDialog m_showRating;
	/**
	 * Created when a ServerWorker is constructed, so it binds to that thread's looper, and the
	 * listeners run there rather than on the pool threads.
	 */
	Handler m_handler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			switch (msg.what)
			{
				// The FB request and rating listeners are called without a null check, so they
				// must be set before a matching response arrives.
				case MSG_SHOW_FB_REQUEST:
				{
					String parsed = String.valueOf(msg.obj);
					Log.d("DEBUG", parsed);
					m_showFBRequest.onShowFBRequest(parsed);
				}
				break;

				case MSG_SHOW_RATING:
					m_showRating.onNeedRatingDialog();
				break;
				
				// These two listeners are optional: each is called only when set.
				case MSG_SHOW_PHOTOEDITOR_HINT:
					if (m_showPhotHint != null)
						m_showPhotHint.onShowPhotoEditorHint();
				break;
				
				case MSG_AD_VISIBILITY:
					if (m_adViewVisibility != null)
						m_adViewVisibility.onChangeAdViewVisibility(msg.arg1);
				break;
				
				default:
				break;
			}
		}
	};
	private NetworkStatusChecker m_networkChecker = new NetworkStatusChecker(); 
	
	BlockingQueue<String> m_offlineUrlsQueue;
	private BlockingQueue<Runnable> m_workQueue;
	ThreadPoolExecutor m_requestExecutor;

	public void setIControlAdView(IControlAdView iControlAdView) {
		this.m_adViewVisibility = iControlAdView;
	}
	
	public void setIShowRatingDialog(IShowRatingDialog listener) {
		m_showRating = listener;
		
	}

	public void setIShowFBRequestDialog(IShowFBRequestDialog listener) {
		m_showFBRequest = listener;
	}

	public void setIShowPhotoHint(IShowPhotoeditorHint listener){
		m_showPhotHint = listener;
	}
	
	public static ServerWorker getInstance()
	{
		// getInstance creates the singleton at most once under the class lock; the local copy
		// saves a second read of the field on the fast path.
		ServerWorker localInstance = instance;
		if (localInstance == null)
		{
			synchronized (ServerWorker.class)
			{
				localInstance = instance;
				if (localInstance == null)
				{
					instance = localInstance = new ServerWorker();
				}
			}
		}
		return localInstance;
	}

	/**
	 * The checker thread starts before the queues exist. Its null test on m_offlineUrlsQueue
	 * covers that window.
	 */
	public ServerWorker()
	{
		m_networkChecker.start();
		m_offlineUrlsQueue = new LinkedBlockingQueue<String>();
		m_workQueue = new ArrayBlockingQueue<Runnable>(UPLOADING_QUEUE_SIZE);
		m_requestExecutor = new ThreadPoolExecutor(UPLOADING_CORE_POOL_SIZE, Integer.MAX_VALUE, DNLD_THRD_KEEP_ALIVE_TIME,TimeUnit.SECONDS, m_workQueue);		
	}

	public static boolean isOnline()
	{
		ConnectivityManager conMgr = (ConnectivityManager) MainContext.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = conMgr.getActiveNetworkInfo();
		// A null active network counts as offline.
		if (activeNetwork != null && activeNetwork.isConnected())
		{
			return true;
		}

		return false;
	}

	public void sendVote(String url)
	{
		// Online URLs go straight to the pool; offline ones wait in the unbounded queue for the
		// checker thread or saveQueue.
		if (isOnline())
		{
			m_requestExecutor.execute(new UploadFileTask(url));
		}
		else
		{
			try
			{
				m_offlineUrlsQueue.put(url);
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
		}
	}

	public void saveQueue()
	{
		if (!Storage.OFFLINE_PATH.exists())
		{
			Storage.OFFLINE_PATH.mkdirs();
		}
		// The checker is stopped and joined first, so it cannot take URLs from the queue while
		// they are written out; since cancel does not interrupt, the join can wait out the
		// checker's current 10 second sleep.
		m_networkChecker.cancel();
		
		try {
			m_networkChecker.join();
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
		// Requests already submitted still run, but after shutdown the pool rejects new tasks by
		// throwing, so this instance should not send again after saveQueue.
		m_requestExecutor.shutdown(); 
		try
		{
			// FileWriter truncates the file, so this list replaces whatever an earlier save wrote.
			BufferedWriter buf  = new BufferedWriter(new FileWriter(Storage.OFFLINE_PATH_UPLOADER));
			while (!m_offlineUrlsQueue.isEmpty())
			{
				String url = m_offlineUrlsQueue.take();
				buf.write(url);
				buf.newLine();
			}

			buf.flush();
			buf.close();

		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		catch (InterruptedException e)
		{
			e.printStackTrace();
		}
	}

	public void loadQueue()
	{
		// Reads the file written by saveQueue, one URL per line; the file stays in place after
		// reading, and only the next saveQueue replaces it.
		if (Storage.OFFLINE_PATH_UPLOADER.exists())
		{
			try
			{
				BufferedReader buf = new BufferedReader(new FileReader(Storage.OFFLINE_PATH_UPLOADER));
				String line;
				
				while ((line = buf.readLine()) != null)
				{
					String url = line;
					// The online state is checked for each line, so one saved list can be split
					// between the pool and the offline queue.
					if (isOnline())
					{
						m_requestExecutor.execute(new UploadFileTask(url));
					}
					else
					{
						m_offlineUrlsQueue.put(url);
					}
				}
				buf.close();
			}
			catch (FileNotFoundException e)
			{
				e.printStackTrace();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
		}
	}

	private class NetworkStatusChecker extends Thread
	{
		/**
		 * Poll interval in milliseconds.
		 */
		private static final int CHEKING_TIME = 10000;
		/**
		 * volatile, so a cancel made from another thread is seen by the loop at its next check.
		 */
		private volatile boolean isRunning = true;

		@Override
		public void run()
		{
			
			while (isRunning)
			{
				try
				{
					if (isOnline() && m_offlineUrlsQueue != null)
					{
						// The queue is drained completely before the next sleep.
						while (!m_offlineUrlsQueue.isEmpty())
						{
							m_requestExecutor.execute(new UploadFileTask(m_offlineUrlsQueue.take()));
						}
					}

					sleep(CHEKING_TIME);
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}
			
			}
		}
		
		public void cancel(){
			isRunning = false;
		}

	}
}
