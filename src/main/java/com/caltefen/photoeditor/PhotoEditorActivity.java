/*
 * Runs the photo editor screen. It reads the source picture, save directory and identifiers from
 * the launching intent, creates a resources factory by reflection from a class name, and builds a
 * PhotoGLSurfaceView that acts as renderer, rotator, cropper, undo history and image processor.
 * toolbarsManager swaps title and toolbar fragment pairs in two containers, while m_currentToolbar
 * records which one is showing and a back stack listener resets it to main. Edit history and crop
 * rect are carried across configuration changes, and onResume reloads the picture and replays the
 * history. Saving writes a JPEG and a JSON history named after m_hash, and setActivityResult
 * reports the same path back to the caller.
 */
package com.caltefen.photoeditor;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.caltefen.photoeditor.collage.ICollageDescrCollection;
import com.caltefen.photoeditor.downloader.ResourcesDownloader;
import com.caltefen.photoeditor.filters.IPicturesFiltersCollection;
import com.caltefen.photoeditor.filters.customizable.IPictureEnhancesCollections;
import com.caltefen.photoeditor.frames.IPicturesFramesCollection;
import com.caltefen.photoeditor.multistickers.IStickersCollection;
import com.caltefen.photoeditor.renderer.ICropPicture;
import com.caltefen.photoeditor.renderer.IPictureRenderer;
import com.caltefen.photoeditor.renderer.IPictureRotation;
import com.caltefen.photoeditor.renderer.IUndoRedoOperations;
import com.caltefen.photoeditor.renderer.PhotoGLSurfaceView;
import com.caltefen.sharlibs.Const;
import com.caltefen.sharlibs.FriendsSaver;
import com.caltefen.sharlibs.TokenGetterAsync;
import com.caltefen.sharlibs.UIInteractionHandler;
import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.Settings;
import com.facebook.model.GraphUser;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutionException;

import org.json.JSONObject;

/**
 * Implements IPictureManager so that pictureManager can point at the activity itself. Implements
 * TokenGetterAsync.TokenGetterCallback so that onGetSnoxterToken receives the result of the token
 * request started after a Facebook login.
 */
public class PhotoEditorActivity extends FragmentActivity implements IPictureManager, TokenGetterAsync.TokenGetterCallback {
	//Время
	String m_time;
	//Токен
	String m_token;
	//Хеш
	private String m_hash;
	//Ид ресурса
	private String m_uid;
	// info about current tile and toolbar
	public int m_currentToolbar = IMainToolbarFactory.TOOLBAR_MAIN;
	/**
	 * Written to the saved bundle under TITLE_KEY_NAME and starts as MAIN_TITLE.
	 */
	private int m_curTitle = MAIN_TITLE;
	//variables for history worker
	// позиция в истории
	private int m_historyPos = -1;

	/**
	 * Bundle keys: onSaveInstanceState writes these and onCreate reads them back.
	 */
	private static final String HISTORYPOS_KEY_NAME = "histpos";
	private static final String TOOLBAR_KEY_NAME = "curtoolbar";
	private static final String TITLE_KEY_NAME = "curtitle";
	private static final String CURRENT_FRAME_ID = "curframeid";

	public static final int PHOTOEDITOR_REQUEST = 432;
	/**
	 * Compared with requestCode, not resultCode, in onActivityResult, where it routes a gallery
	 * pick to gallaryResultResiver.
	 */
	public static final int RESULT_GALLERY = 5001;
	/**
	 * Result extra key that carries TitleFragment.s_sharingMode in setActivityResult.
	 */
	public static final String SHAR_MODE = "shar_mode";
	public static final String SHAR_SELECTED = "shar_selected";

	public IMainToolbarFactory mainTbFactory;

	int crop_count = 0;
	int rotate_count = 0;
	int effect_count = 0;
	int frame_count = 0;
	/**
	 * Becomes 1 in backPressed when the registered OnBackPressed listener reports that it hid
	 * nothing.
	 */
	int backpr = 0;
	/**
	 * Holds the time of the first Back press on the main toolbar; onKeyDown compares it with a
	 * second press against a 3000 ms window.
	 */
	long period = 0;

	/**
	 * Registered by a fragment. backPressed calls it with no null check, so it must be set before
	 * Back is pressed while TitleFragment.isExtendedEnabled is true.
	 */
	public OnBackPressed m_onBackPressed;
	public void setOnBackPressed(OnBackPressed onBackPressed) {
		m_onBackPressed = onBackPressed;
	}
	/**
	 * SavingTask.onPostExecute calls this unconditionally, so it must be set before savePicture
	 * runs.
	 */
	private OnSavedGL m_onSavedGL;
	public void setOnSavedGL (OnSavedGL onSavedGL) {
		this.m_onSavedGL = onSavedGL;
	}
	/**
	 * Delegates to the GL view's current position in its operation list.
	 */
	public int getPhotoGLSViewOperCount() {
		return m_GLView.getCurrentOperationPos();
	}

	// histrory JSON
	private JSONObject m_history;

	/**
	 * On a fresh instance this is null, so onCreate builds it by reflection from m_resClassName.
	 * It then supplies the main toolbar factory and the resource collections.
	 */
	private IResourcesCollectionsFactory resFactory;

	//m_curFrameID is used to correctly restore current frame id after orientation change
	private int m_curFrameID;

	//gallery features
	public IGalleryResultResiver gallaryResultResiver = new IGalleryResultResiver() {
		// The default receiver ignores the path. Replace it to receive the file path from a
		// gallery pick; the path can be null when the content URI has no DATA column or no rows.
		public void getGalleryResult(String uri) {
		}
	};

	/**
	 * true asks the GL view to show its gallery and false to hide it; the value is logged either
	 * way.
	 */
	public void setPopupVisibility(boolean isVisible) {
		Log.d("DEBUG", String.valueOf(isVisible));
		if (isVisible) m_GLView.myShowGallery();
		else m_GLView.myHideGallery();
	}

	/**
	 * Static reference to the live activity, set in onCreate and cleared in both finish and
	 * onDestroy.
	 */
	public static PhotoEditorActivity instance= null;

	/**
	 * Counts the comma-separated ids in m_selectedFriends. For example, "11,22,33" gives 3, and
	 * null or an empty string gives 0.
	 */
	public int getSelectedCount() {
		if(m_selectedFriends==null||m_selectedFriends.isEmpty()){
			return 0;
		}
		return m_selectedFriends.split(",").length;
	}


	/**
	 * Returns the DATA column of the first row for the given content URI, or null when the result
	 * has no such column or no rows.
	 */
	private String getRealPathFromURI(Uri contentUri) {
		// Only the DATA column is requested, so the index lookup below either finds it or returns
		// -1.
		String[] proj = { MediaStore.Images.Media.DATA };
		Cursor cursor = getContentResolver().query(contentUri, proj, null, null, null);
		int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
		String path = null;
		if (column_index >= 0 && cursor.moveToFirst())
			path = cursor.getString(column_index);
		// The cursor is closed on both the found and not-found paths before the path is returned.
		cursor.close();
		return path;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Every result is first handed to the active Facebook session, whatever the request code,
		// so that login and permission flows started from this activity can finish.
		Session session = Session.getActiveSession();
		if (session != null) {
			session.onActivityResult(this, requestCode, resultCode, data);
		}
		switch (requestCode) {
		case RESULT_GALLERY:
			// Only a successful pick that carries data reaches the receiver; a cancelled pick is
			// ignored.
			if (resultCode == RESULT_OK && data != null) {
				gallaryResultResiver.getGalleryResult(getRealPathFromURI(data.getData()));
			}
			break;
		default:
			break;
		}
		Log.d("DEBUG", "onActResult");
	}


	/**
	 * Set to false in onCreate and read only through isAdv.
	 */
	private boolean m_isAdv;
	private static final int MAX_SIDE_SIZE = 960;
	private static final int SMALL_THUMB_SIDE = 90;
	private String m_resClassName;

	protected static final String
			BILL_TAG = "BILL";
	private static final String SKU_PRODUCT = "awwpack1";
	public static boolean mIsPremium = false;
	private static final int BILL_REQUEST_TYPE =4942;

	protected String m_price = "";
	private static final String IS_LAUNCHER_FALSE = "Is launcher: false\n";
	private static final String IS_LAUNCHER_TRUE = "Is launcher: true\n";

	/**
	 * Read from preferences in onCreate with a default of true. It gates showing the ad fragment,
	 * while hiding it does not depend on this flag.
	 */
	private boolean isAdEnabled = true;

	/**
	 * Preference key set to true once the active session holds every permission in PERMISSIONS;
	 * onSessionStateChange rewrites it on each session change.
	 */
	public static String PERM_PUB_ACT_REC = "pub_act_rec";

	/**
	 * When not null, loginMethod reopens the session with this token instead of prompting.
	 */
	private AccessToken m_FBToken;
	/**
	 * Kept in preferences as "fb_token" and "fb_exp". The expiry is stored as the Date string of
	 * the session's expiration date.
	 */
	private String m_fbToken;
	private String m_fbExpires;

	private static final int PICK_FRIENDS_ACTIVITY = 1223;
	/**
	 * The comma-joined ids of the selected friends, or null when none are selected; it is sent
	 * back as the RESULT_TAG extra.
	 */
	private String m_selectedFriends;
	private String m_caption;
	/**
	 * Cleared by onSessionStateChanged as soon as a session reports that it is open.
	 */
	boolean pickFriendsWhenSessionOpened;

	// Some fields from intent
	private String m_destDir;

	/**
	 * Path taken from KEY_SOURCE. onResume decodes it again each time, so the file must still
	 * exist while the editor is open.
	 */
	private String m_sourcePicture;

	private boolean m_isBoundShariumService;

	/**
	 * Saves whether the GL view's history progress dialog was showing, so that it can be shown
	 * again after recreation.
	 */
	public static final String KEY_PROGRESS_DLG = "showing"; // modal dialog showing flag
	public final static String HINT_KEY = "show_hint";  // show hint flag
	//OPENGL Surface View
	private PhotoGLSurfaceView m_GLView;
	/**
	 * The four public interfaces below all point at the same GL view once onCreate has finished.
	 */
	public IPictureRotation pictureRotation;
	public IPictureRenderer pictureRenderer;
	public IPictureManager pictureManager;
	public IPresetFilteringRules presetFilteringRules;
	public IStickersCollection stickersCollection;

	public static final int REAUTH_ACTIVITY_CODE = 12402;

	public IToolbarsManager toolbarsManager = new IToolbarsManager() {

		// Puts a ToolbarTitleFragment for the current m_currentToolbar and the given toolbar into
		// one back stack entry, so that Back or popBackStack restores both together; it then hides
		// the ad. The caller must set m_currentToolbar first, because the title is built from it.
		private void makeTransaction(Fragment f) {
			Fragment toolbarTitle = ToolbarTitleFragment.newInstance(m_currentToolbar, false);
			FragmentManager fm = getSupportFragmentManager();
			FragmentTransaction transaction = fm.beginTransaction();
			transaction.replace(R.id.phedt_title_container, toolbarTitle);
			transaction.replace(R.id.phedt_toolbars_container, f);
			transaction.addToBackStack(null);
			transaction.commit();
			hideAdFragment();
		}

		@Override
		public void showRotationToolbar() {
			// Must come before makeTransaction, which builds the title from this value.
			m_currentToolbar = IMainToolbarFactory.TOOLBAR_ROTATION;
			makeTransaction(new RotationToolbarFragment());
			// Reports the interaction on a separate thread with the PHOTOED_ORIENT code.
			new Thread(new UIInteractionHandler(PhotoEditorActivity.this, UIInteractionHandler.PHOTOED_ORIENT)).start();
		}

		@Override
		public void showFramesToolbar() {
			try {
				// Opening the frames toolbar while it is already shown does nothing, so no second
				// back stack entry is pushed.
				if (m_currentToolbar == IMainToolbarFactory.TOOLBAR_FRAMES)
					return;
				m_currentToolbar = IMainToolbarFactory.TOOLBAR_FRAMES;
				boolean isCurFrame = pictureRenderer.getCurrentFrame() != null;
				// A frame id of -1 means no frame is applied. The id also goes to the saved bundle
				// under CURRENT_FRAME_ID.
				m_curFrameID = isCurFrame ? pictureRenderer.getCurrentFrame().getToolID() : -1;
				Fragment framesToolbar = FramesToolbarFragment.newInstance(m_curFrameID);
				Fragment toolbarTitle = ToolbarTitleFragment.newInstance(m_currentToolbar, isCurFrame);
				FragmentManager fm = getSupportFragmentManager();
				FragmentTransaction transaction = fm.beginTransaction();
				transaction.replace(R.id.phedt_title_container, toolbarTitle);
				transaction.replace(R.id.phedt_toolbars_container, framesToolbar);
				transaction.addToBackStack(null);
				transaction.commit();
				hideAdFragment();
			} catch (IllegalStateException e) {
				// If the transaction throws IllegalStateException, the error is logged,
				// m_currentToolbar stays TOOLBAR_FRAMES and the interaction thread below still
				// starts.
				e.printStackTrace();
			}
			new Thread(new UIInteractionHandler(PhotoEditorActivity.this, UIInteractionHandler.PHOTOED_FRAMES)).start();
		}

		@Override
		public void showFiltersToolbar() {
			m_currentToolbar = IMainToolbarFactory.TOOLBAR_FILTERS;
			makeTransaction(new FiltersToolbarFragment());
		}

		@Override
		public void showCropToolbar() {
			m_currentToolbar = IMainToolbarFactory.TOOLBAR_CROP;
			makeTransaction(new CropToolbarFragment());
		}

		@Override
		public void showEnhancesToolbar() {
			m_currentToolbar = IMainToolbarFactory.TOOLBAR_ENHANCES;
			makeTransaction(new StickersToolbarFragment());
		}

		@Override
		public Fragment getCurrentToolbar() {
			// Returns null when the container holds no fragment.
			return getSupportFragmentManager().findFragmentById(R.id.phedt_toolbars_container);
		}

		@Override
		public Fragment getCurrentTitle() {
			return getSupportFragmentManager().findFragmentById(R.id.phedt_title_container);
		}

		@Override
		public void showMainToolbar() {
			// This transaction is not added to the back stack. The title becomes a plain
			// TitleFragment rather than a ToolbarTitleFragment.
			m_currentToolbar = IMainToolbarFactory.TOOLBAR_MAIN;
			FragmentManager fm = getSupportFragmentManager();
			FragmentTransaction transaction = fm.beginTransaction();
			Fragment mainToolbar = new MaintToolbarFragment();
			Fragment toolbarTitle = new TitleFragment();
			transaction.replace(R.id.phedt_title_container, toolbarTitle);
			transaction.replace(R.id.phedt_toolbars_container, mainToolbar);
			transaction.commit();
			if (isAdEnabled)
				showAdFragment();
		}

		@Override
		public int getCurrentToolbarID() {
			return m_currentToolbar;
		}

		@Override
		public void showNotesToolbar() {
			m_currentToolbar = IMainToolbarFactory.TOOLBAR_NOTES;
			makeTransaction(new NotesToolbarFragment());
		}

		@Override
		public void showStickersToolbar() {
			m_currentToolbar = IMainToolbarFactory.TOOLBAR_STICKERS;
			Fragment stickersToolbar = new StickersToolbarFragment();
			Fragment toolbarTitle = ToolbarTitleFragment.newInstance(m_currentToolbar, false);
			FragmentManager fm = getSupportFragmentManager();
			FragmentTransaction transaction = fm.beginTransaction();
			transaction.replace(R.id.phedt_title_container, toolbarTitle);
			transaction.replace(R.id.phedt_toolbars_container, stickersToolbar);
			transaction.addToBackStack(null);
			transaction.commit();
			// Unlike makeTransaction, this hides the ad only when ads are enabled.
			if (isAdEnabled)
				hideAdFragment();
			new Thread(new UIInteractionHandler(PhotoEditorActivity.this, UIInteractionHandler.PHOTOED_STICK)).start();
		}

		@Override
		public void showCollagesFragment() {
			m_currentToolbar = IMainToolbarFactory.TOOLBAR_COLLAGES;
			makeTransaction(new CollageFragment());
			// Reports the same PHOTOED_STICK interaction code as the stickers toolbar.
			new Thread(new UIInteractionHandler(PhotoEditorActivity.this, UIInteractionHandler.PHOTOED_STICK)).start();
		}

		@Override
		public void showMultiStickersToolbar() {
			m_currentToolbar = IMainToolbarFactory.TOOLBAR_MULTI_STICKERS;
			makeTransaction(new MultiStickerFragment());
		}

		@Override
		public void hideAdFragment() {
			// The ad container is touched only above low density. On low density the transaction
			// is skipped entirely, and otherwise it is committed even when it carries no
			// operation.
			DisplayMetrics dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);
			// no ad on low density screens
			if (dm.densityDpi > DisplayMetrics.DENSITY_LOW) {
				FragmentManager fm = getSupportFragmentManager();
				FragmentTransaction ft = fm.beginTransaction();
				Fragment adFragment = fm.findFragmentById(R.id.phedt_ad_container);
				if (adFragment != null)
					ft.hide(adFragment);
				ft.commit();
			}
		}

		@Override
		public void showAdFragment() {
			// The first call adds a new AdFragment and later calls only show the hidden one, so an
			// ad that has been created is reused rather than rebuilt.
			if (isAdEnabled) {
				DisplayMetrics dm = new DisplayMetrics();
				getWindowManager().getDefaultDisplay().getMetrics(dm);
				if (dm.densityDpi > DisplayMetrics.DENSITY_LOW) {
					FragmentManager fm = getSupportFragmentManager();
					FragmentTransaction ft = fm.beginTransaction();
					Fragment adFragment = fm.findFragmentById(R.id.phedt_ad_container);
					if (adFragment == null) {
						ft.replace(R.id.phedt_ad_container, new AdFragment());
					} else {
						ft.show(adFragment);
					}
					ft.commit();
				}
			}
		}

		// Overload that decides by display size rather than density: more than 800 px on either
		// side. It adds its operation to the caller's transaction without committing it.
		@SuppressWarnings("deprecation")
		private void showAdFragment(FragmentManager fm, FragmentTransaction ft) {
			if (isAdEnabled && (getWindowManager().getDefaultDisplay().getHeight() > 800
					|| getWindowManager().getDefaultDisplay().getWidth() > 800)) {
				Fragment adFragment = fm.findFragmentById(R.id.phedt_ad_container);
				if (adFragment == null) {
					ft.replace(R.id.phedt_ad_container, new AdFragment());
				} else {
					ft.show(adFragment);
				}
			}
		}
	};

	/**
	 * The publish permissions that request() asks for and that isSubsetOf checks against the
	 * session.
	 */
	private final List<String> PERMISSIONS =
			Arrays.asList("publish_stream");

	/**
	 * When the active session already holds PERMISSIONS, it stores the flag and finishes via
	 * completePermissionRequest. Otherwise it asks for them only while the session is open:
	 * OPENING returns at once, and any other state does nothing. With no active session nothing
	 * happens.
	 */
	void request() {
		Session session = Session.getActiveSession();

		if (session != null) {
			List<String> permissions = session.getPermissions();
			if (!isSubsetOf(PERMISSIONS, permissions)) {
				Session.NewPermissionsRequest newPermissionsRequest = new Session
						.NewPermissionsRequest(this, PERMISSIONS);
				newPermissionsRequest.setRequestCode(REAUTH_ACTIVITY_CODE);

				if (session.getState() == SessionState.OPENING) {
					return;
				} else if (session.getState() == SessionState.OPENED ||
						session.getState() == SessionState.OPENED_TOKEN_UPDATED) {
					session.requestNewPublishPermissions(newPermissionsRequest);
					// One-shot callback that removes itself after its first call. On a grant it
					// stores the flag and finishes; on a refusal it reports 0 to the title
					// fragment, which must be a TitleFragment.
					session.addCallback(new Session.StatusCallback() {
						@Override
						public void call(Session session, SessionState state, Exception exception) {
							if (isSubsetOf(PERMISSIONS, session.getPermissions())) {
								SharedPreferences pref = getSharedPreferences(Const.DEFAULT_PREF_NAME, MODE_PRIVATE);
								SharedPreferences.Editor editor = pref.edit();
								editor.putBoolean(PERM_PUB_ACT_REC, true);
								editor.commit();
								completePermissionRequest();
								Log.d("DEBUG", "B");
							}
							else{
								((TitleFragment) toolbarsManager.getCurrentTitle()).onShareDialogComplete(0);
								Log.d("DEBUG", "C");
							}
							session.removeCallback(this);
						}
					});
				}
			}
			else {
				SharedPreferences pref = getSharedPreferences(Const.DEFAULT_PREF_NAME, MODE_PRIVATE);
				SharedPreferences.Editor editor = pref.edit();
				editor.putBoolean(PERM_PUB_ACT_REC, true);
				editor.commit();
				completePermissionRequest();
			}
		}
	}

	/**
	 * Sets a RESULT_OK intent with an empty caption, then closes the activity.
	 */
	private void completePermissionRequest() {
		setActivityResult("");
		finish();
	}

	/**
	 * Returns true when every element of subset is in superset, so an empty subset gives true. For
	 * example, ["publish_stream"] against ["email", "publish_stream"] gives true.
	 */
	private boolean isSubsetOf(Collection<String> subset, Collection<String> superset) {
		for (String string : subset) {
			if (!superset.contains(string)) {
				return false;
			}
		}
		return true;
	}

	public static final String SP_FILE_NAME = "phedt_settings";

    /**
     * A false result means an interactive open has only been started. Its outcome arrives later in
     * onSessionStateChanged, not in the return value.
     */
    private boolean ensureOpenSession() {
        if (Session.getActiveSession() == null ||
                !Session.getActiveSession().isOpened()) {
            Session.openActiveSession(this, true, new Session.StatusCallback() {
                @Override
                public void call(Session session, SessionState state, Exception exception) {
                    onSessionStateChanged(session, state, exception);
                }
            });
            return false;
        }
        return true;
    }

    /**
     * Only clears pickFriendsWhenSessionOpened, and only once the new state is an open one.
     */
    private void onSessionStateChanged(Session session, SessionState state, Exception exception) {
        if (pickFriendsWhenSessionOpened && state.isOpened()) {
            pickFriendsWhenSessionOpened = false;

        }
    }

	/**
	 * Setup order matters. The window flags come before setContentView, the resource factory comes
	 * before the GL view that is built from it, and the GL view comes before the interface fields
	 * and the retained state that use it.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow();
		// requestWindowFeature must run before setContentView, or the platform throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.photoeditor_main_activity);

		//show_hint first time
		SharedPreferences sp = getSharedPreferences(Const.DEFAULT_PREF_NAME, MODE_PRIVATE);
		// The hint flag is forced to true on every creation, including recreation after rotation.
		sp.edit().putBoolean(HINT_KEY, true).commit();

		m_isAdv = false;

		isAdEnabled = getSharedPreferences(Const.DEFAULT_PREF_NAME, MODE_PRIVATE)
				.getBoolean(Const.DEFAULT_AD_ENABLED, true);

		@SuppressWarnings("unused")
		final View mail_lo = findViewById(R.id.phedt_mail_lo);

		pictureManager = this;

		// retrieve necessary intents
		Bundle extras = getIntent().getExtras();
		// Reads the extras directly, so launching without extras or without KEY_SOURCE fails here.
		m_sourcePicture = getIntent().getExtras().getString(KEY_SOURCE);

		// finish() only schedules the close; onCreate keeps running with the missing path.
		if (!new File(m_sourcePicture).exists()) {
			finish();
		}

		m_destDir = getIntent().getExtras().getString(KEY_SAVE_PATH);

		// uid, hash, token, time
		m_uid = extras.getString(KEY_UID);
		// The uid, hash, token and time are written into the history JSON, and the hash also names
		// the output files.
		m_hash = extras.getString(KEY_HASH);
		m_token = extras.getString(KEY_TOKEN);
		m_time = extras.getString(KEY_TIME);

		FrameLayout glLayout = (FrameLayout)  findViewById(R.id.phedt_surface_container);

		if (savedInstanceState != null)
			m_resClassName = savedInstanceState.getString(RES_CLASS_NAME);
		else {
			// The saved bundle's class name takes priority over the intent, so a recreated
			// activity builds the same factory.
			m_resClassName = getIntent().getStringExtra(RES_CLASS_NAME);
		}
		if(resFactory == null){
			try {
				// The named class must implement IResourcesCollectionsFactory and have an
				// accessible no-argument constructor; each reflection failure is logged and the
				// activity finishes.
				Class<?> resClass = Class.forName(m_resClassName);
				resFactory  = (IResourcesCollectionsFactory) resClass.newInstance();
				resFactory.setContext(this);
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
				finish();
			} catch (InstantiationException e) {
				e.printStackTrace();
				finish();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
				finish();
			}
		}else{
			resFactory.setContext(this);
			m_resClassName = resFactory.getClass().getName();
		}
		// Covers every failed reflection path above. This explicit return is what actually stops
		// onCreate, since finish() alone does not.
		if(resFactory == null) {
			finish();
			return;
		}

		// init resources downloader
		ResourcesDownloader.initializeInstance(this);

		// Four of these references (frames, filters, enhances and stickers) are replaced further
		// down by the GL view's own collections. collagesCollection and mainTbFactory keep the
		// factory's objects.
		mainTbFactory = resFactory.getMainToolbarFactory();
		framesCollection = resFactory.getFramesCollection();
		filtersCollection = resFactory.getFilterCollection();
		enhancesCollection = resFactory.getEnhancesCollections(null);
		stickersCollection = resFactory.getStickersCollection(null);
		collagesCollection = resFactory.getCollagesDescriptionCollection();

		m_GLView = new PhotoGLSurfaceView(this, resFactory);
		m_GLView.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		// Makes the GL surface check for GL errors after each GL call.
		m_GLView.setDebugFlags(GLSurfaceView.DEBUG_CHECK_GL_ERROR);

		glLayout.addView(m_GLView);

		// The decoded pointer drawable becomes the GL view's corner icon.
		Bitmap cropIcon = BitmapFactory.decodeResource(getResources(), R.drawable.pointer);

		m_GLView.setCornerIcon(cropIcon);

		pictureRotation = m_GLView;
		pictureRenderer = m_GLView;
		cropPicture = m_GLView;
		operHistory = m_GLView;

		framesCollection = m_GLView.getFramesCollections();
		filtersCollection = m_GLView.getFiltersCollection();
		enhancesCollection = m_GLView.getEnhancesCollections();
		stickersCollection = m_GLView.getStickersCollections();		
		imageProcessor = m_GLView;

		presetFilteringRules = new ConstPresetFiltersCollection();

		// The retained list holds the history JSON at index 0 and the crop rect at index 1, as
		// onRetainCustomNonConfigurationInstance builds it. Any other size is ignored. The history
		// is applied later, in onResume.
		ArrayList savedObj = (ArrayList) getLastCustomNonConfigurationInstance();

		if (savedObj != null && savedObj.size() ==2) {
			m_history = (JSONObject)savedObj.get(0);
			cropPicture.setCropRect((ICropPicture.CropRect)savedObj.get(1));
		}

		// The toolbar defaults to TOOLBAR_MAIN and the frame id to 0 when absent from the bundle.
		if (savedInstanceState != null) {
			m_historyPos = savedInstanceState.getInt(HISTORYPOS_KEY_NAME);
			m_currentToolbar = savedInstanceState.getInt(TOOLBAR_KEY_NAME, IMainToolbarFactory.TOOLBAR_MAIN);
			m_curFrameID = savedInstanceState.getInt(CURRENT_FRAME_ID, 0);
			// Restores the GL view's flag for showing the history progress dialog, defaulting to
			// false.
			m_GLView.showHistoryProcDialog = savedInstanceState.getBoolean(KEY_PROGRESS_DLG, false);
			m_resClassName = savedInstanceState.getString(RES_CLASS_NAME);
		}else{
			toolbarsManager.showMainToolbar();
		}
		// Runs on every creation, restored or fresh, and sets m_currentToolbar to TOOLBAR_MAIN,
		// replacing the value just read from the bundle.
		toolbarsManager.showMainToolbar();
		// An empty back stack always means the main toolbar, so m_currentToolbar is reset to
		// TOOLBAR_MAIN.
		// Leaving the notes toolbar also swaps the title back.
		getSupportFragmentManager().addOnBackStackChangedListener(
				new FragmentManager.OnBackStackChangedListener() {

					@Override
					public void onBackStackChanged() {
						// back from the notes toolbar restores the main title
						if(m_currentToolbar == IMainToolbarFactory.TOOLBAR_NOTES
								&& getSupportFragmentManager().getBackStackEntryCount() == 0){
							// The notes toolbar's title is a ToolbarTitleFragment, so once the
							// stack is empty a plain TitleFragment is put back.
							Fragment toolbarTitle = new TitleFragment();
							FragmentTransaction transaction
							 = getSupportFragmentManager().beginTransaction();
							 transaction.replace(R.id.phedt_title_container , toolbarTitle);
							 transaction.commit();
						}
						// Must run after the notes check above, which still needs the old
						// TOOLBAR_NOTES value.
						if(getSupportFragmentManager().getBackStackEntryCount() == 0){
							m_currentToolbar = IMainToolbarFactory.TOOLBAR_MAIN;
						}

					}
				});
	}

	/**
	 * Refreshes m_selectedFriends from FriendsSaver each time the activity starts, so selections
	 * made in another screen are picked up.
	 */
	@Override
	public void onStart() {
		super.onStart();
		setSelectedFriends(-1);
	}

	/**
	 * resultCode is not read. For example, users with ids 11 and 22 give "11,22", and an empty or
	 * null selection gives null.
	 */
	private void setSelectedFriends(int resultCode) {
		String friendsString = null;

			Collection<GraphUser> selection = FriendsSaver.getFriendsSaver().getSelectedUsers();
			if (selection != null && selection.size() > 0) {
				ArrayList<String> names = new ArrayList<String>();
				for (GraphUser user : selection) {
					names.add(user.getId());
				}
				friendsString = TextUtils.join(",", names);
			}

		m_selectedFriends = friendsString;
	}

	/**
	 * The history position comes from the live action queue rather than m_historyPos.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putInt(TOOLBAR_KEY_NAME, m_currentToolbar);
		outState.putInt(TITLE_KEY_NAME, m_curTitle);
		outState.putInt(HISTORYPOS_KEY_NAME, m_GLView.editorActionQueue.getCurrentPos());
		outState.putInt(CURRENT_FRAME_ID, m_curFrameID);
		outState.putBoolean(KEY_PROGRESS_DLG, m_GLView.showHistoryProcDialog);
		outState.putString(RES_CLASS_NAME, m_resClassName);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Any open hint popup is dismissed on every configuration change before the base class
		// handles it.
		if (m_frameHintWnd != null) m_frameHintWnd.dismiss();
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (m_GLView != null) {
			// The source is decoded again on every resume with a 1200 px limit, and then the whole
			// history is applied to it.
			m_GLView.setSourceBitmap(loadBitmap(this, m_sourcePicture, 1200));
			// the history retained over a configuration change, read once the picture size is known
			if (m_history != null) {
				m_GLView.JSONtoActionQueue(m_history);
				m_history = null;
			}
			// Runs after JSONtoActionQueue, so a queue retained across rotation is replayed on the
			// new bitmap.
			m_GLView.applyAllHistory();
			m_GLView.onResume();
		}
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// The order must match what onCreate reads: the history JSON first, then the crop rect.
		ArrayList res = new ArrayList();
		JSONObject history = m_GLView.actionQueueToJSON(m_uid, m_hash, m_token, m_time);
		ICropPicture.CropRect rect = cropPicture.getCropRect();
		res.add (history);
		res.add (rect);
		return res;
	}

	@Override
	protected void onPause() {
		if (m_GLView != null) {
			// Records the queue position before the GL view pauses.
			m_historyPos = m_GLView.editorActionQueue.getCurrentPos();
			m_GLView.onPause();
		}
		Log.i("PhotoeditorActivity", "onPause");
		super.onPause();
	}

	@Override
	public void finish() {
		super.finish();
		PhotoEditorActivity.instance= null;
	}

	@Override
	protected void onDestroy() {
		if (m_GLView != null)
			m_GLView.onDestroy();
		TitleFragment.s_sharingMode = 0;
		PhotoEditorActivity.instance= null;
		super.onDestroy();


	}

	public boolean isAdv() {
		return m_isAdv;
	}

	/**
	 * The toolbar switching contract implemented by toolbarsManager; fragments call it to move
	 * between toolbars.
	 */
	public interface IToolbarsManager {
		Fragment getCurrentTitle();

		Fragment getCurrentToolbar();

		int getCurrentToolbarID();

		void hideAdFragment();

		void showAdFragment();

		void showCollagesFragment();

		void showCropToolbar();

		void showEnhancesToolbar();

		void showFiltersToolbar();

		void showFramesToolbar();

		void showMainToolbar();

		void showMultiStickersToolbar();

		void showNotesToolbar();

		void showRotationToolbar();

		void showStickersToolbar();
	}

	public interface OnBackPressed{
		public boolean onPressedToHide();
	}
	public interface OnSavedGL{
		public void onSavedGL();
	}

	/**
	 * Starts SavingTask and waits for its background work through get(). Interruption and
	 * execution errors are only logged. onPostExecute, which dismisses the dialog and may finish
	 * the activity, runs afterwards on the main thread.
	 */
	@Override
	public void savePicture(boolean closeAfterSaving) {
		AsyncTask<Boolean, Void, Void> savingTask = new SavingTask();
		savingTask.execute(closeAfterSaving);
		try {
			savingTask.get();
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Steps run in this order: onPreExecute clears the GL dialogs and shows a modal progress
	 * dialog, doInBackground writes the files, and onPostExecute closes the dialog, notifies
	 * m_onSavedGL and may finish the activity.
	 */
	private class SavingTask extends AsyncTask <Boolean, Void, Void> {
		/**
		 * Written in doInBackground and read in onPostExecute; AsyncTask makes the background
		 * write visible to the later main-thread read.
		 */
		private boolean m_closeAfterSaving;
		ProgressDialog procDlg;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			m_GLView.dismissDialogs();
			procDlg = ProgressDialog.show(PhotoEditorActivity.this, "", "Saving image...", true, false);
		}

		@Override
		protected void onPostExecute(Void result) {
	        procDlg.dismiss();
	        m_onSavedGL.onSavedGL();
	        if (m_closeAfterSaving)
	        	PhotoEditorActivity.this.finish();
		}

		@Override
		protected Void doInBackground(Boolean... params) {
			m_closeAfterSaving = params[0];
			Log.d("DEBUG", "saving:" + TitleFragment.saveok);
			Bitmap resImg = m_GLView.getResultImage();
			// A file is written only when the GL view returns an image and TitleFragment.saveok is
			// nonzero; otherwise the result is RESULT_CANCELED.
			if (resImg != null&& TitleFragment.saveok != 0) {
				try {
					// Falls back to reading the intent again when m_destDir is null.
					if (m_destDir == null)
						m_destDir = getIntent().getExtras().getString(KEY_SAVE_PATH);

					File f = new File(m_destDir);
					if (!f.exists())
						f.mkdirs();

					//write file

					StringBuilder sb = new StringBuilder (m_destDir);
					// The file name is <destDir>/<hash>_f.jpg. setActivityResult and getResultFilePath
					// report the same path.
					sb.append("/").append(m_hash).append("_f.jpg");
					FileOutputStream out = new FileOutputStream(sb.toString());
					// JPEG quality is 75. The bitmap is recycled right after, so it cannot be used
					// again.
					resImg.compress(Bitmap.CompressFormat.JPEG, 75, out);
					out.close();
					resImg.recycle();
					File resFile = new File (sb.toString());

					// write history
					if (m_GLView.editorActionQueue.getOperationsCount() > 0 || m_GLView.frameID != -1) {
						String res = m_GLView.actionQueueToJSON (m_uid, m_hash, m_token, m_time).toString();
						File historyFile = new File (m_destDir, m_hash + ".json");
						// Any earlier history file is deleted, so the new JSON replaces it rather
						// than being appended.
						if (historyFile.exists())
							historyFile.delete();
						BufferedWriter buf = new BufferedWriter(new FileWriter(historyFile));
						buf.write(res);
						buf.flush();
						buf.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
					// On an I/O error the result becomes RESULT_CANCELED, but onPostExecute still
					// runs and may still finish the activity.
					PhotoEditorActivity.this.setResult(RESULT_CANCELED);
				}
			} else {
				PhotoEditorActivity.this.setResult(RESULT_CANCELED);
			}
			return null;
		}

	}

	/**
	 * A non-cancelable dialog fragment with no title that shows the progress_bar layout in the
	 * DialogNoBorderNew style.
	 */
	@SuppressLint("ValidFragment")
	static class ProgressDialogFragment extends DialogFragment {
		public static ProgressDialogFragment newInstance() {
			ProgressDialogFragment f = new ProgressDialogFragment();
			f.setCancelable(false);
			return f;
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setStyle(DialogFragment.STYLE_NO_TITLE, R.style.DialogNoBorderNew);
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			return (RelativeLayout) inflater.inflate(R.layout.progress_bar, container, false);
		}
	}

	/**
	 * When the configuration says the keyboard is shown, it waits 500 ms off the main thread and
	 * then rebuilds the notes title, keeping the done button's visibility. It has no effect on
	 * other toolbars.
	 */
	private class GLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
		@Override
		public void onGlobalLayout() {
			if (getResources().getConfiguration().keyboardHidden == Configuration.KEYBOARDHIDDEN_NO) {
				AsyncTask<Void, Void, Void> at = new AsyncTask<Void, Void, Void>() {
					@Override
					protected void onPostExecute(Void result) {
						// rebuild the notes title keeping the done button state
						if (m_currentToolbar == IMainToolbarFactory.TOOLBAR_NOTES) {
							try {
								Fragment toolbarTitle = getSupportFragmentManager()
										.findFragmentById(R.id.phedt_title_container);
								if (toolbarTitle instanceof ToolbarTitleFragment) {
									int doneVisibility = ((ToolbarTitleFragment) toolbarTitle).doneBtn.getVisibility();
									Fragment rebuiltTitle = ToolbarTitleFragment.newInstance(m_currentToolbar,
											doneVisibility == View.VISIBLE);
									FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
									transaction.replace(R.id.phedt_title_container, rebuiltTitle);
									transaction.commit();
								}
							} catch (IllegalStateException e) {
							}
						}
					}

					@Override
					protected Void doInBackground(Void... params) {
						try {
							// The delay runs in doInBackground, so the main thread is not blocked
							// before onPostExecute rebuilds the title.
							Thread.sleep(500);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						return null;
					}
				};
				at.execute();
			}
		}
	}

	/**
	 * Builds the RESULT_OK intent. caption must not be null. The image path is built the same way
	 * as in SavingTask: for destDir "/sdcard/out" and hash "ab" it is "/sdcard/out/ab_f.jpg", and
	 * a null destDir becomes the text "null".
	 */
	public void setActivityResult(CharSequence caption){

		Log.d("DEBUG", caption.toString());
		m_caption=caption.toString();
		Log.d("DEBUG", "x");

		Intent in = new Intent ();
		in.putExtra(SHAR_MODE, TitleFragment.s_sharingMode);
		in.putExtra(RESULT_PATH_IMAGE_FULL, (new StringBuilder(String.valueOf(m_destDir)).append("/").append(m_hash).append("_f.jpg")).toString());
		in.putExtra(RESULT_HASH, m_hash);
		in.putExtra(RESULT_SOURCE, m_sourcePicture);
		in.putExtra(RESULT_TIME, this.m_time);
		in.putExtra(RESULT_FBSHARE, false);
		in.putExtra(RESULT_TAG, m_selectedFriends);
		in.putExtra(RESULT_SAVE_TO_DEVICE, false);
		in.putExtra(RESULT_CAPTION, m_caption);		
		setResult(RESULT_OK, in);
	}
	

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent evt) {

		// Returns true, so the platform's Back handling never runs. On a non-main toolbar it goes
		// back to main. On main, the first press arms and shows a toast; a second press within
		// 3000 ms finishes. For example, presses at 0 and 2000 ms finish, while presses at 0 and
		// 5000 ms only disarm and another two presses are needed.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if(TitleFragment.isExtendedEnabled == true){
			backPressed();
			TitleFragment.isExtendedEnabled = false;
			}
			if (m_currentToolbar != IMainToolbarFactory.TOOLBAR_MAIN)
				toolbarsManager.showMainToolbar();
			else if (!isPreBack) {
				isPreBack = true;
				period = System.currentTimeMillis();
				Toast.makeText(this, "Press back again to exit without saving.", Toast.LENGTH_LONG).show();
			} else
			{
				if (System.currentTimeMillis() - period < 3000)
					finish();
				else
					period = 0;
				isPreBack = false;
			}
			return true;
		}

		return super.onKeyDown(keyCode, evt);
	}

	public void backPressed(){
		Log.d("DEBUG","back a");
		// When the listener returns false, meaning it hid nothing, backpr is set and the result
		// becomes RESULT_CANCELED; the activity is not closed here.
		if (!this.m_onBackPressed.onPressedToHide()){
			Log.d("DEBUG","back b");
			backpr = 1;
			setResult(RESULT_CANCELED);
		}
	}

	/**
	 * Pops one back stack entry. For the notes toolbar it also installs a fresh TitleFragment
	 * right away. It then forces m_currentToolbar to main and shows the ad when ads are enabled.
	 */
	public void backToMain(){
		if(m_currentToolbar == IMainToolbarFactory.TOOLBAR_NOTES ){
			getSupportFragmentManager().popBackStack();
			Fragment toolbarTitle = new TitleFragment();
			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			transaction.replace(R.id.phedt_title_container , toolbarTitle);
			transaction.commit();
		}else{
			getSupportFragmentManager().popBackStack();
		}

		m_currentToolbar = IMainToolbarFactory.TOOLBAR_MAIN;
		toolbarsManager.showAdFragment();
	}

	/**
	 * Armed by the first Back press on the main toolbar and cleared by the second, whether or not
	 * the second came in time.
	 */
	boolean isPreBack;

	public static final String RES_CLASS_NAME = "resclassname";
	public static final int MAIN_TITLE = 2000;
	public static final int TOOLBAR_TITLE = 2001;
	/**
	 * One popup field shared by the frame and tilt hints and by onConfigurationChanged, so only
	 * the latest hint can be dismissed through it.
	 */
	private PopupWindow m_frameHintWnd;
	/**
	 * Shown once per install, since the "frame_hint" key is written before showing. The popup
	 * takes phedt_mail_lo's current size at the bottom of the screen, and any touch on it
	 * dismisses it and clears the field.
	 */
	public void showPhotoeditorFrameHint() {
		SharedPreferences sp = getSharedPreferences(Const.DEFAULT_PREF_NAME, MODE_PRIVATE);
		if (!sp.contains("frame_hint")) {
			sp.edit().putBoolean("frame_hint", true).commit();
			LayoutInflater inflater = getLayoutInflater();
			RelativeLayout hintLayout = (RelativeLayout) inflater.inflate(R.layout.photoeditor_hint, null);
		     m_frameHintWnd = new PopupWindow(hintLayout);
		     m_frameHintWnd.setBackgroundDrawable(new BitmapDrawable());
		     m_frameHintWnd.setTouchInterceptor(new View.OnTouchListener() {
		        public boolean onTouch(View v, MotionEvent event) {
		        	if (m_frameHintWnd != null) {
		        		m_frameHintWnd.dismiss();
		        		m_frameHintWnd = null;
		        	}
		            return true;
		        }
		     });
			 View v = findViewById(R.id.phedt_mail_lo);
			 m_frameHintWnd.setWidth(v.getWidth());
			 m_frameHintWnd.setHeight(v.getHeight());
	         m_frameHintWnd.showAtLocation(v, Gravity.BOTTOM, 0, 0);
		}
	}

	/**
	 * Same flow as the frame hint but keyed by "tilt_hint"; it inflates the same layout and
	 * replaces the shared field.
	 */
	public void showPhotoeditorTiltHint() {
		SharedPreferences sp = getSharedPreferences(Const.DEFAULT_PREF_NAME, MODE_PRIVATE);
		if (!sp.contains("tilt_hint")) {
			sp.edit().putBoolean("tilt_hint", true).commit();
			LayoutInflater inflater = getLayoutInflater();
			RelativeLayout hintLayout = (RelativeLayout) inflater.inflate(R.layout.photoeditor_hint, null);
		     m_frameHintWnd = new PopupWindow(hintLayout);
		     m_frameHintWnd.setBackgroundDrawable(new BitmapDrawable());
		     m_frameHintWnd.setTouchInterceptor(new View.OnTouchListener() {
		        public boolean onTouch(View v, MotionEvent event) {
		        	if (m_frameHintWnd != null) {
		        		m_frameHintWnd.dismiss();
		        		m_frameHintWnd = null;
		        	}
		            return true;
		        }
		     });
			 View v = findViewById(R.id.phedt_mail_lo);
			 m_frameHintWnd.setWidth(v.getWidth());
			 m_frameHintWnd.setHeight(v.getHeight());
	         m_frameHintWnd.showAtLocation(v, Gravity.BOTTOM, 0, 0);
		}
	}


	/**
	 * Delegates to hideFrameHint because both hints share the same popup field.
	 */
	public void hideTiltHint() {
		hideFrameHint();
	}

	/**
	 * Dismisses without clearing the field, unlike the popup's own touch handler.
	 */
	public void hideFrameHint() {
		if (m_frameHintWnd != null)
			m_frameHintWnd.dismiss();
	}

	/**
	 * Decodes fileName for editing. It reads the EXIF orientation as an angle, picks a sample size
	 * from the decoded bounds, decodes, rotates, then scales so that neither side is over maxSize
	 * and both sides are even. For example, 2400x1800 with no EXIF rotation gets sample 2, giving
	 * 1200x900; factor is 1, so it returns 1200x900.
	 */
	public static Bitmap loadBitmap(Context context, String fileName,int maxSize) {
		float angle = 0.0f;

		try {
			ExifInterface exif = new ExifInterface(fileName);
			// Only the 90, 180 and 270 rotations are recognised. Mirrored orientations fall to the
			// default case and the angle stays 0, as it does when the EXIF read throws.
			switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_NORMAL)) {

			case ExifInterface.ORIENTATION_ROTATE_90:
				angle = 90.0f;
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				angle = 180.0f;
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				angle = 270.0f;
				break;
			default:
				angle = 0.0f;
				break;
			}

		} catch (IOException e) {
			e.printStackTrace();
		}

		BitmapFactory.Options bounds = new BitmapFactory.Options();
		// This first decode reads only the dimensions into bounds, without allocating pixels.
		bounds.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(fileName, bounds);

		// sample size: both sides below 1200 and at most 3200000 pixels
		int scale = 1;
		// The loop stops at the first scale that passes the checks. A 4000x3000 file fails at 1
		// and 2 (4000/3 = 1333 >= 1200) and stops at 3 (4000/4 = 1000, 3000/4 = 750, 1333*1000 <=
		// 3200000). A small picture keeps scale 1.
		for (scale = 1; bounds.outWidth / (scale + 1) >= 1200
				|| bounds.outHeight / (scale + 1) >= 1200
				|| (bounds.outWidth / scale) * (bounds.outHeight / scale) > 3200000; ++scale);

		BitmapFactory.Options options = new BitmapFactory.Options();
		// The decoder rounds a sample size that is not a power of two down to one; for example, 3
		// decodes like 2.
		options.inSampleSize = scale;

		Log.d("DEBUG", "SCALE input: " + "w" + bounds.outWidth + "h" + bounds.outHeight + "scale" + scale);

		Bitmap bm = BitmapFactory.decodeFile(fileName, options);

		WindowManager wm = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay();

		float imageWScale = (float) bm.getWidth() / (float) maxSize;
		float imageHScale = (float) bm.getHeight() / (float) maxSize;
		float factor = Math.max(imageWScale, imageHScale);

		// Clamped so that pictures already within maxSize are never enlarged.
		if (factor < 1)
			factor = 1;


		Matrix matrix = new Matrix();
		if (angle != 0)
			matrix.postRotate(angle);

		// Bitmap.createBitmap can return bm itself when there is nothing to rotate, which is why
		// bm is recycled below only when a different bitmap came back.
		Bitmap rotatedBmp = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(),
				matrix, false);

		//free the unrotated source
		if (rotatedBmp != bm )
			bm.recycle();

		int newx =  (int) (rotatedBmp.getWidth() / factor);
		// Odd sizes are rounded up to even. For example, 1201 / 1.0 gives 1201, which becomes
		// 1202.
		if (newx % 2 != 0) newx++;
		int newy = (int) (rotatedBmp.getHeight() / factor);
		if (newy % 2 != 0) newy++;
		// createScaledBitmap can return its input when the size is unchanged, so rotatedBmp is
		// recycled only when the result is a different bitmap.
		Bitmap scaledBmp = Bitmap.createScaledBitmap(
				rotatedBmp,
				newx,
				newy,
				false);

		//protect bmp from recycling
		if (scaledBmp != rotatedBmp) {
			rotatedBmp.recycle();
		}

		return scaledBmp;	
		
	}
	


	/**
	 * The path of the saved JPEG.
	 */
	protected String getResultFilePath() {
		// Builds the same <destDir>/<hash>_f.jpg path that SavingTask writes and setActivityResult
		// reports.
		return (new StringBuilder(String.valueOf(m_destDir)).append("/").append(m_hash).append("_f.jpg")).toString();
	}

	/**
	 * Once a session opens without an exception, it requests the current user. If that user has a
	 * non-blank token, it stores the token, expiry, id and name in preferences and starts
	 * TokenGetterAsync, whose result arrives in onGetSnoxterToken.
	 */
	Session.StatusCallback callback = new Session.StatusCallback() {
		@Override
		public void call(Session session, SessionState state,
				Exception exception) {
			onSessionStateChange(session, state, exception);
			if(exception !=null)
				exception.printStackTrace();
			Log.d("DEBUG", "a call");
			if (session.isOpened()&&exception==null) {

				Log.d("DEBUG", "a call opened");
				// make request to the /me API
				Request.executeMeRequestAsync(session,
						new Request.GraphUserCallback() {

					@SuppressWarnings("deprecation")
					@Override
					public void onCompleted(GraphUser user,
							Response response) {
						Log.d("DEBUG", "a call completed");
						if (user != null) {
							Log.d("DEBUG", "a user not null");
							SharedPreferences sp = getSharedPreferences(
									Const.DEFAULT_PREF_NAME, MODE_PRIVATE);
							m_fbToken = session.getAccessToken();
							// A null or blank token only logs a message; nothing is stored and no
							// token request is started.
							if (m_fbToken == null) {
								Log.d("DEBUG", "a user not fb token null");
								Log.d("DEBUG", "facebook connect failed 1");

							} else if (m_fbToken.trim().isEmpty()
									|| m_fbToken.trim().equals("")) {
								Log.d("DEBUG", "a user empty");
								Log.d("DEBUG", "facebook connect failed 2");
							} else {

								// The expiry is saved as Date.toString text; fbSessionInit later
								// parses it back with a "MMMM d, yyyy" pattern.
								m_fbExpires = session
										.getExpirationDate().toString();

								SharedPreferences.Editor e = sp.edit();
								e.putString("fb_token", m_fbToken);
								e.putString("fb_exp", m_fbExpires);
								e.putString("fb_id", user.getId());
								e.putString("fb_uid", user.getName());
								e.commit();

								new TokenGetterAsync(
										PhotoEditorActivity.this,
										PhotoEditorActivity.this,
										m_fbToken, null).execute();
							}
						}
					}
				});
			}
		}
	};

	/**
	 * Calls fbSessionInit first so that an active session exists, then chooses how to open it with
	 * callback as the listener.
	 */
	public void loginMethod() {

		fbSessionInit();
		Session session = Session.getActiveSession();

		if (session != null) {
			Log.d("DEBUG", "1");

			// When the session holds neither photo permission, a session that is neither opened
			// nor closed is opened for read with both; any other state reopens interactively. When
			// either permission is present, the stored m_FBToken is used if set.
			if (!session.getPermissions().contains("friends_photos") && !session.getPermissions().contains("user_photos")) {

				if (!session.isOpened() && !session.isClosed()) {
					Log.d("DEBUG", "2");
					Session.OpenRequest open = new Session.OpenRequest(this).setCallback(callback);
					List<String> permission = new ArrayList<String>();
					permission.add("user_photos");
					permission.add("friends_photos");
					open.setPermissions(permission);
					session.openForRead(open);

				} else {
					Log.d("DEBUG", "3");
					Session.openActiveSession(this, true, callback);
				}

			} else {
				if (m_FBToken != null) {
					Log.d("DEBUG", "4");
					Session.openActiveSessionWithAccessToken(this,
							m_FBToken, callback);
				} else {
					Log.d("DEBUG", "5");
					Session.openActiveSession(this, true, callback);
				}
			}
		}
	}

	/**
	 * Creates and activates a session when none exists, and opens it at once if it loaded a cached
	 * token. It then reads the stored token and expiry and reports the install with the app_id
	 * string. An expiry that fails to parse is logged and leaves the date null.
	 */
	private void fbSessionInit() {

		Session session = Session.getActiveSession();
		if (session == null) {
			if (session == null) {
				session = new Session(this);
			}
			Session.setActiveSession(session);
			if (session.getState().equals(
					SessionState.CREATED_TOKEN_LOADED)) {
				session.openForRead(new Session.OpenRequest(
						this).setCallback(callback));
			}

		}
		SharedPreferences pref = getSharedPreferences(Const.DEFAULT_PREF_NAME,
				MODE_PRIVATE);
		m_fbToken = pref.getString("fb_token", null);
		m_fbExpires = pref.getString("fb_exp", null);
		Date date = null;
		if (m_fbExpires != null) {
			try {
				date = new SimpleDateFormat("MMMM d, yyyy", Locale.ENGLISH)
						.parse(m_fbExpires);
			} catch (ParseException e) {

				e.printStackTrace();
			}

			if (m_fbToken != null)
				AccessToken.createFromExistingAccessToken(m_fbToken,
						date, null,
						AccessTokenSource.FACEBOOK_APPLICATION_NATIVE,
						null);
		}


		Settings.publishInstallAsync(getApplicationContext(),
				getResources().getString(R.string.app_id));

	}

	/**
	 * Logs the state group. It then stores PERM_PUB_ACT_REC as true only when the session holds
	 * every permission in PERMISSIONS; a null session or null permission list stores false.
	 */
	private void onSessionStateChange(Session session, SessionState state,
			Exception exception) {
		if ((state == SessionState.CLOSED || state == SessionState.CLOSED_LOGIN_FAILED)) {
			Log.d("DEBUG", "session state closed");
		} else if ((state == SessionState.CREATED || state == SessionState.CREATED_TOKEN_LOADED)) {
			Log.d("DEBUG", "session state created");
		} else {
			Log.d("DEBUG", "session state some");
		}
		if (session != null && session.getPermissions() != null)
			getSharedPreferences(Const.DEFAULT_PREF_NAME, MODE_PRIVATE)
					.edit()
					.putBoolean(
							PhotoEditorActivity.PERM_PUB_ACT_REC,
							isSubsetOf(PERMISSIONS,
									session.getPermissions())).commit();
			else
				getSharedPreferences(Const.DEFAULT_PREF_NAME, MODE_PRIVATE)
			            .edit()
			            .putBoolean(PhotoEditorActivity.PERM_PUB_ACT_REC, false).commit();
    	Log.d("DEBUG", "PREF 1" +String.valueOf(getSharedPreferences(Const.DEFAULT_PREF_NAME, MODE_PRIVATE).getBoolean(PERM_PUB_ACT_REC, false)));
	}

	/**
	 * With a non-empty token, it records the SKIP1 to SKIP4 flags, stores the friends list, resets
	 * "pref_rec_accept" to false when the token differs from the stored one (a missing token
	 * counts as ""), and asks the title fragment to request again. A null or empty token logs out
	 * and clears the stored state.
	 */
	@Override
	public void onGetSnoxterToken(String token,String supermode,String friends) {
		Log.d("DEBUG", "onGetSnoxterToken2 " + supermode);
		if(token != null && !token.isEmpty()) {
			if(supermode != null && !supermode.equals("") && supermode.contains("SKIP")){
				if(supermode.equals("SKIP1")){
					SharedPreferences prefs = getSharedPreferences(
							Const.DEFAULT_PREF_NAME, MODE_PRIVATE);
					prefs.edit().putBoolean("skip1", true).commit();
				}
				if(supermode.equals("SKIP2")){
					SharedPreferences prefs = getSharedPreferences(
							Const.DEFAULT_PREF_NAME, MODE_PRIVATE);
					prefs.edit().putBoolean("skip2", true).commit();
				}
				if(supermode.equals("SKIP3")){
					SharedPreferences prefs = getSharedPreferences(
							Const.DEFAULT_PREF_NAME, MODE_PRIVATE);
					prefs.edit().putBoolean("skip3", true).commit();
				}
				if(supermode.equals("SKIP4")){
					SharedPreferences prefs = getSharedPreferences(
							Const.DEFAULT_PREF_NAME, MODE_PRIVATE);
					prefs.edit().putBoolean("skip4", true).commit();
				}
			}
			SharedPreferences prefs = getSharedPreferences(Const.DEFAULT_PREF_NAME, MODE_PRIVATE);
			// Only a non-empty friends string replaces the stored one; a null or empty string
			// leaves the previous list in place.
			if(friends != null && !friends.isEmpty() && friends.split("\\,").length >= 1) {
				Log.d("DEBUG", friends);
				prefs.edit().putString("friends", friends).commit();
			}
				if(!prefs.getString("token", "").equals(token))
					getSharedPreferences(Const.DEFAULT_PREF_NAME,
							MODE_PRIVATE).edit().putBoolean("pref_rec_accept", false).commit();
				prefs.edit().putString("token", token).commit();
					if(toolbarsManager!=null
							&& toolbarsManager.getCurrentTitle()!=null)
							((TitleFragment)toolbarsManager.getCurrentTitle()).request();

		} else {
			// Requires an active session here, since Session.getActiveSession() is dereferenced
			// directly.
			Session.getActiveSession().close();
			Session.getActiveSession().closeAndClearTokenInformation();
			Session.setActiveSession(null);
			getSharedPreferences("com.facebook.SharedPreferencesTokenCachingStrategy.DEFAULT_KEY",
					MODE_PRIVATE).edit()
				 .clear().commit();
			getSharedPreferences("com.facebook.sdk.attributionTracking",
					MODE_PRIVATE).edit()
				 .clear().commit();

			getSharedPreferences(Const.DEFAULT_PREF_NAME,
					MODE_PRIVATE).edit().clear().commit();
			getSharedPreferences("com.google.android.gcm"
					,MODE_PRIVATE).edit().clear().commit();
			// Also clears this activity's own private preferences, after the shared files above.
			getPreferences(MODE_PRIVATE).edit().clear().commit();
			Toast.makeText(this, "Failed to login with Facebook. Please try again.", Toast.LENGTH_SHORT).show();
		}

	}

    /**
     * Intent extra keys that the caller sets when it launches the editor; onCreate and SavingTask
     * read them.
     */
    public static final String KEY_SOURCE = "key_source";
    public static final String KEY_SAVE_PATH = "key_save_path";
    public static final String KEY_UID = "key_uid";
    public static final String KEY_HASH = "key_hash";
    public static final String KEY_TOKEN = "key_token";
    public static final String KEY_TIME = "key_time";
    public static final String KEY_IS_UPLOADER = "key_is_uploader";

    /**
     * Extra keys of the result intent built in setActivityResult.
     */
    public static final String RESULT_PATH_IMAGE_FULL = "result_path_image_full";
    public static final String RESULT_CAPTION = "result_caption";
    public static final String RESULT_HASH = "result_hash";
    public static final String RESULT_SOURCE = "result_source";
    public static final String RESULT_FBSHARE = "fb_share";
    public static final String RESULT_SAVE_TO_DEVICE = "save_to_device_flag";

    public static final String RESULT_TIME = "result_time";
    public static final String RESULT_TAG = "key_selected";

	/**
	 * Set in onCreate: all of these except collagesCollection end up pointing at the GL view or
	 * its collections.
	 */
	public IImageProcessor imageProcessor;
	public ICropPicture cropPicture;
	public IPicturesFramesCollection framesCollection;
	public IPicturesFiltersCollection filtersCollection;
	public ICollageDescrCollection collagesCollection;
	public IPictureEnhancesCollections enhancesCollection;
	public IUndoRedoOperations operHistory;
}
