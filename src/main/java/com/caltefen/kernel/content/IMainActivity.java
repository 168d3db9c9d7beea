/*
 * Serves as the base activity for the launcher screen and turns notification intents into offer
 * dialogs. onCreate sets the ResourcesDownloader singleton up before any dialog reads it, and it
 * installs a crash handler that schedules a restart. Intents are handled in onNewIntent, and on
 * every resume once a subclass has set an ad UID. Each new notification id opens one dialog:
 * FrameAdsDialog when the package name is empty, otherwise AppAdsDialog with a bundle of the same
 * values. loadBitmap scales a stored picture to almost the screen width.
 */
package com.caltefen.kernel.content;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.util.Log;

import com.caltefen.kernel.IAuthIndicator;
import com.caltefen.kernel.MainContext;
import com.caltefen.photoeditor.downloader.ResourcesDownloader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

public abstract class IMainActivity extends FragmentActivity {
	/**
	 * The last notification id acted on; because onResume re-reads getIntent() on every resume,
	 * this keeps one notification from opening its dialog again.
	 */
	protected int m_lastNotId = -1;
	protected String m_resourcesClassName;
	protected String m_adUID;
	public IAuthIndicator m_iAuthIndicator;
	protected boolean m_hasToClosed = false;
	
	public void setAuthIndicator(IAuthIndicator _iAuthIndicator){
		m_iAuthIndicator = _iAuthIndicator;
	}
	
	public void showNoticeDialog(int totalSize, String domain, String data,String packageName,String framesText) {
	    // Create an instance of the dialog fragment and show it		
	    DialogFragment dialog;
	    
	    // An empty package name selects the frame dialog built by its constructor; any other name
	    // goes in the bundle under "packagename" for AppAdsDialog.
	    if(packageName.isEmpty()){
	    	dialog = new FrameAdsDialog(totalSize,domain,data);
	    }
	    else{
	    	Bundle params = new Bundle();
	    	params.putString("data", data);
	    	params.putString("domain", domain);
	    	params.putString("packagename", packageName);
	    	params.putInt("size", totalSize);
	    	params.putString("descr", framesText);
        	dialog = AppAdsDialog.newInstance(params);
    	}
	    dialog.show(getSupportFragmentManager(), "NoticeDialogFragment");	    
	}
	
	protected void handleNewIntent(Intent intent){
	        NotificationManager nMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
	        // Every handled intent clears all of the app's notifications, even one without a
	        // "notifid" extra.
	        nMgr.cancelAll();
	        
	        int newId = intent.getIntExtra("notifid",-1);
			// -1 is the default for a missing extra; e.g. two resumes carrying id 5 show the
			// dialog only on the first.
			if (newId != -1 && newId != m_lastNotId){
				m_lastNotId = newId;
				String data = intent.getStringExtra("frames");
				int size = intent.getIntExtra("size", -1);				
				String domain = intent.getStringExtra("domain");
				String pakageName = intent.getStringExtra("pakege");
				String framesString = intent.getStringExtra("frametext");
				showNoticeDialog(size,domain,data,pakageName,framesString);
			}
	}	
	
	@Override
	protected void onResume() {
		super.onResume();
		Intent intent = getIntent();
		// Resume-time handling waits until a subclass has called setAdUID with a non-empty value;
		// onNewIntent has no such check.
		if(intent != null && m_adUID != null && !m_adUID.isEmpty()) {
			handleNewIntent(intent);
		}					
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		handleNewIntent(intent);		
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// restart the activity a second after an uncaught crash
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable ex)
            {
                // The restart reuses a copy of the launching intent, so its extras come back with
                // it. The RTC alarm fires one second later, after System.exit(2) has ended the
                // process.
                Intent restartIntent = new Intent(getIntent());
                PendingIntent pendingIntent = PendingIntent.getActivity(MainContext.context, 0,
                        restartIntent, PendingIntent.FLAG_IMMUTABLE);
                AlarmManager manager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                manager.set(AlarmManager.RTC, System.currentTimeMillis() + 1000, pendingIntent);
                System.exit(2);
            }
        });
		
		// Must run before any FrameAdsDialog is built, since its constructor calls
		// ResourcesDownloader.getInstance().
		ResourcesDownloader.initializeInstance(this);		
	}

	protected void setAdUID(String uid) {
		m_adUID = uid;
	}
	
	/**
	 * Reads fileName from the app's external pictures directory and scales it to the display width
	 * less a tenth on low density, or less a twentieth otherwise, keeping the aspect ratio. E.g. a
	 * 480×240 image on a 720 px wide screen gives 684×342. It returns null when the file is
	 * missing or cannot be decoded. A context that is not a FragmentActivity fails the cast after
	 * decoding, and the unscaled bitmap is returned.
	 */
	public static Bitmap loadBitmap (Context context, String fileName) {
		Bitmap adImg = null;
     	try {
     		File defaultFile = new File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), fileName);
     		InputStream is = new FileInputStream(defaultFile);
     		adImg = BitmapFactory.decodeStream(is);
     		is.close();
     		
     		DisplayMetrics metrics = new DisplayMetrics();
     		((FragmentActivity)context).getWindowManager().getDefaultDisplay().getMetrics(metrics);		
     	
     		int imgWidth = adImg.getWidth();
     		int imgHeight = adImg.getHeight();
     		float imageRadio = (float)imgWidth/(float)imgHeight;
     		imgWidth = metrics.densityDpi == DisplayMetrics.DENSITY_LOW ? metrics.widthPixels - metrics.widthPixels/10 : metrics.widthPixels - metrics.widthPixels/20;
     		imgHeight = (int)((float)imgWidth/imageRadio);
     		adImg = Bitmap.createScaledBitmap(adImg, imgWidth,imgHeight, false);
     	} catch (FileNotFoundException e) {
    		e.printStackTrace();
    	}catch (Exception e) {
    		e.printStackTrace();
    		Log.d("ERROR", "Error loading image" + e.getMessage());
    	}
     	return adImg;
	}	
}
