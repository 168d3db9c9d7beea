/*
 * Drives the editor's title bar: undo and redo over the activity's operation history, a done
 * button that first saves the picture and then becomes the save or save-and-share action, and an
 * extended panel for choosing whether to share with a caption. In onAttach it registers with the
 * parent activity for back presses and GL-save notifications; onSavedGL opens the panel and
 * onPressedToHide closes it. The sharing choice lives in the static s_sharingMode, which the
 * switcher or ShareDialog sets and the done tap reads. The friends-all mode first needs a Facebook
 * publish permission, cached in shared preferences once granted, before finish hands the caption
 * to the activity as its result and closes it.
 */
package com.caltefen.photoeditor;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.caltefen.sharlibs.Const;
import com.caltefen.sharlibs.DirectLinkCreator2;
import com.caltefen.sharlibs.ShareDialog;
import com.caltefen.sharlibs.UIInteractionHandler;
import com.facebook.Session;
import com.facebook.SessionState;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class TitleFragment extends Fragment implements View.OnClickListener,
		PhotoEditorActivity.OnBackPressed, ShareDialog.ShareDialogListener, PhotoEditorActivity.OnSavedGL {
	private Button m_doneBtn;
	private View m_view;
	public ImageView undoBtn;
	public ImageView redoBtn;
	private static final int SELECT_ACT_DLG = 0;
	private PhotoEditorActivity m_parentActivity;
	/**
	 * True means the next switcher tap turns sharing on; each tap flips it.
	 */
	private boolean isFBActive = true;
	private ImageButton m_fbSwitcher;
	private ImageButton m_shareBtn;
	private static final String DIALOG = "dialog";

	private TextView m_shareTv;
	private ImageButton m_androidShareBtn;
	private ShareDialog m_shareFragDiag;
	private static final String AWW_PICS = "AwwPics";
	private static final String SELECTED_IN_UPLOAD_IMAGE = "selected in uploadImage()";
	private static final String DONE = "DONE";

	private static final String SAVE_SHARE = "Save & Share";
	private static final String SAVE = "Save";

	private TextView m_tagTv;
	/**
	 * Indexed by s_sharingMode, so the order follows the SHARING_MODE constants 0, 1 and 2.
	 */
	private static final int[] m_sharingDrawables = { R.drawable.sharing_only_me,
		R.drawable.sharing_all_friends, R.drawable.ic_public };
	/**
	 * Static, so the choice outlives this instance; it is reset to not sharing whenever
	 * setExtendedView(true) reopens the panel.
	 */
	public static int s_sharingMode = 0;
	public static int saveok = 0;
	/**
	 * Set when a back press collapses the extended panel, so that onResume reopens it; cleared in
	 * onAttach and onSavedGL.
	 */
	public static boolean isExtendedEnabled = false;
	private EditText m_caption;
	private Dialog m_dialog;
	public RelativeLayout m_viewExtended;
	
	/**
	 * The single Facebook permission that request() checks for and asks for.
	 */
	private static final List<String> PERMISSIONS = Arrays.asList("publish_stream");
	private static final String GRANT_PERMISSIONS = "Grant permissions";
	private static final String REQUEST_TEXT = "Publishing permissions are required for posting your photos on Facebook.";
	static final int SHARING_MODE_SELECTED_NOT_SHARING = 0;
	static final int SHARING_MODE_SELECTED_FRIENDS_ALL = 1;
	static final int SHARING_MODE_SELECTED_FRIENDS_PLUS = 2;
	private static final String FRIENDS = "friends";
	private static final String CANCEL = "Cancel";
	
    private final static String FRIENDSPLUS="friendsplus";
    public static String  PERM_PUB_ACT_REC="pub_act_rec";

	/**
	 * Request code given to the permission request; its result comes back through
	 * onActivityResult.
	 */
	public final static  int REAUTH_ACTIVITY_CODE = 12401;
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		m_parentActivity = (PhotoEditorActivity) activity;
		m_parentActivity.setOnBackPressed(this);
		m_parentActivity.setOnSavedGL(this);
		isExtendedEnabled = false;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		m_view = inflater.inflate(R.layout.photoeditor_title_fragment,
				container, false);
		this.m_viewExtended = (RelativeLayout) this.m_view
				.findViewById(R.id.phedt_title_lo_ext_main);
		m_doneBtn = (Button) m_view.findViewById(R.id.phedt_done_btn);
		m_shareBtn = (ImageButton) m_view.findViewById(R.id.phedit_share);
		m_caption = (EditText) m_view.findViewById(R.id.phedit_photo_caption);
		m_fbSwitcher = (ImageButton) m_view.findViewById(R.id.phedit_fb_switcher);
		m_androidShareBtn = (ImageButton) m_view.findViewById(R.id.phedit_public);

		undoBtn = (ImageView) m_view.findViewById(R.id.phedit_undo_btn);
		redoBtn = (ImageView) m_view.findViewById(R.id.phedit_redo_btn);
		m_tagTv = (TextView) m_view.findViewById(R.id.textView2);
		m_shareTv = (TextView) m_view.findViewById(R.id.textView3);
		if (!m_parentActivity.isAdv()) {
			m_tagTv.setVisibility(View.INVISIBLE);
		}

		m_androidShareBtn.setOnClickListener(this);
		m_doneBtn.setOnClickListener(this);
		m_doneBtn
				.setBackgroundDrawable(getActivity().getResources().getDrawable(
						R.drawable.photoeditor_done_btn_corners));

		m_shareBtn.setVisibility(View.VISIBLE);
		m_shareBtn
				.setImageDrawable(getResources()
						.getDrawable(m_sharingDrawables[s_sharingMode]));
		m_shareBtn.setOnClickListener(new ShareClickListener());

		m_doneBtn.setText(DONE);

		undoBtn.setOnClickListener(this);
		redoBtn.setOnClickListener(this);
		m_fbSwitcher.setOnClickListener(this);
		m_fbSwitcher.setSelected(true);

		// Arguments from newInstance can only enable the buttons; a false value leaves whatever
		// state the layout gives them.
		Bundle args = getArguments();
		if (args != null) {
			if (args.getBoolean("undo", false))
				undoBtn.setEnabled(true);
			if (args.getBoolean("redo", false))
				redoBtn.setEnabled(true);
		}
		m_caption.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				// Clears the placeholder text on first touch and switches to the active colour;
				// returning false lets the EditText still handle the touch itself.
				if (m_caption.getText().toString().trim()
						.equals(getResources().getString(R.string.caption))) {
					m_caption.setTextColor(getResources().getColor(
							R.color.caption_active));
					m_caption.setText("");
				}
				return false;
			}
		});
		Log.d("DEBUG","saving enabled");
		saveok=1;
		this.m_caption.setVisibility(View.GONE);
		this.m_shareTv.setText("Save. Don't share ");
		return m_view;
	}

	@Override
	public boolean onPressedToHide() {
		Log.d("DEBUG","saving disabled");
		saveok=0;
		boolean res = false;
		// Returns true only when it collapsed a visible panel; the done button then goes back to
		// its pressed look and undo and redo reappear.
		if (this.m_viewExtended != null
				&& this.m_viewExtended.getVisibility() == View.VISIBLE) {
			this.m_doneBtn.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.photoed_pressed));

			this.m_doneBtn.setText(DONE);
			this.undoBtn.setVisibility(View.VISIBLE);
			this.redoBtn.setVisibility(View.VISIBLE);
			this.m_viewExtended.setVisibility(View.GONE);
			if (this.m_parentActivity != null)
				this.m_parentActivity.setPopupVisibility(true);
			// Marks the panel to be reopened on the next onResume.
			isExtendedEnabled = true;
			res = true;
		}
		return res;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Undo is offered when there is an earlier operation or when the renderer still has a
		// frame or filter in progress.
		if (!m_parentActivity.operHistory.isPrevOperation()
				&& !this.m_parentActivity.pictureRenderer.isFrameProessing()
				&& !this.m_parentActivity.pictureRenderer.isFilterProcessing()) {
			undoBtn.setEnabled(false);
		} else {
			undoBtn.setEnabled(true);
		}
		if (m_parentActivity.operHistory.isNexOperation()) {
			redoBtn.setEnabled(true);
		} else {
			redoBtn.setEnabled(false);
		}
		if (isExtendedEnabled)
			this.setExtendedView(true);
	}

	/**
	 * Opening the panel always resets sharing to off; closing it only hides it and keeps the
	 * current mode.
	 */
	public void setExtendedView(boolean value) {
		if (m_viewExtended != null) {
			m_viewExtended.setVisibility(value ? View.VISIBLE : View.GONE);
			if (value) {
				isFBActive = true;
				s_sharingMode = SHARING_MODE_SELECTED_NOT_SHARING;
				m_doneBtn.setText(SAVE);
				m_caption.setVisibility(View.GONE);
				if (m_parentActivity.isAdv()) {
					m_tagTv.setVisibility(View.INVISIBLE);
				}
				m_shareTv.setText("Save. Don't share ");
			}
		}
	}

	@Override
	public void onClick(View v) {
		if (v == undoBtn) {
			m_parentActivity.operHistory.undoOperation();
			if (!m_parentActivity.operHistory.isPrevOperation()) {
				v.setEnabled(false);
			}
			this.redoBtn.setEnabled(true);
		}
		if (v == redoBtn) {
			m_parentActivity.operHistory.redoOperation();
			if (!m_parentActivity.operHistory.isNexOperation()) {
				v.setEnabled(false);
			}
			this.undoBtn.setEnabled(true);
		}
		if (v==m_doneBtn){
			// The text becomes SAVE before either branch runs; the hidden-panel branch leaves it
			// that way until the panel opens.
			m_doneBtn.setText(SAVE);
			if (m_viewExtended.getVisibility()==View.VISIBLE){
				// Only the friends-all mode needs the publish permission; every other mode
				// finishes right away.
				if (s_sharingMode==SHARING_MODE_SELECTED_FRIENDS_ALL){
					SharedPreferences settings = getActivity().getSharedPreferences(Const.DEFAULT_PREF_NAME, Context.MODE_PRIVATE);
					boolean permPubActRec = settings.getBoolean(PERM_PUB_ACT_REC, false);
					// The cached flag skips the Facebook check once the permission has been seen;
					// without it, request() may log in, ask for the permission, or finish.
					if (!permPubActRec){
						request();
					}else if (permPubActRec){
						finish();
					}
				}else{
					finish();
				}
			}else{
				// With the panel hidden, done saves the picture first; the panel opens later, when
				// onSavedGL is called.
				m_parentActivity.pictureManager.savePicture(false);
				new Thread(new UIInteractionHandler(getActivity(), UIInteractionHandler.PHOTOED_DONE)).start();
			}
		}
		if (v==m_fbSwitcher){
			// Example: with isFBActive true, the panel is enabled, the mode becomes 1 and the icon
			// becomes sharing_all_friends; the flag then flips to false, so the next tap sets mode
			// 0 and sharing_only_me.
			setExtendedEnabled(isFBActive);
			if (isFBActive){
				s_sharingMode=SHARING_MODE_SELECTED_FRIENDS_ALL;
				m_doneBtn.setText(SAVE_SHARE);
				m_caption.setVisibility(View.VISIBLE);
				if (m_parentActivity.isAdv()){
					m_tagTv.setVisibility(View.VISIBLE);
				}

				m_shareTv.setText("Save & Share on ");
			}else{
				s_sharingMode=SHARING_MODE_SELECTED_NOT_SHARING;
				m_doneBtn.setText(SAVE);
				m_caption.setVisibility(View.GONE);
				if (m_parentActivity.isAdv()){
					m_tagTv.setVisibility(View.INVISIBLE);
				}
				m_shareTv.setText("Save. Don't share ");
			}
			// Replaces the icon that setExtendedEnabled just set, so the icon always follows the
			// mode.
			m_shareBtn
			.setImageDrawable(getResources()
					.getDrawable(m_sharingDrawables[s_sharingMode]));

			isFBActive = !isFBActive;
		}
		if (v==m_androidShareBtn){
			new DirectLinkCreator2(getActivity(), false, this.m_parentActivity.getResultFilePath()).show();
		}
	}

	@Override
	public void onSavedGL() {
		// Acts only while the panel is hidden, so repeated notifications do not reset it.
		if (m_viewExtended.getVisibility()==View.GONE){
			m_viewExtended.setVisibility(View.VISIBLE);
			m_doneBtn.setText(SAVE);
			m_parentActivity.setPopupVisibility(false);
			undoBtn.setVisibility(View.GONE);
	        redoBtn.setVisibility(View.GONE);
	        isExtendedEnabled = false;
		}
	}

	/**
	 * Only changes how enabled the sharing controls look and sets the switcher's selected state to
	 * the opposite; callers set the mode and texts afterwards, as the switcher branch does when it
	 * replaces SAVE_SHARE with SAVE.
	 */
	private void setExtendedEnabled(boolean enable) {
		m_caption.setEnabled(enable);
		m_shareBtn
				.setImageDrawable(getResources()
						.getDrawable(
								enable ? R.drawable.ic_public
										: R.drawable.sharing_only_me));
		m_viewExtended
				.setBackgroundColor(getResources().getColor(enable ? R.color.gray_background
						: R.color.gray_background_off));
		m_doneBtn.setText(SAVE_SHARE);
		// View.setAlpha exists only from Honeycomb onward, so older devices skip the dimming.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			m_shareBtn.setAlpha(!enable?0.3f:1f);
			m_caption.setAlpha(!enable?0.3f:1f);
		}
		this.m_fbSwitcher.setSelected(!enable);
	}

	@Override
	public void onShareDialogComplete(int sharingMode) {
		// Any non-zero mode from the dialog is adopted and enables sharing; isFBActive becomes
		// false, so the next switcher tap turns sharing off.
		if (sharingMode != SHARING_MODE_SELECTED_NOT_SHARING) {
			s_sharingMode = sharingMode;
			this.m_doneBtn
					.setText(SAVE_SHARE);
			this.m_fbSwitcher.setSelected(false);
			isFBActive = false;

			m_shareTv.setText("Save & Share on ");
			this.m_caption.setVisibility(View.VISIBLE);
			setExtendedEnabled(true);

			m_shareBtn.setImageDrawable(m_parentActivity.getResources()
					.getDrawable(m_sharingDrawables[s_sharingMode]));
		} else {
			this.m_fbSwitcher.setSelected(true);
			isFBActive = true;
			s_sharingMode=SHARING_MODE_SELECTED_NOT_SHARING;
			m_doneBtn.setText(SAVE);
			m_shareBtn.setImageDrawable(getResources().getDrawable(
					m_sharingDrawables[0]));

			m_shareTv.setText("Save. Don't share ");
			m_caption.setVisibility(View.GONE);
		}
	}

	public static TitleFragment newInstance(boolean undoActive, boolean redoActive) {
		TitleFragment f = new TitleFragment();
		Bundle args = new Bundle();
		args.putBoolean("undo", undoActive);
		args.putBoolean("redo", redoActive);
		f.setArguments(args);
		return f;
	}

	/**
	 * Returns true for an empty subset; used to test that every required permission has been
	 * granted.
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

	/**
	 * Both branches hand the caption text to the activity as its result and close it; they differ
	 * only in the interaction code passed to UIInteractionHandler.
	 */
	void finish() {
		if (s_sharingMode==SHARING_MODE_SELECTED_FRIENDS_ALL){
			new Thread(new UIInteractionHandler(getActivity(), UIInteractionHandler.PHOTOED_SAVEANDSHARE)).start();
			m_parentActivity.setActivityResult(m_caption.getText().toString());
			this.m_parentActivity.finish(); 
		}else{
			new Thread(new UIInteractionHandler(getActivity(), UIInteractionHandler.PHOTOED_SAVE)).start();
			m_parentActivity.setActivityResult(m_caption.getText().toString());
			this.m_parentActivity.finish(); 
		}
	}

	public void request(){
		Session session = Session.getActiveSession();
		// Only an opened session can be asked for permissions; with no session, or one that is not
		// open, the activity's login method runs and the done tap does not finish.
		if (session != null && (session.getState() == SessionState.OPENED || session
				.getState() == SessionState.OPENED_TOKEN_UPDATED)) {
			List<String> permissions = session.getPermissions();
			if (!isSubsetOf(PERMISSIONS, permissions)) {
				Session.NewPermissionsRequest newPermissionsRequest = new Session.NewPermissionsRequest(
						this, PERMISSIONS);
				newPermissionsRequest.setRequestCode(REAUTH_ACTIVITY_CODE);
				if (session.getState() != SessionState.OPENING  &&
						(session.getState() == SessionState.OPENED
		                        || session.getState() == SessionState.OPENED_TOKEN_UPDATED )) {
		                    session.requestNewPublishPermissions(newPermissionsRequest);
							// The callback caches the flag and finishes only when the permission
							// is present and the fragment still has its activity. It then removes
							// itself, so it acts at most once per request.
							session.addCallback(new Session.StatusCallback() {
								@Override
								public void call(Session session, SessionState state,
										Exception exception) {
									if (getActivity() != null && isSubsetOf(PERMISSIONS, session.getPermissions())) {
										SharedPreferences settings = getActivity().getSharedPreferences(Const.DEFAULT_PREF_NAME, Context.MODE_PRIVATE);
										SharedPreferences.Editor spe = settings.edit();
										spe.putBoolean(PERM_PUB_ACT_REC,true);
										spe.commit();
										finish();
									}
									session.removeCallback(this);
								}
							});
		                }
			} else {
				// The permission is already granted, so it is cached to let later done taps skip
				// this check, and then the activity finishes.
				SharedPreferences settings = getActivity().getSharedPreferences(Const.DEFAULT_PREF_NAME, Context.MODE_PRIVATE);
				SharedPreferences.Editor spe = settings.edit();
				spe.putBoolean(PERM_PUB_ACT_REC,true);
				spe.commit();
				finish();
			}
		} else {
		((PhotoEditorActivity)getActivity()).loginMethod();
		}	
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
	    // Forwards results to the active session so the permission request made in request()
	    // completes and its callback runs.
	    if (Session.getActiveSession() != null && getActivity() != null) {
	        Session.getActiveSession().onActivityResult(getActivity(), requestCode,
	            resultCode, data);
	    }
	}

	private class ShareClickListener implements View.OnClickListener {

		@Override
		public void onClick(View vw) {
			FragmentTransaction ft = getActivity().getSupportFragmentManager()
					.beginTransaction();
			Fragment prev = getActivity().getSupportFragmentManager()
					.findFragmentByTag(DIALOG);
			// Removes a dialog still shown under the same tag so only one share dialog exists; the
			// user's choice comes back through onShareDialogComplete.
			if (prev != null) {
				ft.remove(prev);
			}
			ft.addToBackStack(null);
			// Create and show the dialog.
			m_shareFragDiag = ShareDialog.newInstance(false, false, false, true,s_sharingMode);
			m_shareFragDiag.setShareDialogListener(TitleFragment.this);
			m_shareFragDiag.show(ft, DIALOG);

		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d("DEBUG", "title onDestroy");
	}

	@Override
	public void onStop() {
		super.onStop();
		// Collapses the panel without resetting the sharing mode or isExtendedEnabled.
		setExtendedView(false);
		Log.d("DEBUG", "title onStop");
	}
}
