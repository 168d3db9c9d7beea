/*
 * Shows the caption and the apply button above the active editing toolbar. The toolbar id and
 * whether the button starts visible come in through the arguments that newInstance builds.
 * Pressing the button checks the host activity's current toolbar id and commits that tool's
 * pending change: a rotation, a crop, a filter added to the chain, or a frame. It then starts a
 * UIInteractionHandler thread and returns the activity to the main screen. onSaveInstanceState
 * keeps the button's visibility so that onCreateView can restore it after the fragment is
 * recreated.
 */
package com.caltefen.photoeditor;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.caltefen.photoeditor.frames.IPicturesFrame;
import com.caltefen.photoeditor.frames.IPremiumPictureFrame;
import com.caltefen.sharlibs.UIInteractionHandler;

public class ToolbarTitleFragment extends Fragment {

	private PhotoEditorActivity 	m_parentActivity;
	private TextView				m_caption;
	private Fragment 				m_currentToolbar;
	
	/**
	 * Assigned in onCreateView and null before that, which is why onSaveInstanceState checks it.
	 */
	public  Button      			doneBtn;
	private static final String		TB_ID_KEY = "tbID";
	private static final String 	SHOW_BTN_KEY = "showbtn";
	private static final String		BUTTON_STATE = "btnstate";
	private static final String		SELLER_TAG = "SELLER_DLG_TAG";
	
	/**
	 * The fragment must be created through this method, because onCreateView and onResume read
	 * getArguments() without a null check.
	 */
	public static ToolbarTitleFragment newInstance(int toolBarId, boolean showAplyBtn)
	{
		ToolbarTitleFragment tbTitel = new ToolbarTitleFragment();
		
		Bundle args = new Bundle();
		args.putInt(TB_ID_KEY, toolBarId);
		args.putBoolean(SHOW_BTN_KEY, showAplyBtn);
		
		tbTitel.setArguments(args);
		
		return tbTitel;
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Throws ClassCastException for any other host type; the click listener and onResume reach
		// toolbarsManager and pictureRenderer through this field.
		m_parentActivity = (PhotoEditorActivity) activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.photoeditor_toolbar_title_fragment, container, false);
		m_caption = (TextView) v.findViewById(R.id.phedt_toolbar_title_txt);
		
		doneBtn = (Button) v.findViewById(R.id.phedt_apply_btn);
		// Saved state takes priority over the argument, so visibility changed at runtime survives
		// recreation; a saved bundle without the key gives INVISIBLE, and with no bundle and a
		// false argument the layout's own visibility stays.
		if (savedInstanceState != null)
			doneBtn.setVisibility(savedInstanceState.getInt(BUTTON_STATE, View.INVISIBLE));
		else if (getArguments().getBoolean(SHOW_BTN_KEY, false))
			doneBtn.setVisibility(View.VISIBLE);
		
		doneBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The dispatch uses the activity's current toolbar, not the TB_ID_KEY argument
				// this fragment was created with.
				switch (m_parentActivity.toolbarsManager.getCurrentToolbarID()) {
				// rotation:
				case IMainToolbarFactory.TOOLBAR_ROTATION:
					m_parentActivity.pictureRenderer.applyRotation();
					break;
					
				// crop:
				case IMainToolbarFactory.TOOLBAR_CROP:
					m_parentActivity.cropPicture.cropPicture();
					break;
					
				// filter and adjustment toolbars
				case IMainToolbarFactory.TOOLBAR_FILTERS:
				case IMainToolbarFactory.TOOLBAR_ENHANCES:
				case IMainToolbarFactory.TOOLBAR_NOTES:
				case IMainToolbarFactory.TOOLBAR_STICKERS:
				case IMainToolbarFactory.TOOLBAR_MULTI_STICKERS:
				case IMainToolbarFactory.TOOLBAR_COLLAGES:
					// With no pending filter nothing is added to the chain, but the code below
					// still runs and leaves the toolbar.
					if (m_parentActivity.pictureRenderer.isAppliedFilter())
						m_parentActivity.pictureRenderer.
							addAppliedFilterToChain();
					break;
					
				// frames
				case IMainToolbarFactory.TOOLBAR_FRAMES:
					IPicturesFrame frame = m_parentActivity.pictureRenderer.getCurrentFrame();
					if (null != frame)
						if (frame.isPremium() && !((IPremiumPictureFrame)frame).hasBeenBought()){
							// premium frame that was not bought yet
							DialogFragment sellerDialog = new FramesSellerDialog();
					        sellerDialog.show(m_parentActivity.getSupportFragmentManager(), SELLER_TAG);
					        return;
						}
						else
							m_parentActivity.pictureRenderer.applyCurrentFrame();
					break;
				} // end switch
				// Reached for every toolbar id, including ids with no case above, unless the
				// frames branch returned early.
				new Thread(new UIInteractionHandler(getActivity(),
						UIInteractionHandler.PHOTOED_APPLY)).start();
				m_parentActivity.backToMain();
		} // end onClick
	}); // end onClickListener
		return v;
	}

	@Override
	public void onResume() {
		super.onResume();
		
		m_currentToolbar = m_parentActivity.toolbarsManager.getCurrentToolbar();
		int tbID = getArguments().getInt(TB_ID_KEY);
		
		// Ids without a case here, such as TOOLBAR_NOTES to TOOLBAR_COLLAGES, leave the caption
		// unchanged.
		switch (tbID) {
			case IMainToolbarFactory.TOOLBAR_ROTATION:
				m_caption.setText(R.string.photoeditor_rotation_caption);
				break;
				
			case IMainToolbarFactory.TOOLBAR_CROP:
				m_caption.setText(R.string.photoeditor_crop_caption);
				break;
				
			case IMainToolbarFactory.TOOLBAR_FILTERS:
				m_caption.setText(R.string.photoeditor_filters_caption);
				break;
				
			case IMainToolbarFactory.TOOLBAR_FRAMES:
				m_caption.setText(R.string.photoeditor_frames_caption);
				break;
				
			case IMainToolbarFactory.TOOLBAR_ENHANCES:
				m_caption.setText(R.string.photoeditor_enhance_caption);
				break;
		}
	}
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// If the view was never created, no key is stored, and onCreateView then falls back to
		// INVISIBLE.
		if (null != doneBtn)
			outState.putInt(BUTTON_STATE, doneBtn.getVisibility());
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
}
