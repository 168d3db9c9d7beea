/*
 * Singleton that turns push message data into system notifications and also drives upload progress
 * notifications. generateNotification queues a GetLargeBitmapNotificationTask on a single-thread
 * executor with a growing id. The task downloads the large icon, the promo image and an optional
 * app ad image, and saves the two ad images as JPEG files in the app's external pictures folder.
 * If the icon arrived, it then posts a notification whose tap intent opens the activity set
 * through setMainActity and carries the frame, size, domain and package extras.
 * generateUploadNotification and updateProgress use the same id counter and keep ongoing progress
 * notifications in a map keyed by id.
 */
package com.caltefen.kernel.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.RemoteViews;

import com.caltefen.kernel.R;
import com.caltefen.sharlibs.WakeLocker;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;

public class NotificationUtils {

	public static final String DOMAIN_KEY = "domain";
	/**
	 * Uses the same key string as NOTIFICATION_ID_KEY, so both constants name one intent extra;
	 * createMainActivityIntent fills it with a random number.
	 */
	public static final String NOTIFICATION_TYPE = "notifid";
	public static final String SIZE_KEY = "size";
	public static final String FRAMES_KEY = "frames";
	public static final String PACKAGE_NAME_KEY = "pakege";
	public static final String FRAME_TEXT_KEY = "frametext";
	public static final String NOTIFICATION_ID_KEY = "notifid";
	public static final String NOTIFICATION_TAPE_VAL_EXTDNL = "extanded";
	public static final String NOTIFICATION_TAPE_VAL_DOWNLOAD = "base";
	public static final String AD_IMG_FILENAME = "adimg.jpg";
	public static final String ADAPP_IMG_FILENAME = "adAppimg.jpg";
	private NotificationManager manager;
	private static NotificationUtils instance;
	/**
	 * Static, and replaced on every later getInstance call; showNotification and the progress
	 * methods read whichever context was set last when they run.
	 */
	private static Context context;
    private  Class<?> m_mainActivityClass;
	private static final String TAG = NotificationUtils.class.getSimpleName();
	private final static NotificationsParams NotificationsParams = null;
	
	/**
	 * A single thread, so notification tasks run one at a time in the order generateNotification
	 * submits them.
	 */
	private ExecutorService notificationsTasks;
	/**
	 * Progress notifications by id, filled by createProgressNotification and read by
	 * updateProgress.
	 */
	private HashMap<Integer, Notification> notifications;
	
	
	
	
	//structure contains notification data
	public static class  NotificationsParams {
		/**
		 * Fields default to empty strings, so callers that skip optional fields such as the app ad
		 * trio leave them non-null for the isEmpty check in call.
		 */
		public Context context = null;
		public String message = "";
		public String lageIcon = "";
		public String action = "";
		public String extra = "";
		public String promo = "";
		public String frames = "";
		public int dataSize = 0;
		public String domain = "";
		public String appAdsImgUrl = "";
		public String packageName = "";
		public String framesText = "";
	}
	
	/**
	 * Downloads the notification images, stores the ad images and shows the notification.
	 */
	class GetLargeBitmapNotificationTask implements Callable<Integer>{
		/**
		 * Used both as the id passed to notify and as the PendingIntent request code.
		 */
		int m_id;
		private NotificationsParams m_params;
		/**
		 * Edge length in pixels of the square preview made by getBitmapFromUrl.
		 */
		private int s_previewSize = 200;
		
		public GetLargeBitmapNotificationTask(int id,NotificationsParams params){
			this.m_id = id;
			m_params = params;
			
		}
		
		 /**
		  * Retries every 5 minutes until a response is received, for at most 12*72 = 864 attempts,
		  * about 72 hours. An interrupted sleep does not count as an attempt. Every wait blocks
		  * the single executor thread, so later notifications wait too. A missing or invalid URL
		  * is not retried and gives null.
		  */
		 private Bitmap getBMP(String url){
        Bitmap bmp = null;
        boolean stop = false;
        int iterationCount = 0;
        //if no connection to the server occurs,
        //it retries every 5 minutes for up to 72 hours
        final int MAX_COUNT = 12*72;    
        do {
        	try {
        		HttpGet httpRequest = new HttpGet(url.toString());
        		HttpClient httpclient = new DefaultHttpClient();
        		HttpResponse response = httpclient
        				.execute(httpRequest);
        		HttpEntity entity = response.getEntity();
        		BufferedHttpEntity bufHttpEntity = new BufferedHttpEntity(entity);
        		InputStream input = bufHttpEntity.getContent();
        		// decodeStream gives null when the body is not an image; stop is already set, so
        		// bad image data ends the loop without a retry.
        		bmp = BitmapFactory.decodeStream(input);
        		// Releases the connection once the body has been buffered and decoded.
        		httpRequest.abort();
        		stop = true;
        	} catch (RuntimeException e) {
        		stop = true;
        	} catch (IOException e) {
        	    try {
        			TimeUnit.MINUTES.sleep(5);
        			iterationCount++;
        		} catch (InterruptedException e1) {
        			e1.printStackTrace();
        		}
            }
        } while (!stop && iterationCount < MAX_COUNT && bmp == null);

		return bmp;
    }
		
		 /**
		  * Scales the image so its shorter side is 200 px, then crops the centred square. Example:
		  * 400x800 gives ratio = 0.5, is scaled to 200x400 and cropped from y = 100.
		  */
		 public Bitmap getBitmapFromUrl(String url){
	    	Bitmap square = null;
			Bitmap source = getBMP(url);
			// A failed download yields null instead of a preview.
			if (source != null) {
				float ratio = (float) source.getWidth() / (float) source.getHeight();
				if (ratio <= 1) {
					square = Bitmap.createBitmap(Bitmap.createScaledBitmap(source, s_previewSize, (int) (s_previewSize / ratio), true), 0, (int) (s_previewSize / ratio - s_previewSize) / 2, s_previewSize, s_previewSize);
				} else {
				    // Wide images, for example 800x400, give ratio 2, are scaled to 400x200 and
				    // cropped from x = 100.
				    square = Bitmap.createBitmap(Bitmap.createScaledBitmap(source, (int) (s_previewSize * ratio), s_previewSize, true), (int) (s_previewSize * ratio - s_previewSize) / 2, 0, s_previewSize, s_previewSize);		
				}
			}
	        return square;
	    }
		 
		/**
		 * Writes the bitmap as JPEG at quality 100, replacing any existing file; any exception is
		 * logged, the stream closed, and nothing is rethrown to the caller.
		 */
		private void saveImage(Bitmap image, File file) {
			 FileOutputStream out = null;
			try {
				out = new FileOutputStream(file);
				image.compress(Bitmap.CompressFormat.JPEG, 100, out);
				out.flush();
				out.close();
			} catch (Exception e) {
				e.printStackTrace();
				Log.d("DEBUG", "Error saving ad image");
				if (out != null) {
					try {
						out.close();
					} catch (IOException e1) {
					}
				}
			}
		}
		

		@Override
		public Integer call() throws Exception{
			// The downloads run one after another on the executor thread, so each can use its full
			// retry period before the next one starts.
			Bitmap lageIcon = getBMP(m_params.lageIcon);
			Bitmap promo = getBMP(m_params.promo);
			
			// Both ad images go to fixed file names in this folder, so each new message overwrites
			// the previous images.
			File sd = m_params.context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
			File dest = new File(sd, AD_IMG_FILENAME);

	    	saveImage(promo,dest);
	    	
	    	//If app ad exists
	    	if (!m_params.appAdsImgUrl.isEmpty()) {
	    		Bitmap appAdsImg = getBMP(m_params.appAdsImgUrl);
		    	if (appAdsImg != null) {
		    		File appAdDest = new File(sd, ADAPP_IMG_FILENAME);
		    		saveImage(appAdsImg,appAdDest);
		    	}
	    	}
	    	
			// Without the large icon no notification is shown, although the ad images may already
			// have been saved; the id is returned either way.
			if (lageIcon != null){
				showNotification(m_id,lageIcon,m_params);
			}
			return m_id;
		}		
		  
	}
	
	/**
	 * Reached only through getInstance; the executor, the map and the notification manager are
	 * created once, from the first caller's context.
	 */
	private NotificationUtils(Context context){
		this.context = context;
		this.manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationsTasks = Executors.newSingleThreadExecutor();
		notifications = new HashMap<Integer, Notification>();
		
	}
	
	/**
	 * Not synchronized; only the first call constructs the instance, and later calls only swap the
	 * static context.
	 */
	public static NotificationUtils getInstance(Context context) {
		if (instance == null) {
			instance = new NotificationUtils(context);
		} else {
			NotificationUtils.context = context;
		}
		return instance;
	}

	/**
	 * Shared counter for push notification ids and upload ids; every use post-increments it, and
	 * it starts at 0 whenever the process starts.
	 */
	private int lastId = 0;
	public void generateNotification(NotificationsParams params){
		// The current id is captured before the increment, so the task and its PendingIntent use
		// the value the counter held at submission.
		this.notificationsTasks.submit(new GetLargeBitmapNotificationTask(lastId,params));
		lastId++;
		
	}
	
   public void setMainActity(Class<?> mac){
	   m_mainActivityClass = mac;
   }
	
  @SuppressWarnings("deprecation")
private void showNotification(int id, Bitmap lageIcon , NotificationsParams params){
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
		
		 // The fallback drawable covers a null icon, although call only invokes this method with a
		 // non-null one.
		 if (null == lageIcon)
			 builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(),R.drawable.ic_notify_awwpics_large));
		 else 
			 builder.setLargeIcon(lageIcon);
		
		 Intent i = createMainActivityIntent();
		 // The activity reads these extras to act on the message; the package name and frame text
		 // are empty strings when the message had no app ad.
		 i.putExtra(FRAMES_KEY, params.frames);
		 i.putExtra(SIZE_KEY, params.dataSize);
		 i.putExtra(DOMAIN_KEY, params.domain);
		 i.putExtra(PACKAGE_NAME_KEY, params.packageName);
		 i.putExtra(FRAME_TEXT_KEY, params.framesText);
	 	 
	 	 Log.d("DEBUG",String.valueOf(id));
		 builder.setAutoCancel(true);

		 builder.setContentTitle(context.getResources().getString(R.string.app_name));
		 builder.setOnlyAlertOnce(false);
		 builder.setTicker(params.message);
		 builder.setOngoing(false);
		 builder.setDefaults(Notification.DEFAULT_ALL);
		 builder.setSmallIcon(getSmallIconId());
		 builder.setContentText(params.message);

		 // The notification id is the request code and FLAG_UPDATE_CURRENT is set, so each id gets
		 // its own PendingIntent, and its extras are refreshed if an id is reused.
		 builder.setContentIntent(PendingIntent.getActivity(context, id, i, PendingIntent.FLAG_UPDATE_CURRENT));
		 // The wake lock is held only while the notification is built and posted, and is released
		 // right after notify.
		 WakeLocker.acquire(context);
		 builder.setWhen(System.currentTimeMillis());
		 Notification notification = builder.build();
		 
		 Log.d("DEBUG",String.valueOf(id));
		 manager.notify(id, notification);
		WakeLocker.release();
	}
	
   private Intent createMainActivityIntent() {

       // Adds a random value from 0 to 9999 under the notifid key; PendingIntent matching ignores
       // extras, so distinct pending intents come from the request code in showNotification.
       Intent i = new Intent(context,m_mainActivityClass);
       i.putExtra(NOTIFICATION_TYPE, new Random().nextInt(10000));
       return i;
	}

	public int generateUploadNotification() {
	       // The view is posted under the current lastId, which is returned for updateProgress
	       // before the counter advances. The upload icon set here shows once updateProgress
	       // reposts the stored notification, which shares this same view.
	       RemoteViews contentView = createProgressNotification();
	       contentView.setImageViewResource(R.id.notification_download_layout_image, android.R.drawable.stat_sys_upload);
		return lastId++;
	}
	
	  @SuppressWarnings("deprecation")
	   private RemoteViews createProgressNotification() {
			// Uses the deprecated Notification constructor with a custom layout: progress starts
			// at 0 of 100, and the flags make it ongoing, alert only once and not clearable by the
			// user.
			Notification notification = new Notification(android.R.drawable.stat_sys_upload, "Uploading photo", System.currentTimeMillis());
	        RemoteViews contentView = new RemoteViews(context.getPackageName(), R.layout.notification_download_layout);
	        contentView.setProgressBar(R.id.notification_download_layout_progressbar, 100, 0, false);
	        contentView.setTextViewText(R.id.notification_download_layout_title, "Uploading photo");
	        notification.contentView = contentView;
	        notification.flags  = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_ONLY_ALERT_ONCE | Notification.FLAG_NO_CLEAR;
	        Intent notificationIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
	        // Request code 0 and no flags, so every progress notification shares one PendingIntent
	        // that opens the app's launch activity.
	        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
	        notification.contentIntent = contentIntent;
	        manager.notify(lastId, notification);
	        // Stored so updateProgress can change this notification's progress bar and repost it.
	        notifications.put(lastId, notification);
	        return contentView;
	    }
	
	  /**
	   * percent runs from 0 to 100, and exactly 100 cancels the notification. pbId must come
	   * from generateUploadNotification. The map entry stays after cancelling.
	   */
	  public void updateProgress(int pbId, int percent) {
		  Notification notification = notifications.get(pbId);
		  if (percent != 100) {
			  // Changes the stored notification's RemoteViews in place, then reposts it under the
			  // same id.
			  notification.contentView.setProgressBar(R.id.notification_download_layout_progressbar, 100, percent, false);
			  manager.notify(pbId, notifications.get(pbId));
		  } else {
			  manager.cancel(pbId);
		  }
	  }
	
  // Get proper icons 
private int getSmallIconId() {
	// Picks the small icon from substrings of the launch activity's class name, tested in order,
	// so the first match wins and anything else gets the default icon. For example, a name
	// containing both lovephoto and heartphoto gets the lovephoto icon, because that test comes
	// first.
	final String packageName = context.getPackageName();
	 final Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(packageName);
	 String className = launchIntent.getComponent().getClassName();
	 int iconId;
	 if (className.contains("lovephoto")){
		 iconId = R.drawable.ic_notify_lovepics;
	 }
	 else if(className.contains("heartphoto")){
		 iconId = R.drawable.ic_notify_heartphoto;
	 }
	 else if(className.contains("heartcollage")){
		 iconId = R.drawable.ic_notify_heartcollages;
	 } 
	 else if(className.contains("flowercollage")){
		 iconId = R.drawable.ic_notify_flowerscollages;
	 }
	 else if(className.contains("retrocollage")){
		 iconId = R.drawable.ic_notify_retrocollages;
		 
	 } else if(className.contains("lovecollage")){
		 iconId = R.drawable.ic_notify_lovecollages;
	 }else if(className.contains("kidscollage")){
		 iconId = R.drawable.ic_notify_kidscollages;
	 }else {
		 iconId = R.drawable.ic_notify_awwpics;
	 }
	 
	 return iconId;
  }
	
}
