/*
 * Captures a photo with the camera app, hands it to PhotoEditorActivity, then stores the edited
 * result. onResume starts the camera only when the "img_mode" preference is "camera", and the
 * camera writes to a timestamp-named file in the camera result folder. onActivityResult then waits
 * in a background task until that file exists and launches the editor with paths, a fresh hash and
 * token data. When the editor returns OK, the edited "<hash>_f.jpg" from the temp folder is copied
 * to a pictures folder, a counter preference is updated, and any non-zero share mode is queued on
 * DataUploader; MainService is bound between onStart and onStop to get its ContentManager.
 */
package com.caltefen.kernel.content;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Toast;

import com.caltefen.kernel.ContentManager;
import com.caltefen.kernel.DataUploader;
import com.caltefen.kernel.MainContext;
import com.caltefen.kernel.MainService;
import com.caltefen.kernel.Storage;
import com.caltefen.photoeditor.PhotoEditorActivity;
import com.caltefen.sharlibs.Const;
import com.caltefen.sharlibs.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;

public class ImageUploadActivity extends Activity implements ServiceConnection {

	private static final String TAG = "Image upload activity";

	public static final int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 100;
	private static final int PHOTOEDITOR_REQUEST = 432;
	private static final String TEMP_LIST = "temp_list";
	private static final String LATEST_LIST = "Latest.list";

	// the dialog variants menu
	public static final String[] dlgItems = { "Save to MySnoxter",
			"Save and Share with my friends",
			"Save and Share with selected friends", "Don't save" };
	/**
	 * Static, so the file chosen in onResume is shared by every instance of this activity in the
	 * process; if the process is recreated it is null and onActivityResult rebuilds the path from
	 * the "img_file" preference.
	 */
	private static File m_tmpImage;
	/**
	 * Holds the camera result folder after onCreate and is switched to the temp image folder once
	 * a capture succeeds.
	 */
	private static File m_tmpImageDir;
	/**
	 * Set true on a successful capture; cleared by the back key or after a share is queued.
	 */
	private static boolean m_imageMade = false;

	private Bitmap m_bitmap;

	private Button uploadB;
	private Context m_context;
	private String m_fileName;
	private String m_newHash;
	private ContentManager m_manager;
	private MainService.LocalBinder m_sharBinder;
	private boolean m_serviceBinded;
	private File srcImage;
	private boolean m_isBound;
	/**
	 * Capture start time in milliseconds, read by getFileName to build the photo name.
	 */
	private long file_time;

	private ProgressDialog progressDialog;
	private boolean isCanceled = false;
	private Thread progressThread;
	DataUploader m_dataUploader;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature only takes effect if it is called before any content is added to
		// the window.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		m_context = this;

		// create the camera result dir
		if (!Storage.CAMERA_PHOTO_RESULT_PATH.exists()) {
			Storage.CAMERA_PHOTO_RESULT_PATH.mkdirs();

		}

		// Camera output is written here until a capture succeeds.
		m_tmpImageDir = Storage.CAMERA_PHOTO_RESULT_PATH;
		if (!m_tmpImageDir.isDirectory()) {
			m_tmpImageDir.mkdir();
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		// start camera intent
		if (getSharedPreferences(Const.DEFAULT_PREF_NAME, Context.MODE_PRIVATE)
				.getString("img_mode", "").equals("camera")) {
			file_time = System.currentTimeMillis();
			m_fileName = getFileName();
			getSharedPreferences(Const.DEFAULT_PREF_NAME, Context.MODE_PRIVATE).edit()
					.putString("img_mode", "").commit();
			// The file name is also stored in preferences so the path can be rebuilt if the static
			// m_tmpImage is lost.
			getSharedPreferences(Const.DEFAULT_PREF_NAME, Context.MODE_PRIVATE).edit()
					.putString("img_file", m_fileName).commit();
			m_tmpImage = new File(m_tmpImageDir, m_fileName);
			Intent cameraIntent = new Intent(
					MediaStore.ACTION_IMAGE_CAPTURE);
			// With EXTRA_OUTPUT the camera writes the full image to this file instead of returning
			// it in the result intent.
			cameraIntent
					.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(m_tmpImage));

			startActivityForResult(cameraIntent,
					CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);

		}

	}

	/**
	 * Builds "IMG_" + yyyyMMdd + "_" + HHmmss + ".jpg" from file_time. Calendar months are
	 * zero-based, hence the +1. Single-digit parts get a leading zero, so month index 2 becomes
	 * "03" and hour 9 becomes "09".
	 */
	private String getFileName() {
		Calendar date = Calendar.getInstance();
		date.setTimeInMillis(file_time);
		String year = String.valueOf(date.get(Calendar.YEAR));
		String month = String.valueOf(date.get(Calendar.MONTH) + 1);
		String day = String.valueOf(date.get(Calendar.DAY_OF_MONTH));
		String hour = String.valueOf(date.get(Calendar.HOUR_OF_DAY));
		String minute = String.valueOf(date.get(Calendar.MINUTE));
		String second = String.valueOf(date.get(Calendar.SECOND));
		if (month.length() == 1)
			month = "0" + month;
		if (day.length() == 1)
			day = "0" + day;
		if (hour.length() == 1)
			hour = "0" + hour;
		if (minute.length() == 1)
			minute = "0" + minute;
		if (second.length() == 1)
			second = "0" + second;
		return ("IMG_" + year + month + day + "_" + hour + minute + second + ".jpg");
	}

	@Override
	protected void onStart() {
		super.onStart();
		// m_isBound guards against binding twice; onStop unbinds and clears it, so each start/stop
		// cycle holds exactly one binding.
		if (!m_isBound) {
			Intent mainIntent = new Intent(ImageUploadActivity.this,
					MainService.class);
			bindService(mainIntent, this, Context.BIND_AUTO_CREATE);
			m_isBound = true;
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (m_isBound) {
			unbindService(this);
			m_isBound = false;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		// The flag is cleared before default handling, which finishes the activity.
		case KeyEvent.KEYCODE_BACK:
			// If here, the back button was clicked
			m_imageMade = false;
			break;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		// The cast assumes the binder comes from MainService in this process, which exposes the
		// ContentManager directly.
		m_sharBinder = (MainService.LocalBinder) service;
		m_manager = m_sharBinder.getContentManager();

	}

	@Override
	public void onServiceDisconnected(ComponentName name) {

		m_sharBinder = null;

	}

	/**
	 * Replaces dst with a byte copy of src in 1024-byte chunks until read reports end of stream.
	 * Both streams are closed in finally even when the copy throws, and the IOException then
	 * reaches the caller.
	 */
	public static void copyFile(File src, File dst) throws IOException {
		if (dst.exists())
			dst.delete();
		InputStream fis = null;
		OutputStream fos = null;
		try {
			fis = new FileInputStream(src);
			fos = new FileOutputStream(dst);
			byte[] buf = new byte[1024];
			int i = 0;
			while ((i = fis.read(buf)) > 0) {
				fos.write(buf, 0, i);
			}
		} finally {
			if (fis != null)
				fis.close();
			if (fos != null)
				fos.close();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

		switch (requestCode) {

		case CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE: {
			if (resultCode == Activity.RESULT_OK) {
				m_imageMade = true;
				// Binds here if no binding is currently held, so the service is available for the
				// rest of the flow.
				if (!m_isBound) {
					Intent mainIntent = new Intent(ImageUploadActivity.this,
							MainService.class);
					bindService(mainIntent, this, Context.BIND_AUTO_CREATE);
					m_isBound = true;
				}

				// create the tmp image dir
				if (!Storage.TMP_IMAGE_DIR.exists()) {
					Storage.TMP_IMAGE_DIR.mkdirs();

				}

				// From here on m_tmpImageDir points at TMP_IMAGE_DIR.
				m_tmpImageDir = Storage.TMP_IMAGE_DIR;
				if (!m_tmpImageDir.isDirectory()) {
					m_tmpImageDir.mkdir();
				}

				// m_tmpImage is static and set in onResume; if it is null, the name saved in
				// preferences is resolved against the camera folder the photo was written to.
				if (m_tmpImage != null) {
					srcImage = m_tmpImage;
				} else {
					m_fileName = getSharedPreferences(Const.DEFAULT_PREF_NAME,
							Context.MODE_PRIVATE).getString("img_file", "");
					srcImage = new File(Storage.CAMERA_PHOTO_RESULT_PATH, m_fileName);
					if (srcImage == null) {
						finish();
						break;
					}
				}

				// Mixing the path with the current time gives each capture a distinct hash, passed
				// to the editor as "key_hash".
				m_newHash = Utils.takeHash(srcImage.getAbsolutePath()
						+ System.currentTimeMillis());

				// doInBackground polls off the UI thread until the camera's file exists;
				// onPostExecute then runs on the UI thread and starts the editor.
				new AsyncTask<Void, Void, Void>() {
					@Override
					protected void onPostExecute(Void result) {
						super.onPostExecute(result);
						// start photo editor
						String time = Long.toString(System.currentTimeMillis() / 1000);
						String token = getSharedPreferences(Const.DEFAULT_PREF_NAME, Context.MODE_PRIVATE).getString("token", "");
						Intent editor = new Intent(m_context,
								PhotoEditorActivity.class);
						editor.putExtra("key_save_path",
								Storage.TMP_IMAGE_DIR.getAbsolutePath());
						editor.putExtra("key_source",
								srcImage.getAbsolutePath());
						editor.putExtra("key_hash", m_newHash);
						// The uid is the second dot-separated segment of the stored token; an
						// empty token sends "empty".
						editor.putExtra("key_uid", (token != null && !token.isEmpty()) ? token.split("\\.")[1] : "empty");
						editor.putExtra("key_token", token != null ? token : "empty");
						editor.putExtra("key_time", time);
						editor.putExtra("resclassname", MainContext.resourcesClassName);
						
						startActivityForResult(editor, PHOTOEDITOR_REQUEST);

					}

					@Override
					protected Void doInBackground(Void... arg0) {
						// wait until the camera has written the image
						while (true) {
							if (srcImage.exists()) {
								return null;
							}
						}
					}
				}.execute();

			} else {
				// Image capture not completed
				finish();
			}
			break;
		}

		case PHOTOEDITOR_REQUEST: {
			switch (resultCode) {
			case RESULT_OK:

				if (!Storage.CONTENT_FULL.exists()) {
					Storage.CONTENT_FULL.mkdir();
				}

				if (!Storage.TMP_IMAGE_DIR.exists()) {
					Storage.TMP_IMAGE_DIR.mkdirs();
				}

				// The editor returns the hash and source path to use from here on; srcImage's name
				// becomes the name of the public copy.
				m_newHash = intent.getExtras().getString("result_hash");
				srcImage = new File(intent.getExtras().getString(
						"result_source"));
				int share_mode = intent.getExtras().getInt("shar_mode");
				intent.getExtras().getString("result_time");
				Boolean facebook_selected = intent.getExtras().getBoolean(
						"fb_share");
				intent.getExtras().getBoolean("save_to_device_flag");
				String comment = intent.getExtras().getString("result_caption");
				String key_selected = intent.getExtras().getString(
						"key_selected");

				// The edited image is expected in the temp folder as "<result_hash>_f.jpg".
				File fullName = new File(Storage.TMP_IMAGE_DIR, m_newHash
						+ "_f.jpg");

				// share_mode 0 means save only, giving "Photo has been saved."; any other mode
				// appends " and shared.".
				String message = "Photo has been saved"
						+ (share_mode == 0 ? "." : " and shared.");

				Toast.makeText(ImageUploadActivity.this, message,
						Toast.LENGTH_LONG).show();

				// save file to Pictures
				try {
					File externalDir = null;
					// Uses the public Pictures folder when external storage is mounted, otherwise
					// a private "data" directory of the app context.
					if (Utils.externalStorageIsMounted()) {
						externalDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
					} else {
						externalDir = MainContext.getAppContext().getDir("data", Context.MODE_PRIVATE);
					}
					
					if (!externalDir.exists()) {
						externalDir.mkdir();
					}
					File publicFile = new File(externalDir, srcImage.getName());
					copyFile(fullName, publicFile);

					// The media scanner broadcast lets gallery apps index the copied file.
					final Uri contentUri = Uri.fromFile(publicFile);
					final Intent mediaScanIntent = new Intent(
							Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, contentUri);
					sendBroadcast(mediaScanIntent);
				} catch (IOException e) {
				}

				SharedPreferences preferences = getSharedPreferences(
						Const.DEFAULT_PREF_NAME, Context.MODE_PRIVATE);

				// "ratcount" starts at 0 on the first save and then rises by one per save, unless
				// it is -1, which stops counting: absent gives 0, 0 gives 1, -1 stays -1.
				if (preferences.contains("ratcount")) {
					int count = preferences.getInt("ratcount", 0);
					if (count != -1) {
						count++;
						preferences.edit().putInt("ratcount", count).commit();
					}
				} else {
					preferences.edit().putInt("ratcount", 0).commit();
				}

				// share_mode is used as an ordinal into SharingType, so mode 2 selects its third
				// constant; initUploader runs before getInstance is used.
				if (share_mode != 0) {
					DataUploader.initUploader(this);
					DataUploader.getInstance().putDatatoQueue(fullName,
							DataUploader.SharingType.class.getEnumConstants()[share_mode],
							key_selected, m_newHash, facebook_selected, comment);

					m_imageMade = false;

				}
				setResult(RESULT_OK);
				finish();

				break;
			// Canceling the editor finishes without setting a result, so the caller sees the
			// default RESULT_CANCELED.
			case RESULT_CANCELED:
				finish();
				break;
			}
			break;
		}

		}

	}

}
