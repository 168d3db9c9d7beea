/*
 * Uploads files to the server as multipart HTTP POSTs, with one pool task per file. A caller sets
 * the context and token with initUploader and then gets the single instance. putDatatoQueue builds
 * the request URL and hands the item straight to the thread pool when the device is online, or
 * parks it in an in-memory queue otherwise. A checker thread moves parked items into the pool
 * every ten seconds while online, and failed uploads are parked again for another try. saveQueue
 * writes parked items to a file, and a new instance reloads them only if the stored token still
 * matches.
 */
package com.caltefen.kernel;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.PowerManager;
import android.util.Log;

import com.caltefen.kernel.service.NotificationUtils;
import com.caltefen.sharlibs.Const;
import com.caltefen.sharlibs.CountingMultipartEntity;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class DataUploader {
	
	public static final int SHOW_RATING_DLG = 1111;
	
	/**
	 * Preferences file where saveQueue keeps the token that the saved queue belongs to.
	 */
	private static final String OPTIONS_NAME = "uploader";
	private static final String OPTIONS_TOKEN_KEY = "token";
	
	/**
	 * One pending upload: the file, the full request URL and an optional hash. count is the number
	 * of failed attempts; saveQueue does not write it, so reloaded items start again at zero.
	 */
	private class FilesQueueItem {
		public File file;
		public String url;
		public String hash;
		public int count;
		
		public FilesQueueItem(File aFile, String url, String hash, boolean ifJSON) {
	    	file = aFile;
	    	this.url = url;
	    	this.hash = hash;
		}
		
		// Parses a line written by saveQueue()
		public FilesQueueItem(String savedString) {
			// Needs at least two fields. Only a four-field line, which saveQueue writes when a
			// hash is present, sets hash; otherwise hash stays null.
			String[] buf = savedString.split("##");
			file = new File(buf[0]);
			url = buf[1];
			if(buf.length == 4)
				hash = buf[3];
		}
	}
	
	/**
	 * Every CHEKING_TIME ms, while online, turns each parked item into a new pool task. It runs
	 * until cancel, since an interrupt only ends the current sleep.
	 */
	private class NetworkStatusChecker extends Thread {
		private final static int CHEKING_TIME = 10000; // 10 сек.
		private volatile boolean isRunning = true;
		
		public void run(){
			while(isRunning) {
				try {
					// The constructor starts this thread before it assigns the queue, so the first
					// pass can see null.
					if( isOnline() && m_uloadingFilesQueue != null ) {
						while(!m_uloadingFilesQueue.isEmpty()) {
						    m_uploadExecutor.execute(new UploadFileTask(m_uloadingFilesQueue.take()));
						}
					}
					Thread.sleep(CHEKING_TIME);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		
		public void cancel() {
			isRunning = false;
		}
	}
	
	public enum SharingType {
		NONE,
		ALL_FRIENDS,
		PUBLIC,
		SMS
	}
	
	static DataUploader m_dataUploader = null;
	/**
	 * Both are set by initUploader, which must run before the first getInstance, because the
	 * constructor splits m_token and reads preferences through m_context.
	 */
	static Context m_context;
	static String m_token;
	
	/**
	 * Seconds that an idle pool thread beyond the five core threads waits before it ends.
	 */
	private static final int DNLD_THRD_KEEP_ALIVE_TIME = 300;
	
	/**
	 * Connect timeout of 3 minutes and socket read timeout of 10 minutes, in ms, for each upload.
	 */
	private static final int CONNECTION_TIMEOUT = 180000;
	private static final int OPERATION_TIMEOUT = 600000;
	
	
	/**
	 * The pool runs up to five threads while its 1000-slot work queue has room; once that queue is
	 * full the executor adds threads, since the maximum is Integer.MAX_VALUE.
	 */
	private static final int UPLOADING_CORE_POOL_SIZE = 5;
	private static final int UPLOADING_QUEUE_SIZE = 1000;

    ThreadPoolExecutor m_uploadExecutor;
    /**
     * Items parked while offline or after a failed attempt; the checker thread and saveQueue take
     * from it.
     */
    BlockingQueue<FilesQueueItem> m_uloadingFilesQueue;
    private NetworkStatusChecker m_networkChecker = new NetworkStatusChecker();
    private BlockingQueue<Runnable> m_workQueue;
    
    /**
     * One wake lock shared by all tasks; isWakeLock records whether it is held, and both change
     * only under the class lock.
     */
    private static PowerManager.WakeLock wakeLock;
    private static boolean isWakeLock;
    String[] m_tokenParts;
    
    /**
     * Creates the single instance on first use, with double-checked locking on the class.
     */
    public static DataUploader getInstance() {
        if(m_dataUploader == null) {
            synchronized(DataUploader.class) {
                if(m_dataUploader == null) {
                	m_dataUploader = new DataUploader();
                }
            }
        }
        return m_dataUploader;        
    }
    
    /**
     * True when the system reports an active, connected network; needs MainContext.onCreate to
     * have run first.
     */
    public static boolean isOnline() {
        ConnectivityManager conMgr = (ConnectivityManager)MainContext.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = conMgr.getActiveNetworkInfo();
        if (activeNetwork != null && activeNetwork.isConnected()) {
            return true;
          }
          return false;
    }
    
    /**
     * Stops the checker first so it cannot take items while they are written, stores the token,
     * and shuts the pool down (already queued tasks still run). It then writes every waiting item,
     * one per line, in the format the parsing constructor reads. Items already handed to the pool
     * are not written. The next getInstance makes a new uploader, which reads them back.
     */
    public void saveQueue() {
    	if(!Storage.OFFLINE_PATH.exists()) {
    		Storage.OFFLINE_PATH.mkdirs();
    	}
    	m_networkChecker.cancel();
    	try {
			// The checker only sees the flag after its current sleep ends, so this can wait up to
			// ten seconds.
			m_networkChecker.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
    	SharedPreferences settings = m_context.getSharedPreferences(OPTIONS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor settingsEdt = settings.edit();
		// The next constructor reloads the saved file only if this value equals the token current
		// at that time.
		settingsEdt.putString(OPTIONS_TOKEN_KEY, m_token);
		settingsEdt.commit();
    	m_uploadExecutor.shutdown();
    	try {
			BufferedWriter buf = new BufferedWriter(new FileWriter(Storage.OFFLINE_PATH_UPLOADER));
	    	while (!m_uloadingFilesQueue.isEmpty()) {
				FilesQueueItem item = m_uloadingFilesQueue.take();
				StringBuilder resStr = new StringBuilder();
				resStr.append(item.file.getAbsolutePath());
				resStr.append("##");
				resStr.append(item.url);
				resStr.append("##");
				// A hash adds an extra separator, so /a.jpg##U####H## splits into four fields with
				// H last, while /a.jpg##U#### splits into two because String.split drops trailing
				// empty fields.
				if(item.hash != null) {
					resStr.append("##");
					resStr.append(item.hash);
				}
				resStr.append("##");
				buf.write(resStr.toString());
				buf.newLine();
			}
	    	buf.flush();
	    	buf.close();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
    	m_dataUploader = null;
    }
    
    /**
     * Rebuilds items from the saved file and skips any whose file no longer exists. Each remaining
     * item goes straight to the pool when online, or is parked otherwise.
     */
    public void loadQueue() {
    	if(Storage.OFFLINE_PATH_UPLOADER.exists()) {
    		try {
    			BufferedReader buf = new BufferedReader(new FileReader(Storage.OFFLINE_PATH_UPLOADER));
    			while(true) {
    				String line = buf.readLine();
    				if (line == null) {
    					break;
    				}
    				FilesQueueItem item = new FilesQueueItem(line);
    				if(!item.file.exists()) {
    					continue;
    				}
    				if(isOnline()) {
    					m_uploadExecutor.execute(new UploadFileTask(item));
    				} else {
    					m_uloadingFilesQueue.put(item);
    				}
    			}
    			buf.close();
    		} catch (FileNotFoundException e) {
    			e.printStackTrace();
    		} catch (IOException e) {
    			e.printStackTrace();
    		} catch (InterruptedException e) {
    			e.printStackTrace();
    		}
    	}
    }
    
	/**
	 * Starts the checker and builds the queue and pool. It restores saved items only when the
	 * stored token is non-empty and equals the current one; with any other token the saved file is
	 * not read.
	 */
	protected DataUploader() {
		m_networkChecker.start();
		m_uloadingFilesQueue = new LinkedBlockingQueue<FilesQueueItem>();
		m_tokenParts = m_token.split("\\.");
		m_workQueue = new ArrayBlockingQueue<Runnable>(UPLOADING_QUEUE_SIZE);
		m_uploadExecutor = new ThreadPoolExecutor(UPLOADING_CORE_POOL_SIZE, Integer.MAX_VALUE, DNLD_THRD_KEEP_ALIVE_TIME, TimeUnit.SECONDS, m_workQueue);
		SharedPreferences settings = m_context.getSharedPreferences(OPTIONS_NAME, Context.MODE_PRIVATE);
		String oldToken = settings.getString(OPTIONS_TOKEN_KEY, "");
		if(!oldToken.isEmpty() && oldToken.equals(m_token)) {
			loadQueue();
		} else {
			m_uloadingFilesQueue.clear();
		}
	}
	
	/**
	 * Drops parked items, splits the new token, and shuts down the current pool so it takes no new
	 * tasks. It then builds a new pool on the same work queue.
	 */
	protected void clearTasks(String newToken) {
		m_uloadingFilesQueue.clear();
		m_tokenParts = newToken.split("\\.");
		m_uploadExecutor.shutdown();
		m_uploadExecutor = new ThreadPoolExecutor(UPLOADING_CORE_POOL_SIZE, Integer.MAX_VALUE, DNLD_THRD_KEEP_ALIVE_TIME, TimeUnit.SECONDS, m_workQueue);
	}

	/**
	 * Stores the context and reads the login token from the default preferences. An existing
	 * uploader whose token differs has its tasks cleared first.
	 */
	public static void initUploader(Context context) {
		m_context = context;
		SharedPreferences settings = m_context.getSharedPreferences(Const.DEFAULT_PREF_NAME, Context.MODE_PRIVATE);
		String newToken = settings.getString("token", "");
		if(m_dataUploader != null && !newToken.equals(m_token)) {
			m_dataUploader.clearTasks(newToken);
		}
		m_token = newToken;
	}

    /**
     * Value of the "share" parameter: NONE gives "false", ALL_FRIENDS "true", PUBLIC "public",
     * SMS "sms".
     */
    private static String getSharingType(SharingType sharing) {
    	String result = "";
    	switch (sharing) {
    	case NONE:
    		result = "false";
    		break;
		case ALL_FRIENDS:
    		result = "true";
			break;
		case PUBLIC:
			result = "public";
			break;
		case SMS:
			result = "sms";
			break;
		}
    	return result;
    }
	
	public boolean putDatatoQueue(String dataFileName, SharingType sharing, String friendsList, String hash, Boolean fbShare, String caption) {
	    return putDatatoQueue(new File(dataFileName), sharing, friendsList, hash, fbShare, caption);
	}
	
	/**
	 * Joins the site name from preferences, /upload-m and a UTF-8 form-encoded query. The query
	 * holds share, token, the current time in ms and the file's absolute path, then caption, tag
	 * and hash, each only when non-null. For example, NONE sharing with only a hash gives
	 * .../upload-m?share=false&token=...&time=...&orig=...&hash=...
	 */
	private StringBuilder buildURL(File data, SharingType sharing, String friendsList, String hash, Boolean fbShare, String caption) {
		StringBuilder urlProto = new StringBuilder(1024);
		urlProto.append(m_context.getSharedPreferences(Const.DEFAULT_PREF_NAME, Context.MODE_PRIVATE).getString(Const.DEFAULT_SITENAME_KEY, ""));
		urlProto.append("/upload-m");
		List <NameValuePair> reqParams = new ArrayList <NameValuePair>();
		reqParams.add(new BasicNameValuePair("share", getSharingType(sharing)));
		reqParams.add(new BasicNameValuePair("token", m_token));
		reqParams.add(new BasicNameValuePair("time", Long.valueOf(System.currentTimeMillis()).toString()));
		reqParams.add(new BasicNameValuePair("orig", data.getAbsolutePath()));
		if (caption != null) {
			reqParams.add(new BasicNameValuePair("caption", caption));
		}
		if (friendsList != null) {
			reqParams.add(new BasicNameValuePair("tag", friendsList));
		}
		if (hash != null) {
			reqParams.add(new BasicNameValuePair("hash", hash));
		}
		urlProto.append("?");
		urlProto.append(URLEncodedUtils.format(reqParams, "UTF-8"));
		return urlProto;
	}
	
	/**
	 * Returns false when the file does not exist, the put is interrupted, or the pool rejects the
	 * task, for example after shutdown. Otherwise the item goes to the pool when online, or is
	 * parked for the checker.
	 */
	public boolean putDatatoQueue(File data, SharingType sharing, String friendsList, String hash, Boolean fbShare, String caption) {
		boolean result = false;
	    if (data.exists()) {
	    	result = true;
	    	StringBuilder urlProto = buildURL(data, sharing, friendsList, hash, fbShare, caption);
	    	Log.d("DEBUG", "created upload url");
	        try {
                FilesQueueItem item = new FilesQueueItem(data, urlProto.toString(), hash, false);
                if( isOnline() ) {
                    m_uploadExecutor.execute(new UploadFileTask(item));
                } else {
                    m_uloadingFilesQueue.put(item);
                }
	        } catch (InterruptedException e) {
	            result = false;
	        } catch (RejectedExecutionException e) {
	            result = false;
	        }
	    }
	    return result;
	}
	
	/**
	 * Queues an item that carries only the hash, with the fixed file name and URL shown; an
	 * interrupt while parking it is ignored.
	 */
	public void putJsonToQueue(String hash) {
        FilesQueueItem item = new FilesQueueItem(new File("nullFile"), "nullUrl", hash, true);
        if( isOnline() ) {
            m_uploadExecutor.execute(new UploadFileTask(item));
        } else {
            try {
				m_uloadingFilesQueue.put(item);
			} catch (InterruptedException e) {
			}
        }
	}
	
	/**
	 * Called on the upload thread after a reply with HTTP 200 to the POST to url.
	 */
	protected void onUploaded(String url, HttpResponse response) {
	}
	
	/**
	 * Uploads one item and reports progress to a notification. Failures put the item back on the
	 * parked queue until five attempts have failed.
	 */
	private class UploadFileTask implements Runnable, CountingMultipartEntity.ProgressListener {
		private FilesQueueItem m_item;
	    private int m_progress;
	    private long m_fileSize;
	    private int pbId;
	    
	    public UploadFileTask(FilesQueueItem item) {
	        m_item = item;
	        // Each task gets its own notification id when it is created, not when it starts; this
	        // includes each task the checker builds for a retry.
	        pbId = NotificationUtils.getInstance(m_context).generateUploadNotification();
	    }

	    @Override
	    public void run () {
	    	
	    	// The first task to run creates and takes the screen wake lock; later tasks see
	    	// isWakeLock set and leave it alone.
	    	synchronized (DataUploader.class) {
		    	if(wakeLock == null) {
		    		PowerManager pm = (PowerManager) m_context.getSystemService(Context.POWER_SERVICE);
			    	wakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "data_uploader_wake_lock");
		    	}
		    	if(!isWakeLock) {
		    		wakeLock.acquire();
		    		isWakeLock = true;
		    	}
	    	}
	    	try {
	    		if(!Storage.TMP_IMAGE_DIR.exists()) {
	    			Storage.TMP_IMAGE_DIR.mkdirs();
	    		}
	    		
	    		HttpPost httppost = new HttpPost(m_item.url);
	    		
	            HttpParams httpParameters = new BasicHttpParams();
	            HttpConnectionParams.setConnectionTimeout(httpParameters, CONNECTION_TIMEOUT);
	            HttpConnectionParams.setSoTimeout(httpParameters, OPERATION_TIMEOUT);
	            HttpClient httpclient = new DefaultHttpClient(httpParameters);
	            // Sets the hostname check of the https scheme to the library's browser-compatible
	            // verifier.
	            SSLSocketFactory sf = (SSLSocketFactory) httpclient.getConnectionManager().getSchemeRegistry().getScheme("https").getSocketFactory();
	            sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
	            
	            FileBody bin = new FileBody(m_item.file);
	            // The file length that transferred divides by to turn bytes sent into a
	            // percentage.
	            m_fileSize = bin.getContentLength();
	            CountingMultipartEntity reqEntity = new CountingMultipartEntity(HttpMultipartMode.STRICT, this);
	            reqEntity.addPart("myFile", bin);
	            httppost.setEntity(reqEntity);
	            
	            HttpResponse response = httpclient.execute(httppost);
	            
	            // Only status 200 counts as success. Any other status, or one of the caught
	            // exceptions below, counts as a failed attempt; a null response counts as neither.
	            if ( response != null ) {
	                if ( response.getStatusLine().getStatusCode() == HttpStatus.SC_OK ) {
	                	NotificationUtils.getInstance(m_context).updateProgress(pbId, 100);
	                	onUploaded(m_item.url, response);
	                	Log.d("DEBUG", "send ok");
	                } else {
	            		// count goes from 1 to 5 over failures, and the item is parked again only
	            		// while count is below 5, so an item gets five attempts in all.
	            		m_item.count ++;
	            		if(m_item.count < 5) {
	            			m_uloadingFilesQueue.add(m_item);
	            		}
	                }
	            }
	    	} catch (ClientProtocolException e) {
	    		e.printStackTrace();
        		m_item.count ++;
        		if(m_item.count < 5) {
        			m_uloadingFilesQueue.add(m_item);
        		}
	        } catch (ConnectTimeoutException e) {
	        	m_item.count ++;
        		if(m_item.count < 5) {
        			m_uloadingFilesQueue.add(m_item);
        		}
	        } catch (IOException e) {
        		m_item.count ++;
        		if(m_item.count < 5) {
        			m_uloadingFilesQueue.add(m_item);
        		}
	            e.printStackTrace();
	        } finally {
		    	synchronized (DataUploader.class) {
			    	// Releases the lock once no task waits in the pool's work queue, and drops it
			    	// so the next task creates a new one.
			    	if(m_workQueue.isEmpty() && isWakeLock) {
			    		wakeLock.release();
			    		isWakeLock = false;
			    		wakeLock = null;
			    	}
		    	}
	        }
	    }

		/**
		 * Rounds bytes sent to a whole percent: 333 of 1000 bytes gives 33.3 + 0.5, which the cast
		 * turns into 33.
		 */
		public void transferred(long num) {
			m_progress = (int) (num * 100.0 / m_fileSize + 0.5);
			Log.d("DEBUG", String.valueOf(num) + " " + String.valueOf(m_progress));
            NotificationUtils.getInstance(m_context).updateProgress(pbId, m_progress);
		}
	}
}
