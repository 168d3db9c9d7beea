/*
 * Shows a swipeable list of photos described by a JSON array, and lets the user like, unlike,
 * share, edit and save the current photo by tapping or by voice. onStart binds MainService.
 * onServiceConnected takes its ContentManager and calls startAsync, which runs AdapterDataLoader
 * to fetch the array or read the cached s_jsonFile, install VotePagerAdapter, rebuild m_votemap
 * from each object's "voted" field and pick a start page. Selecting a page sets m_currPos and
 * fills the header through setEnv; PagerPhotoDownloadTask downloads images on m_priorExecutor and
 * hands them to m_taskResultHandler, which shows them and writes them to a hash-named cache file.
 * Votes go to ServerWorker as an mvote.php URL and are written back into m_array and s_jsonFile,
 * while a SpeechRecognizer, when "pref_rec_accept" is set, turns heard words into a like click or
 * a move to the next page.
 */
package com.caltefen.kernel.content;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.MediaStore;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.util.Pair;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.caltefen.kernel.ContentManager;
import com.caltefen.kernel.DataLoader;
import com.caltefen.kernel.FacebookCancelAuthRequest;
import com.caltefen.kernel.MainContext;
import com.caltefen.kernel.MainService;
import com.caltefen.kernel.R;
import com.caltefen.kernel.SoftReferences;
import com.caltefen.kernel.VotingAction;
import com.caltefen.kernel.WhenHintIsShowing;
import com.caltefen.kernel.service.ServerWorker;
import com.caltefen.photoeditor.PhotoEditorActivity;
import com.caltefen.sharlibs.Const;
import com.caltefen.sharlibs.DirectLinkCreator2;
import com.caltefen.sharlibs.MediaScannerNotifier;
import com.caltefen.sharlibs.UIInteractionHandler;
import com.caltefen.sharlibs.Utils;
import com.caltefen.sharlibs.kernel.PriorityCallable;
import com.caltefen.sharlibs.kernel.PriorityExecutor;
import com.caltefen.sharlibs.views.AwwImageView;
import com.caltefen.sharlibs.views.HackyViewPager;
import com.facebook.Session;
import com.facebook.SessionState;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * The hosting activity must implement PhotoTap (enforced in onAttach). The fragment is its own
 * click listener for the three buttons and its own ServiceConnection for MainService.
 */
public class VoteFragment extends Fragment implements View.OnClickListener,
		ServiceConnection, WhenHintIsShowing, VotingAction {

	private static final String TAG = "DEBUG";

	/**
	 * MESSAGE_FULL_IMAGE carries a full pager image and MESSAGE_OWNER_AVATAR an owner avatar.
	 */
	private static final int MESSAGE_FULL_IMAGE = 110;
	private static final int MESSAGE_OWNER_AVATAR = 111;

	/**
	 * Keys read from each photo object in m_array. The value under FULL is the full-size image
	 * URL, and its hash names the cached image file.
	 */
	private static final String OWNER_NAME = "owner_name";
	private static final String OWNER_PIC = "owner_pic";
	private static final String FULL = "full";
	private static final String CAPTION = "caption";

	/**
	 * Preference flag recording whether the publish permissions were granted. While it is false, a
	 * like click goes through permissionRequest instead of straight to handleClick.
	 */
	private static final String PERM_PUB_ACT_REC = "pub_act_rec";
	/**
	 * Subdirectory of the external files dir used as the image cache when external storage is
	 * mounted; otherwise the private "data" dir is used.
	 */
	private static final String TEMP = ".temp";

	/**
	 * Facebook permissions requested before liking; isSubsetOf checks that the session holds every
	 * one of them.
	 */
	private static final List<String> PERMISSIONS = Arrays
			.asList("publish_stream");
	/**
	 * Request code for the permission request; the result arrives through onActivityResult, which
	 * forwards it to the active Session.
	 */
	public static final int REAUTH_ACTIVITY_CODE = 1240;

	/**
	 * The numeric values are sent as the "vote" URL parameter and stored in each object's "voted"
	 * field. updateVotesMap maps only 0, 1 and 2 back to entries.
	 */
	protected enum VoteType {
		NONE(0), LIKE(1), SKIP(2), UNLIKE1(3), UNLIKE2(4), UNLIKE5(5);

		private final int m_value;

		private VoteType(int value) {
			m_value = value;
		}

		public int getValue() {
			return m_value;
		}
	}

	/**
	 * True only while a publish-permission request is outstanding; onClick ignores further like
	 * clicks until the session callback clears it.
	 */
	private boolean pendingRequest = false;

	private MainService.LocalBinder m_boundService = null;
	/**
	 * Guards doBindService and doUnbindService so each bind is matched by exactly one unbind
	 * across onStart and onStop.
	 */
	private boolean mIsBound = false;

	private ContentManager m_manager;

	private HackyViewPager m_pager;
	private TextView m_caption;
	private RelativeLayout m_rl;
	private ImageView m_fbUserAvatar;
	private TextView m_fbUserName;
	
	private TextView m_likesTextView;
	private TextView m_when;
	
	private Button m_share;
	private Button m_likeBtn;
	private Button m_edit;

	/**
	 * The photo list shared by the adapter, header, votes, save and edit. The VotePagerAdapter
	 * constructor assigns it, and onDestroy sets it back to null.
	 */
	private JSONArray m_array;
	private AdapterDataLoader m_dataLoader;
	/**
	 * Set true in onPreExecute and reset to false when the loader finishes, is cancelled or sees
	 * cancellation in doInBackground.
	 */
	private boolean isAdapterRun;

	/**
	 * Maps a page index to its vote. updateVotesMap rebuilds it from the JSON, and like and unlike
	 * update single entries.
	 */
	private HashMap<Integer, VoteType> m_votemap;

	/**
	 * Index of the selected page, set by onPageSelected. createURLStr, setJSONdata, save and edit
	 * all act on this index.
	 */
	private int m_currPos;

	private PhotoTap m_photoTap;

	private TextView m_emptyView;
	/**
	 * Page to show after loading; -1 means none was given, and the loader then picks the first
	 * unvoted page.
	 */
	private int m_pagerScrollPos = -1;
	
	/**
	 * Whether the overlay controls are shown; each photo tap flips it.
	 */
	boolean isVisible = true;
	boolean isLeftOf = false;

	/**
	 * Set in onDestroy and checked by the result handler, the download task and the speech
	 * restarts, so late work is dropped.
	 */
	boolean isDestroyed = false;
	
	/**
	 * Runs image downloads off the main thread; onDestroy shuts it down.
	 */
	private PriorityExecutor m_priorExecutor;
	
	ServerWorker m_serverWorker;
	
	/**
	 * True between onStop and the next onStart; while it is set, the speech callbacks do not
	 * restart listening.
	 */
	private boolean isStopped = false;

	public interface PhotoTap {
		public void photoTap(boolean isVisible);
	}

	/**
	 * Fails fast with a ClassCastException naming the activity if the host does not implement
	 * PhotoTap.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			m_photoTap = (PhotoTap) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implemenet PhotoTap");
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Read back in onCreate as m_pagerScrollPos, so a recreated fragment returns to the same
		// page instead of the first unvoted one.
		outState.putInt("curChoice", m_currPos);
	}
	
	private AudioManager mAudioManager;
	private Intent mSpeechRecognizerIntent;
	/**
	 * Volatile flag for whether mNoSpeechCountDown is running. It is set when the recognizer
	 * becomes ready, and cleared when speech begins, an error arrives or the timer fires.
	 */
	private volatile boolean mNoSpeechCountDownOn;
	private SpeechRecognizer m_speech;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Log.d(TAG, "VoteFragment created");
		m_votemap = new HashMap<Integer, VoteType>();

		Bundle b = getArguments();

		// On a fresh start the page comes from the "pos" argument, or -1 if it is absent. After
		// recreation it comes from the saved "curChoice", which defaults to 0.
		if (savedInstanceState == null) {
			m_pagerScrollPos = b.containsKey("pos") ? getArguments().getInt(
					"pos") : -1;

		} else {
			m_pagerScrollPos = savedInstanceState.getInt("curChoice", 0);
		}
		// Clearing the arguments consumes "pos", so it is read only once.
		getArguments().clear();

		// Every PagerPhotoDownloadTask reports priority 0 and compares equal, so the priority
		// queue imposes no ordering among the downloads.
		m_priorExecutor = new PriorityExecutor(new PriorityBlockingQueue<Runnable>());
		
		isDestroyed = false;
		
		m_serverWorker = ServerWorker.getInstance();
		
		// speech recognition
		
	    Log.d(TAG, "IS_REC_2 : "+getActivity().getSharedPreferences(Const.DEFAULT_PREF_NAME, Context.MODE_PRIVATE).getBoolean("pref_rec_accept", false));
		
		boolean available = SpeechRecognizer.isRecognitionAvailable(MainContext.getAppContext());
		Log.d(TAG, "available = "+available);
		
		// One recognizer per fragment, built on the application context. Listening starts only
		// from setFBAvatar when "pref_rec_accept" is set, and from the listener's restarts.
		m_speech = SpeechRecognizer.createSpeechRecognizer(MainContext.getAppContext());
		m_speech.setRecognitionListener(new SpeechListener());
		
		// Free-form recognition with up to 20 candidate phrases in US English. onResults scans all
		// of them for command words.
		mSpeechRecognizerIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		  mSpeechRecognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
		         RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
		  mSpeechRecognizerIntent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 20);
		  mSpeechRecognizerIntent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE,
		         MainContext.getAppContext().getPackageName());
		  
		  mSpeechRecognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE,
			         "en_US");
		  mSpeechRecognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE,
			         "en_US");
		  
		  // Used to mute the system stream while listening is started and to unmute it once the
		  // recognizer is ready or the fragment stops.
		  mAudioManager = (AudioManager) MainContext.getAppContext().getSystemService(Context.AUDIO_SERVICE);
	}
	
	

	/**
	 * Looks up the views, wires the like, share and edit buttons to onClick, and wires the pager
	 * to m_pageListener. No data is loaded here.
	 */
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		RelativeLayout rootView = (RelativeLayout) inflater.inflate(
				R.layout.vote_lay, container, false);

		m_emptyView = (TextView) rootView.findViewById(R.id.vote_empty_tv);
		m_likesTextView = (TextView) rootView.findViewById(R.id.vote_likes_count);
		m_when = (TextView) rootView.findViewById(R.id.vote_when);

		m_edit = (Button) rootView.findViewById(R.id.vote_btn_3_edit);
		m_edit.setOnClickListener(this);
		
		m_likeBtn = (Button) rootView.findViewById(R.id.vote_btn_1_like);
		m_likeBtn.setOnClickListener(this);
		
		m_share = (Button) rootView.findViewById(R.id.vote_btn_2_share);
		m_share.setOnClickListener(this);
		

		m_fbUserAvatar = (ImageView) rootView.findViewById(R.id.vote_fb_info_iv);
		m_fbUserName = (TextView) rootView.findViewById(R.id.vote_fb_info_tv1);
		m_caption = (TextView) rootView.findViewById(R.id.vote_fb_info_tv2);

		m_pager = (HackyViewPager) rootView.findViewById(R.id.vote_pager);
		m_pager.setOnPageChangeListener(m_pageListener);

		m_rl = (RelativeLayout) rootView.findViewById(R.id.vote_fb_info);

		return rootView;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Forwarding to the active session lets a permission request made with
		// REAUTH_ACTIVITY_CODE complete, which fires the callback added in permissionRequest.
		Session.getActiveSession().onActivityResult(getActivity(), requestCode,
				resultCode, data);
	}

	@Override
	public void onStart() {
		super.onStart();

		Log.d(TAG, "onStart");

		isStopped = false;
		
		// Data loading is not started here; it begins in onServiceConnected once the
		// ContentManager is available.
		doBindService();
	}

	@Override
	public void onStop() {
		
		Log.d(TAG, "onStop");
		
		isStopped = true;
		
		doUnbindService();
		
		if (m_speech != null) {
			m_speech.stopListening();
			m_speech.cancel();
			// a recognizer stopped before it was ready has not unmuted the system stream
			mAudioManager.setStreamMute(AudioManager.STREAM_SYSTEM, false);
		}
		
		super.onStop();
	}

	@Override
	public void onDetach() {
		super.onDetach();
		Log.d(TAG, "onDetatch");
	}

	@Override
	public void onResume() {
		super.onResume();

		// m_manager is set only by onServiceConnected, so the first load always comes from there;
		// onResume reloads only on later returns.
		if (m_manager != null) {
			Log.d(TAG, "onResume1");
			startAsync();
		}

	}

	/**
	 * Loads when no array is present or the "extra" preference exists. For example, on the first
	 * connection m_array and m_dataLoader are both null, so a loader starts; on a later resume
	 * with an array and no "extra", nothing happens.
	 */
	private void startAsync() {
		if ((m_array == null)
				|| (getActivity().getSharedPreferences(
						Const.DEFAULT_PREF_NAME, Context.MODE_PRIVATE)
						.contains("extra"))) {

			if (m_dataLoader != null) {
				// An AsyncTask instance executes only once, so a finished loader is replaced by a
				// new one. If one is still running, "extra" is removed instead; the running loader
				// already captured it as isExtra.
				if (m_dataLoader.getStatus() != AsyncTask.Status.RUNNING) {
					Log.d(TAG, "onResume2");
					Log.d(TAG, "onResume3");
					m_dataLoader = new AdapterDataLoader(getActivity() != null ? getActivity() :
						MainContext.getAppContext(), m_pager,
							ContentManager.s_type, ContentManager.s_order);
					m_dataLoader.execute();
				} else {
					getActivity()
							.getSharedPreferences(Const.DEFAULT_PREF_NAME,
									Context.MODE_PRIVATE).edit()
							.remove("extra").commit();
					Log.d(TAG, "extraRemoved");
				}
			} else {
				m_dataLoader = new AdapterDataLoader(getActivity() != null ? getActivity() :
					MainContext.getAppContext(), m_pager,
						ContentManager.s_type, ContentManager.s_order);
				m_dataLoader.execute();
			}
		}
	}

	
	
	@Override
	public void onDestroy() {
		Log.d(TAG, "onDestroy");
		
		// Set first so pending handler messages and queued download tasks see it and drop their
		// results.
		isDestroyed = true;
		
		if (m_dataLoader != null) {
			// Cancelling with interruption triggers onCancelled, which also cancels the
			// ContentManager request.
			m_dataLoader.cancel(true);
		}
		
		if (m_speech != null) {
			m_speech.stopListening();
			m_speech.cancel();
		
		}
		
	    // The executor is shut down now, from a thread that waits 100 ms and then forces shutdown.
	    new Thread() {
	        @Override
	        public void run() {
	            m_priorExecutor.shutdown();
	            try {
	                if (!m_priorExecutor.awaitTermination(100, TimeUnit.MILLISECONDS)) {
	                	Log.d(TAG, "SHTDWN1");
	                    m_priorExecutor.shutdownNow();
	                }
	                Log.d(TAG, "SHTDWN2");
	            } catch (InterruptedException e) {
	                e.printStackTrace();
	                Log.d(TAG, "SHTDWN3");
	            }
	        }
	    }.start();
		
		// Detaches the pages and the adapter, then drops the array and the SoftReferences bitmap
		// cache, so nothing holds the photos after destruction.
		if (m_pager != null) {
			m_pager.removeAllViews();
			m_pager.setAdapter(null);
		}
		
		m_array = null;
		SoftReferences.clear();
		
		super.onDestroy();
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		Log.d(TAG, "onConnected");
		// The cast works only for MainService's in-process LocalBinder. The ContentManager taken
		// from it stays set even after a disconnect.
		m_boundService = (MainService.LocalBinder) service;
		m_manager = m_boundService.getContentManager();
		// First load trigger. A loader is created only after m_manager is set, and m_manager is
		// never reset, so onCancelled can rely on it.
		startAsync();
	}


	@Override
	public void onServiceDisconnected(ComponentName name) {
		Log.d(TAG, "onDisconnected");
		m_boundService = null;
	}

	void doBindService() {
		if (!mIsBound) {
			getActivity().bindService(
					new Intent(getActivity(), MainService.class), this,
					Context.BIND_AUTO_CREATE);
			mIsBound = true;
		}
	}

	void doUnbindService() {
		if (mIsBound) {
			getActivity().unbindService(this);
			mIsBound = false;
		}
	}

	/**
	 * Background loader producing the JSONArray. With "extra" set it fetches FRIENDS/TREND fresh;
	 * with no cache file it fetches the given type and order; otherwise it reads s_jsonFile.
	 * Without a manager, only the cache file can be used.
	 */
	public class AdapterDataLoader extends DataLoader {

		private static final String PROGRESS_DIALOG = "progress_dialog";
		FriendsProgressDialog m_progressDialog;

		HackyViewPager m_vp;
		ContentManager.Type m_type;
		ContentManager.Order m_order;
		private Context context;
		LayoutInflater	inflater;
		private int screenWidth;
		private int screenHeight;

		/**
		 * Screen size comes from the activity's display and stays 0 when there is no activity.
		 * isExtra is a snapshot of the "extra" preference taken at construction.
		 */
		public AdapterDataLoader(Context c, HackyViewPager vp, ContentManager.Type type, ContentManager.Order order) {
			
			m_vp = vp;
			m_type = type;
			m_order = order;
			context = c;
			inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			
			if (getActivity() != null) {
				Display d = getActivity().getWindowManager().getDefaultDisplay();
				screenWidth = d.getWidth();
				screenHeight = d.getHeight();
			}
			isExtra = getActivity()
					.getSharedPreferences(Const.DEFAULT_PREF_NAME,
							Context.MODE_PRIVATE).contains("extra");
		}
		
		private boolean isExtra;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			VoteFragment.this.isAdapterRun = true;
			
			if ((!isCancelled())) {
				
				// Deleting the cache file when "extra" is set forces a fresh fetch, and the
				// missing file then makes the progress dialog appear.
				if (isExtra) MainContext.s_jsonFile.delete();

				if (!MainContext.s_jsonFile.exists()) {
					showProgressDialog();
				}
				
				m_emptyView.setVisibility(View.INVISIBLE);
			}

		}
		
		int prevOrientation;

		@Override
		protected void onPostExecute(JSONArray result) {
			super.onPostExecute(result);
			
			if (!isCancelled()) {
				try {
					// A null or empty result shows the empty view. Otherwise the adapter is
					// installed, which assigns m_array, and the vote map is rebuilt before the
					// start page is chosen from it.
					if (result != null) {
						if (result.length() == 0) {
							setViewEmpty(true);
						} else {
							if (VoteFragment.this.getActivity() != null) {
								setViewEmpty(false);
								VoteFragment.this.m_pager.setAdapter(new VotePagerAdapter(
												getActivity(), result));
								
								VoteFragment.this.updateVotesMap();
								
								// A restored or passed position wins. Otherwise
								// getFirstNonVotedIdx picks the page; for "voted" values 1, 2, 0
								// with no saved position, that is index 2.
								VoteFragment.this.m_pagerScrollPos = 
										(VoteFragment.this.m_pagerScrollPos == -1) ?
												VoteFragment.this.getFirstNonVotedIdx() : VoteFragment.this.m_pagerScrollPos;
								
								VoteFragment.this.m_pager.setCurrentItem(VoteFragment.this.m_pagerScrollPos);
								// Called directly so setEnv fills the header for the chosen page
								// whether or not the pager reports the selection itself.
								VoteFragment.this.m_pageListener.onPageSelected(VoteFragment.this.m_pagerScrollPos);
								
								Log.d(TAG, "d "+VoteFragment.this.m_pagerScrollPos);
							} else {
								setViewEmpty(true);
							}
						}
					} else {
						setViewEmpty(true);
					}
				} catch (Exception e) {
					Log.d(TAG, "Something wrong in vote");
				}
			}
			
			VoteFragment.this.isAdapterRun = false;
			hideProgressDialog();
		}

		/**
		 * Shows the empty text and hides the header and the three buttons, or the reverse.
		 */
		private void setViewEmpty(boolean isVisible) {
			m_emptyView.setVisibility((isVisible)?View.VISIBLE:View.INVISIBLE);
			m_rl.setVisibility((!isVisible)?View.VISIBLE:View.INVISIBLE);
			m_likeBtn.setVisibility((!isVisible)?View.VISIBLE:View.INVISIBLE);
			m_edit.setVisibility((!isVisible)?View.VISIBLE:View.INVISIBLE);
			m_share.setVisibility((!isVisible)?View.VISIBLE:View.INVISIBLE);
		}

		@Override
		protected JSONArray doInBackground(Void... params) {
			
			// Returns null when cancelled or when there is neither a manager nor a cache file;
			// onPostExecute then shows the empty view.
			if (!isCancelled()) {
				
				Log.d(TAG, "start");
				
				if (m_manager != null) {
					// isExtra overrides m_type and m_order, so a load flagged "extra" always
					// requests FRIENDS in TREND order.
					if (isExtra) {
						return m_manager.getData(ContentManager.Type.FRIENDS, ContentManager.Order.TREND, screenWidth, screenHeight);
					} else if (!MainContext.s_jsonFile.exists()) {
						return m_manager.getData(m_type, m_order, screenWidth, screenHeight);
					} else {
						
						hideProgressDialog();
						return Utils.getJSONFromFile(MainContext.s_jsonFile); 
					}
				} else {
					if (MainContext.s_jsonFile.exists()) {
						
						hideProgressDialog();
						return Utils.getJSONFromFile(MainContext.s_jsonFile);
					}
				}
			} else {
				hideProgressDialog();
				VoteFragment.this.isAdapterRun = false;
			}
			
			return null;
		}

		@Override
		protected void onCancelled() {
			
			VoteFragment.this.isAdapterRun = false;
			
			hideProgressDialog();
			
			Log.d(TAG, "isCanceled Vote");
			
			// m_manager is non-null here because loaders are created only after onServiceConnected
			// has set it.
			VoteFragment.this.m_manager.cancelRequest();
			
			super.onCancelled();
		}

		/**
		 * Removes any earlier dialog fragment with the same tag and dismisses the previous
		 * instance before showing a new one, so only one progress dialog exists.
		 */
		private void showProgressDialog() {
			hideProgressDialog();
			FragmentTransaction ft = getFragmentManager().beginTransaction();
			Fragment prev = getFragmentManager().findFragmentByTag(
					PROGRESS_DIALOG);
			if (prev != null) {
				ft.remove(prev);
			}
			ft.addToBackStack(null);
			if (m_progressDialog != null)
				m_progressDialog.dismiss();
			m_progressDialog = FriendsProgressDialog.newInstance(0);
			m_progressDialog.show(ft, PROGRESS_DIALOG);
		}

		/**
		 * Dismisses only when visible; an IllegalStateException from dismiss is swallowed.
		 */
		private void hideProgressDialog() {
			if (m_progressDialog != null && m_progressDialog.isVisible()) {
				try {
					m_progressDialog.dismiss();
				} catch (IllegalStateException e) {
				}
			}
		}
	}

	/**
	 * One page per JSON object. The constructor publishes the array into m_array, and the cache
	 * directory is fixed when the adapter is built.
	 */
	private class VotePagerAdapter extends PagerAdapter {

		private Context context;
		private LayoutInflater inflater;
		private File parent;

		public VotePagerAdapter(Context context, JSONArray array) {
			this.context = context;
			m_array = array;
			inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			parent = Utils.externalStorageIsMounted() ? getActivity().getExternalFilesDir(TEMP)
					: getActivity().getDir("data", Context.MODE_PRIVATE);
		}

		@Override
		public int getCount() {
			return (m_array != null) ? m_array.length() : 0;
		}

		/**
		 * Path of the cached full image for the pager's current item, built from the hash of its
		 * FULL URL. The file's existence is not checked, and the method returns null if there is
		 * no array or the JSON read fails.
		 */
		public String getCureentItemFilePath() {
			if (m_array != null) {
				File file;
				try {
					file = new File(parent, Utils.takeHash(m_array
							.getJSONObject(m_pager.getCurrentItem())
							.getString(FULL)));
					return file.getAbsolutePath();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return null;
		}

		/**
		 * On a cache miss a spinner shows and a download task is queued. On a hit whose bitmap is
		 * still in SoftReferences, a MESSAGE_FULL_IMAGE is posted directly, and the handler
		 * rewrites the cache file from that bitmap too.
		 */
		@Override
		public View instantiateItem(ViewGroup container, int position) {

			RelativeLayout rl = (RelativeLayout) inflater.inflate(
					R.layout.pager_item, null);

			AwwImageView iv = (AwwImageView) rl
					.findViewById(R.id.awwImageView1);
			ProgressBar pb = (ProgressBar) rl
					.findViewById(R.id.pager_item_bar);

			iv.setOnPhotoTapListener(photoTap);

			String url;
			try {

				url = m_array.getJSONObject(position).getString(FULL);

				String hash = Utils.takeHash(url);
				File picFile = new File(parent, hash);
				if (!picFile.exists()) {
					pb.setVisibility(View.VISIBLE);
					m_priorExecutor.submit(new PagerPhotoDownloadTask(position, hash, url, picFile, true));
				} else {
					if (SoftReferences.get(hash) != null) {
						Message msg = new Message();
						msg.what = MESSAGE_FULL_IMAGE;
						msg.obj = new Pair<Bitmap, File>(SoftReferences.get(hash), picFile);
						msg.arg1 = position;
						Bundle b = new Bundle();
						b.putString("hash", hash);
						msg.setData(b);
						m_taskResultHandler.sendMessage(msg);
					}
				}
				// The hash tag is how m_taskResultHandler finds this page again with
				// findViewWithTag when the image arrives.
				rl.setTag(hash);
				
			} catch (JSONException e1) {
				e1.printStackTrace();
			}

			container.addView(rl, ViewGroup.LayoutParams.FILL_PARENT,
					ViewGroup.LayoutParams.FILL_PARENT);

			return rl;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

	}

	/**
	 * Sets key to val in the object at pos, then rewrites the whole array to s_jsonFile, so the
	 * vote survives a reload from the cache.
	 */
	void setJSONdata(int pos, String key, int val) {

		try {
			Log.d(TAG,
					"old json object "
							+ m_array.getJSONObject(pos).toString());
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		try {
			m_array.getJSONObject(pos).put(key, val);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		try {
			Log.d(TAG,
					"new json object " + m_array.getJSONObject(pos).toString());
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		Utils.setJSONToFile(m_array, MainContext.s_jsonFile);
	}

	/**
	 * The URL is built for m_currPos; if the object lacks "object_id" or "owner_id", the
	 * JSONException is logged and no vote is sent.
	 */
	protected void sendVote(VoteType voteType) {

		try {
			m_serverWorker.sendVote(createURLStr(voteType));
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

	}

	/**
	 * Cancelling sends UNLIKE2 and moves to the next page, leaving the vote map and the JSON
	 * unchanged, so the photo stays liked.
	 */
	private void showUnlikingDialog() {

		AlertDialog.Builder builer = new AlertDialog.Builder(getActivity());
		builer.setCancelable(false);
		builer.setMessage("Unlike it?");
		builer.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

				// Confirming sends UNLIKE1 and marks the position SKIP in the map and in the cached
				// JSON, so a reload does not show it liked again.
				m_likeBtn.setSelected(false);
				m_likeBtn.setTextColor(getResources().getColor(android.R.color.white));

				sendVote(VoteType.UNLIKE1);
				m_votemap.put(m_currPos, VoteType.SKIP);
				setJSONdata(m_currPos, "voted", VoteType.SKIP.getValue());

			}

		});
		builer.setNegativeButton("Cancel",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

						sendVote(VoteType.UNLIKE2);
						m_pager.setCurrentItem(m_currPos + 1);

					}
				});

		AlertDialog alert = builer.create();
		alert.show();
	}

	/**
	 * Builds the vote URL from the site base in preferences plus "/mvote.php?". For a LIKE on an
	 * object with object_id 17 and owner_id 42, the query is token=…&object=17&vote=1&owner=42.
	 * The token pair is omitted without an activity.
	 */
	private String createURLStr(VoteType type) throws JSONException {

		List<NameValuePair> param = new ArrayList<NameValuePair>();

		if (getActivity() != null)
			param.add(new BasicNameValuePair("token", getActivity()
					.getSharedPreferences(Const.DEFAULT_PREF_NAME,
							Context.MODE_PRIVATE).getString("token", "")));
		param.add(new BasicNameValuePair("object", m_array.getJSONObject(
				m_currPos).getString("object_id")));
		param.add(new BasicNameValuePair("vote", String.valueOf(type
				.getValue())));
		param.add(new BasicNameValuePair("owner", m_array.getJSONObject(
				m_currPos).getString("owner_id")));

		return getActivity().getSharedPreferences(Const.DEFAULT_PREF_NAME,
				Context.MODE_PRIVATE).getString(Const.DEFAULT_SITENAME_KEY, "")
				+ "/mvote.php?" + URLEncodedUtils.format(param, null);
	}

	// toggles the overlay controls when the photo is tapped
	PhotoViewAttacher.OnPhotoTapListener photoTap = new PhotoViewAttacher.OnPhotoTapListener() {

		// Flips isVisible, applies it to the header, the three buttons and the likes count, then
		// reports the new state to the host.
		@Override
		public void onPhotoTap(View view, float x, float y) {

			Log.d(TAG, String.valueOf(VoteFragment.this.isVisible));

			VoteFragment.this.isVisible = !VoteFragment.this.isVisible;

			int visibility = VoteFragment.this.isVisible ? View.VISIBLE : View.INVISIBLE;

			getView().findViewById(R.id.vote_fb_info).setVisibility(visibility);
			m_likeBtn.setVisibility(visibility);
			m_edit.setVisibility(visibility);
			m_share.setVisibility(visibility);
			m_likesTextView.setVisibility(visibility);

			m_photoTap.photoTap(VoteFragment.this.isVisible);
		}
	};

	ViewPager.OnPageChangeListener m_pageListener = new ViewPager.OnPageChangeListener() {

		@Override
		public void onPageScrollStateChanged(int arg0) {
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		@Override
		public void onPageSelected(int curPos) {

			// A previous item whose stored vote the map does not keep has no entry.
			if (curPos > 0 && m_votemap.get(curPos - 1) != null) {
				switch (m_votemap.get(curPos - 1)) {
				case NONE:
					Log.d(TAG, "e 2 " + String.valueOf(curPos));
					break;
				case LIKE:
				case SKIP:
					Log.d(TAG, "e 3 " + String.valueOf(curPos));
					break;
				default:
				}
			}

			m_currPos = curPos;

			setEnv(m_currPos);
			// Warns on the last page of a multi-page list. With 5 items, position 4 shows the
			// toast; with 1 item, position 0 does not.
			if (curPos >= m_pager.getAdapter().getCount() - 1 && curPos > 0) {

				Toast toast = Toast.makeText(getActivity(),
						"No more photos to show", Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER, 0, -50);
				toast.show();
			}
		}
	};

	/**
	 * Returns true for an empty subset and false at the first string missing from the superset.
	 */
	private boolean isSubsetOf(Collection<String> subset,
			Collection<String> superset) {
		for (String string : subset) {
			if (!superset.contains(string)) {
				return false;
			}
		}
		return true;
	}

	@Override
	public void onClick(View v) {

		// Only the like button needs permissions; share and edit go straight to handleClick. While
		// a request is pending, like clicks are dropped.
		if (isNeedPermissionRequest() && (v.getId() == R.id.vote_btn_1_like)) {

			if (!pendingRequest)
				permissionRequest(v);

		} else {
			handleClick(v);
		}

	}

	/**
	 * True only when an activity is attached and the permission flag has not been recorded as
	 * granted.
	 */
	private boolean isNeedPermissionRequest() {

		Context context = getActivity();
		return context != null
				&& !context.getSharedPreferences(Const.DEFAULT_PREF_NAME,
						Context.MODE_PRIVATE).getBoolean(PERM_PUB_ACT_REC,
						false);

	}

	private void permissionRequest(final View v) {

		// Fallback when no Facebook session exists: the click proceeds only if this token store
		// holds an access token.
		String token = getActivity()
				.getSharedPreferences(
						"InstaSessionStore",
						Context.MODE_PRIVATE).getString(
						"Api_access_token", null);

		Session session = Session.getActiveSession();
		Session.NewPermissionsRequest newPermissionsRequest = new Session.NewPermissionsRequest(
				VoteFragment.this, PERMISSIONS);

		if (session != null) {

			// A session still OPENING gets no request, so the click is dropped.
			if (session.getState() != SessionState.OPENING) {

				// Set only while a request is out; the session callback below clears it.
				pendingRequest = true;
				newPermissionsRequest.setRequestCode(REAUTH_ACTIVITY_CODE);
				session.requestNewPublishPermissions(newPermissionsRequest);

				session.addCallback(new Session.StatusCallback() {

					@Override
					public void call(Session session, SessionState s,
							Exception exception) {

						// Missing permissions send an UNLIKE5 vote and show the cancel dialog;
						// otherwise the original click is replayed. The callback then removes
						// itself and stores the outcome so later clicks skip the request.
						if (!isSubsetOf(PERMISSIONS, session.getPermissions())) {
							sendVote(VoteType.UNLIKE5);
							new FacebookCancelAuthRequest().show(getFragmentManager(), "fb_cancel_auth");
						} else {
							handleClick(v);
						}

						session.removeCallback(this);

						pendingRequest = false;

						getActivity()
								.getSharedPreferences(
										Const.DEFAULT_PREF_NAME,
										Context.MODE_PRIVATE)
								.edit()
								.putBoolean(
										PERM_PUB_ACT_REC,
										isSubsetOf(PERMISSIONS,
												session.getPermissions()))
								.commit();

					}
				});
			}
		} else {
			if (token != null) {
				handleClick(v);
			}
		}
	}

	/**
	 * Reads the like state from the button's selected flag, which setEnv keeps in step with the
	 * vote map for the current page.
	 */
	private void handleClick(View v) {

		VoteType type = m_votemap.get(m_currPos);

		if (v.getId() == R.id.vote_btn_1_like) {

			// Tag "speech" marks a click made by the recognizer. On an already liked photo, such a
			// click only clears the tag, and a manual tap asks whether to unlike.
			if (!m_likeBtn.isSelected()) {

				m_likeBtn.setSelected(true);
				m_likeBtn.setTextColor(getResources().getColor(android.R.color.holo_orange_light));

				VoteType voteType = VoteType.LIKE;
				sendVote(voteType);
				m_votemap.put(m_currPos, voteType);
				// LIKE is written back to the JSON cache, as an unlike's SKIP is, so it survives a
				// reload through updateVotesMap.
				setJSONdata(m_currPos, "voted", voteType.getValue());

			} else if (!"speech".equals(m_likeBtn.getTag())) {
				m_likeBtn.setTag("");
				showUnlikingDialog();
			} else {
				m_likeBtn.setTag("");
			}
		} else if (v.getId() == R.id.vote_btn_2_share) {
			share();
		} else if (v.getId() == R.id.vote_btn_3_edit) {
			edit();
		}
	}

	/**
	 * Shows the header once the hint is dismissed and hides it while the hint is up.
	 */
	@Override
	public void onDismissHint(boolean isDissmissed) {
		getView().findViewById(R.id.vote_fb_info).setVisibility(
				isDissmissed ? View.VISIBLE : View.INVISIBLE);
	}

	/**
	 * Fills the header from the object at pos. A missing key throws at that setter and skips the
	 * ones after it; for example, a missing "caption" leaves the avatar, likes and date unchanged.
	 * The like button is always updated from the vote map.
	 */
	private void setEnv(int pos) {
		try {
			JSONObject json = m_array.getJSONObject(pos);
			m_fbUserName.setText(json.getString(OWNER_NAME));
			setCaption(json.getString(CAPTION));
			setFBAvatar(json.getString(OWNER_PIC));
			setLikesCount(json.getString("likes_count"));
			setWhen(json.getString("when"));

		} catch (JSONException e) {
			e.printStackTrace();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}

		m_likeBtn.setSelected(m_votemap.get(pos) == VoteType.LIKE);
		m_likeBtn.setTextColor(m_votemap.get(pos) == VoteType.LIKE ? getResources().getColor(android.R.color.holo_orange_light) : getResources().getColor(android.R.color.white));
	}

	/**
	 * A blank or whitespace-only caption collapses the view with GONE, so it takes no space.
	 */
	private void setCaption(String caption) {
		if (caption.trim().isEmpty()) {
			m_caption.setVisibility(View.GONE);
		} else {
			m_caption.setVisibility(View.VISIBLE);
			m_caption.setText(caption);
		}
	}
	
	private void setLikesCount(String likesCount) {
		// "1" becomes "1 like" and "3" becomes "3 likes"; only the exact string "1" is singular.
		m_likesTextView.setText(likesCount + (likesCount.equals("1") ? " like" : " likes"));
	}

	private void setWhen(String when) {
		m_when.setText(when + ", ");
	}

	/**
	 * Built with the no-argument constructor, it runs on the looper of the thread that constructs
	 * the fragment, where download threads post their results.
	 */
	Handler m_taskResultHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			
			if (VoteFragment.this.isDestroyed) return;
			
			Pair<Bitmap, File> p = (Pair<Bitmap, File>) msg.obj;

			int pos = msg.arg1;

			switch (msg.what) {
			case MESSAGE_FULL_IMAGE:
				
				// If the page was destroyed while downloading, its tag is gone and the method
				// returns before the bitmap is written to the cache file.
				View rl = m_pager.findViewWithTag(msg.getData().get("hash"));
				if (rl == null) {
					Log.d(TAG, "RLNULL");
					return;
				}
				AwwImageView iv;

				if (p.first != null) {
				
					iv = (AwwImageView) rl
							.findViewById(R.id.awwImageView1);
					iv.setImageBitmap(p.first);
				}
				ProgressBar pb = (ProgressBar) rl
						.findViewById(R.id.pager_item_bar);
				pb.setVisibility(View.INVISIBLE);
				
				getActivity().getSharedPreferences(Const.DEFAULT_PREF_NAME, Context.MODE_PRIVATE);
				
				break;
			case MESSAGE_OWNER_AVATAR:
				// Avatars arrive tagged with the position they were requested for; a late one for
				// a page the user has left is not shown.
				if (pos == m_currPos) {
					m_fbUserAvatar.setImageBitmap(p.first);
				}
				break;
			default:
			}
			try {
				
				// Every handled message ends by writing the bitmap as a JPEG at quality 70 to its
				// target file, which makes later visits cache hits. Any failure is only logged.
				p.first.compress(Bitmap.CompressFormat.JPEG, 70, new FileOutputStream(p.second));
				
			} catch (Exception e) {
				Log.d(TAG, "something wrong in handling msg 1");
			}
		}
	};

	// restarts listening when no speech has begun within the timeout
	private CountDownTimer mNoSpeechCountDown = new CountDownTimer(5000,
			5000) {

		@Override
		public void onTick(long millisUntilFinished) {
		}

		// A 5000 ms single-shot timer. If no speech began by then, it cancels and restarts
		// listening unless the fragment is stopped or destroyed.
		@Override
		public void onFinish() {
			
			if (VoteFragment.this.isDestroyed || VoteFragment.this.isStopped) return;
			
			mNoSpeechCountDownOn = false;
			m_speech.cancel();
			m_speech.startListening(mSpeechRecognizerIntent);
			
		}

	};

	/**
	 * Besides the avatar, this restarts speech listening on every header update when
	 * "pref_rec_accept" is set. The system stream stays muted until onReadyForSpeech or onStop
	 * unmutes it.
	 */
	private void setFBAvatar(String url) throws MalformedURLException {

		File parent = (Utils.externalStorageIsMounted()) ? getActivity()
				.getExternalFilesDir(TEMP) : getActivity().getDir("data",
				Context.MODE_PRIVATE);

		String hash = Utils.takeHash(url);

		File file = new File(parent, hash);

		// Without a cached file, the default profile icon shows and an avatar download is queued
		// for m_currPos; otherwise the file is decoded directly.
		if (!file.exists()) {
			m_fbUserAvatar.setImageBitmap(BitmapFactory.decodeResource(
					getActivity().getResources(),
					R.drawable.com_facebook_profile_default_icon));
			m_priorExecutor.submit(new PagerPhotoDownloadTask(m_currPos, hash, url,file, false));
		} else {
			m_fbUserAvatar.setImageBitmap(BitmapFactory.decodeFile(file
					.toString()));
		}
		
		if (getActivity().getSharedPreferences(Const.DEFAULT_PREF_NAME, Context.MODE_PRIVATE)
				.getBoolean("pref_rec_accept", false)) {
			m_speech.startListening(mSpeechRecognizerIntent);
			mAudioManager.setStreamMute(AudioManager.STREAM_SYSTEM, true);
			
		}
	}

	/**
	 * Download job for one image. It carries the target cache file, the page position and whether
	 * the image is a full photo or an avatar, which selects the message type.
	 */
	private class PagerPhotoDownloadTask extends PriorityCallable<String> {

		private int m_pos;
		private String m_url;
		private File m_file;
		private boolean m_isFullImage;

		public PagerPhotoDownloadTask(String hash) {
			super(hash);
			
		}

		public PagerPhotoDownloadTask(int position, String hash, String url, File file, boolean isFullImage) {
			this(hash);
			m_pos = position;
			m_url = url;
			m_file = file;
			m_isFullImage = isFullImage;
		}

		@Override
		public String call() throws Exception {
			
			// Returns null if the fragment is destroyed. A failed download is only logged and
			// posts nothing, so a full-image spinner stays visible.
			if (VoteFragment.this.isDestroyed) return null;
			
			Bitmap bmp = getBMP(m_url);
			if (bmp != null) {
				Message msg = new Message();
				msg.what = (m_isFullImage) ? MESSAGE_FULL_IMAGE : MESSAGE_OWNER_AVATAR;
				msg.obj = new Pair<Bitmap, File>(bmp, m_file);
				msg.arg1 = m_pos;
				Bundle b = new Bundle();
				b.putString("hash", m_hash);
				msg.setData(b);
				
				VoteFragment.this.m_taskResultHandler.sendMessage(msg);
				
			} else {
				Log.d(TAG, "bmp is null");
			}
			return m_hash;
		}

		/**
		 * All tasks report priority 0, ignore setPriority and compare equal.
		 */
		@Override
		public int getPriority() {
			return 0;
		}

		@Override
		public void setPriority(int priority) {

		}

		@Override
		public String getHashAsId() {
			return m_hash;
		}

		@Override
		public int compareTo(PriorityCallable<String> another) {
			return 0;
		}
		
		
		/**
		 * Uses a new DefaultHttpClient per call and buffers the whole response before decoding.
		 * Any exception, or a body BitmapFactory cannot decode, yields null.
		 */
		private Bitmap getBMP(String url) {

			Bitmap bmp = null;
			try {
				HttpGet httpRequest = new HttpGet(url);

				HttpClient httpclient = new DefaultHttpClient();
				HttpResponse response = httpclient
						.execute(httpRequest);

				HttpEntity entity = response.getEntity();
				BufferedHttpEntity bufHttpEntity = new BufferedHttpEntity(
						entity);
				bmp = BitmapFactory.decodeStream(bufHttpEntity.getContent());
				httpRequest.abort();

			} catch (Exception e) {
			}

			return bmp;
		}

	}

	/**
	 * Rebuilds the map from each object's "voted" string. For the values "0", "1", "2", "5" it
	 * yields {0:NONE, 1:LIKE, 2:SKIP}, and index 3 gets no entry. A JSONException stops the loop
	 * with only the earlier entries kept.
	 */
	private void updateVotesMap() {
		if (m_votemap != null && !m_votemap.isEmpty()) m_votemap.clear();		
		try {
			if (m_array != null) {
				for (int i = 0; i < m_array.length(); i++) {
	
					int v = Integer.parseInt(m_array.getJSONObject(i).getString("voted"));
	
					if (v == VoteType.NONE.getValue()) {
						m_votemap.put(i, VoteType.NONE);
					} else if (v == VoteType.LIKE.getValue()) {
						m_votemap.put(i, VoteType.LIKE);
					} else if (v == VoteType.SKIP.getValue()) {
						m_votemap.put(i, VoteType.SKIP);
					}
				}
			} else {
				Log.d(TAG, "m_array is null");
			}
		} catch (JSONException e) {
			Log.d(TAG, "err in updating votemap");

		}

	}
	
	/**
	 * Returns the first NONE entry met in HashMap iteration order, or 0 when every page has been
	 * voted or the map is empty.
	 */
	private int getFirstNonVotedIdx() {
		
		for (Map.Entry<Integer, VoteType> e : m_votemap.entrySet()) {
			if (e.getValue() == VoteType.NONE) return e.getKey();
		}
		
		return 0;
	}
	


	/**
	 * Runs only with external storage mounted. Copies the current photo's cached file to the
	 * public Pictures directory as yyyy_MM_dd_HH_mm_ss.jpg, registers it in MediaStore, notifies
	 * the media scanner and shows a toast.
	 */
	@Override
	public void save() {

		if (Utils.externalStorageIsMounted()) {

			File parent = Environment
					.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);

			if (!parent.exists())
				parent.mkdir();

			SimpleDateFormat formatter = new SimpleDateFormat(
					"yyyy_MM_dd_HH_mm_ss");
			Date now = new Date();
			String file = formatter.format(now) + ".jpg";

			File result = new File(parent, file);

			try {
				result.createNewFile();

				JSONObject json = m_array.getJSONObject(m_currPos);
				String hash = Utils.takeHash(json.getString(FULL));

				File cacheDir = (Utils.externalStorageIsMounted()) ? getActivity()
						.getExternalFilesDir(TEMP) : getActivity().getDir(
						"data", Context.MODE_PRIVATE);

				File picFile = new File(cacheDir, hash);
				InputStream in = new FileInputStream(picFile);
				OutputStream out = new FileOutputStream(result);

				byte[] buffer = new byte[1024];

				int read;
				while (true) {
					read = in.read(buffer);
					if (read == -1)
						break;
					out.write(buffer, 0, read);
				}

				in.close();
				out.flush();
				out.close();

				ContentValues v = new ContentValues();
				v.put(MediaStore.Images.Media.DATE_ADDED, System.currentTimeMillis());
				v.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
				v.put(MediaStore.Images.Media.DISPLAY_NAME, result.getName());
				v.put("_data", result.getAbsolutePath());

				getActivity()
						.getContentResolver()
						.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
								v);

				new MediaScannerNotifier(getActivity(),
						result.getAbsolutePath(), "image/jpeg");

				if (getActivity() != null)
					Toast.makeText(getActivity(), "Photo has been saved",
							Toast.LENGTH_LONG).show();

			} catch (FileNotFoundException e) {
				Log.e("tag", e.getMessage());
			} catch (Exception e) {
				Log.e("tag", e.getMessage());
			}

		}

	}

	@Override
	public void share() {
		// The share path comes from the adapter's current item, which may point to a file that has
		// not been downloaded yet.
		new Thread(new UIInteractionHandler(getActivity(),
				UIInteractionHandler.AWW_SHARE)).start();
		new DirectLinkCreator2(getActivity(), true, ((VotePagerAdapter) m_pager
				.getAdapter()).getCureentItemFilePath()).show();
	}

	/**
	 * Opens the photo editor only when external storage is mounted, the current photo is cached
	 * and the token has at least two dot-separated parts. For example, the token "a.b.c" gives
	 * key_uid "b".
	 */
	@Override
	public void edit() {

		boolean externalStorageIsMounted = Utils.externalStorageIsMounted();

		try {

			if (externalStorageIsMounted) {
				Intent intent = new Intent(getActivity(),
						PhotoEditorActivity.class);

				if (Utils.externalStorageIsMounted())
					intent.putExtra("key_save_path", getActivity()
							.getExternalFilesDir("photoeditor")
							.getAbsolutePath());
				else
					intent.putExtra("key_save_path", getActivity()
							.getDir("data", Context.MODE_PRIVATE)
							.getAbsolutePath());

				String token = getActivity().getSharedPreferences(
						Const.DEFAULT_PREF_NAME, Context.MODE_PRIVATE)
						.getString("token", "");
				String url = m_array.getJSONObject(m_currPos).getString(FULL);
				String hash = Utils.takeHash(url);

				File parent = (Utils.externalStorageIsMounted()) ? getActivity()
						.getExternalFilesDir(TEMP) : getActivity().getDir(
						"data", Context.MODE_PRIVATE);

				File picFile = new File(parent, hash);

				if (picFile != null) {
					// The hash passed as key_hash mixes in the current time, so each edit session
					// gets a distinct id rather than the cache file's hash.
					hash = Utils.takeHash(url + System.currentTimeMillis());
					if (picFile.exists()) {
						if (token.split("\\.").length > 1) {
							intent.putExtra("key_source",
									picFile.getAbsolutePath());
							intent.putExtra("key_hash", hash);
							intent.putExtra("key_uid",
									token.split("\\.")[1]);
							intent.putExtra("key_time",
									Long.toString(System.currentTimeMillis()
											/ 1000));
							intent.putExtra("key_token", token);
							intent.putExtra("resclassname",
									MainContext.resourcesClassName);
							
							// Started through the activity, so the result with PHOTOEDITOR_REQUEST
							// is delivered to the activity, not to this fragment's
							// onActivityResult.
							getActivity().startActivityForResult(intent, VoteActivity.PHOTOEDITOR_REQUEST);
							new Thread(new UIInteractionHandler(getActivity(),
									UIInteractionHandler.AWW_EDIT)).start();
						}
					}
				} else {
					Log.d(TAG, "pic null");
				}
			}

		} catch (Exception e) {
			Log.d(TAG, "testtestsetset");
		}
	}
	
	
	/**
	 * Drives the voice loop. Each restart mutes the system stream and each ready callback unmutes
	 * it, while the no-speech timer covers silence after the recognizer is ready.
	 */
	private class SpeechListener implements RecognitionListener {

		@Override
		public void onBeginningOfSpeech() {
			  // Speech started, so the no-speech timer must not restart the recognizer mid-phrase.
			  if (mNoSpeechCountDownOn)
			  {
			   mNoSpeechCountDownOn = false;
			   mNoSpeechCountDown.cancel();
			  }
			Log.d("Speech", "onBeginningOfSpeech");
		}

		@Override
		public void onBufferReceived(byte[] buffer) {
			Log.d("Speech", "onBufferReceived");
		}

		@Override
		public void onEndOfSpeech() {
			Log.d("Speech", "onEndOfSpeech");

		}

		@Override
		public void onError(int error) {

			// Any error ends the current session, so a running no-speech timer is cancelled before
			// the restart decision below.
			if (mNoSpeechCountDownOn)
			{
			   mNoSpeechCountDownOn = false;
			   mNoSpeechCountDown.cancel();
			}
			
			switch (error) {
			case SpeechRecognizer.ERROR_NETWORK_TIMEOUT:
				Log.d("Speech", "onError ERROR_NETWORK_TIMEOUT");
				break;
			case SpeechRecognizer.ERROR_NETWORK:
				Log.d("Speech", "onError ERROR_NETWORK");
				break;
			case SpeechRecognizer.ERROR_AUDIO:
				Log.d("Speech", "onError ERROR_AUDIO");
				break;
			case SpeechRecognizer.ERROR_SERVER:
				Log.d("Speech", "onError ERROR_SERVER");
				break;
			case SpeechRecognizer.ERROR_CLIENT:
				Log.d("Speech", "onError ERROR_CLIENT");
				break;
			case SpeechRecognizer.ERROR_SPEECH_TIMEOUT:
				Log.d("Speech", "onError ERROR_SPEECH_TIMEOUT");
				break;
			case SpeechRecognizer.ERROR_NO_MATCH:
				Log.d("Speech", "onError ERROR_NO_MATCH");
				break;
			case SpeechRecognizer.ERROR_RECOGNIZER_BUSY:
				Log.d("Speech", "onError ERROR_RECOGNIZER_BUSY");
				break;
			case SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS:
				Log.d("Speech", "onError ERROR_INSUFFICIENT_PERMISSIONS");
				break;
			}
			
			Log.d("Speech", "onError " + error);
			
			// Listening restarts after every error except a busy recognizer and insufficient
			// permissions, unless the fragment is stopped or destroyed.
			if (SpeechRecognizer.ERROR_RECOGNIZER_BUSY != error && SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS != error) {
				if (VoteFragment.this.isDestroyed || VoteFragment.this.isStopped) return;
				m_speech.startListening(mSpeechRecognizerIntent);
				mAudioManager.setStreamMute(AudioManager.STREAM_SYSTEM, true);
			}

		}

		@Override
		public void onEvent(int eventType, Bundle params) {
			Log.d("Speech", "onEvent");

		}

		@Override
		public void onPartialResults(Bundle partialResults) {
			Log.d("Speech", "onPartialResults");

		}

		@Override
		public void onReadyForSpeech(Bundle params) {

			// Below API 16, the no-speech timer is never armed; the system stream is unmuted on
			// every level.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				mNoSpeechCountDownOn = true;
				mNoSpeechCountDown.start();
				
		    }
			mAudioManager.setStreamMute(AudioManager.STREAM_SYSTEM, false);

			Log.d("Speech", "onReadyForSpeech");

		}

		/**
		 * Scans the candidate phrases in order and acts on the first one containing a like word or
		 * a skip word, with like words checked first within each phrase. For example, "Next one"
		 * lowercases to "next one" and moves forward.
		 */
		@Override
		public void onResults(Bundle results) {

			Log.d("Speech", "results");

			boolean isHandled = false;
			
			ArrayList<String> matches = results
					.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);

			Log.d(TAG, "Matches: " + String.valueOf(Arrays.asList(matches)));
			
			if (matches != null) {

				for (String match : matches) {
					
					String str = match.toLowerCase().trim();
					
					// words commonly misrecognized for "like" and "skip"
					if (str.contains("like") || str.contains("life")|| str.contains("wife")
							|| str.contains("live") || str.contains("line") || str.contains("light") || str.contains("lake")) {
						// The "speech" tag lets handleClick tell this click from a manual tap, and
						// performClick routes it through onClick, so the permission check still
						// applies.
						m_likeBtn.setTag("speech");
						m_likeBtn.performClick();
						isHandled = true;
						break;
					} else if (str.contains("skip") || str.contains("next") || str.contains("keep") || str.contains("sleep") ||
								str.contains("ski") || str.contains("ske") || str.contains("spe") || str.contains("ste")) {
						// the next photo; on the last one there is none, and listening goes on below
						isHandled = m_currPos + 1 < m_pager.getAdapter().getCount();
						m_pager.setCurrentItem(m_currPos + 1);
						break;
					}
				}
			}

			// A handled command does not restart listening here; an unhandled result restarts it
			// unless the fragment is stopped or destroyed.
			if ((!isHandled) && (!VoteFragment.this.isDestroyed && !VoteFragment.this.isStopped)) {
				m_speech.startListening(mSpeechRecognizerIntent);
				mAudioManager.setStreamMute(AudioManager.STREAM_SYSTEM, true);
			} else {
				getActivity();
			}

		}

		@Override
		public void onRmsChanged(float rmsdB) {

		}

	}
}
