/*
 * Lists every frame of the activity's frames collection as a button tagged with its frame object,
 * with a coin icon on top when the frame is premium. Tapping a button asks the renderer to show
 * that frame and highlights the button; tapping the highlighted button again hides the frame. The
 * renderer answers through a callback that shows the title's done button on success, or clears the
 * highlight and hides the done button on error. The id of the frame already shown arrives through
 * newInstance's arguments.
 */
package com.caltefen.photoeditor;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.caltefen.photoeditor.frames.IPicturesFrame;
import com.caltefen.photoeditor.frames.IPicturesFramesCollection;
import com.caltefen.photoeditor.frames.IPremiumPictureFrame;
import com.caltefen.photoeditor.renderer.IPictureRenderer;

/**
 * One button per frame of the activity's frames collection. A tap shows the frame over the
 * picture, a second tap on the same button removes it; the title's done button applies it.
 */
public class FramesToolbarFragment extends Fragment implements View.OnClickListener {
	private static final String KEY_CURRENT_FRAME = "cur_frame_id";
	private PhotoEditorActivity m_parentActivity;
	private IPictureRenderer m_picRenderer;
	private View m_curView;

	/**
	 * curFrameID is the id of the frame shown now, -1 for none; its button starts selected.
	 */
	public static Fragment newInstance(int curFrameID) {
		FramesToolbarFragment f = new FramesToolbarFragment();
		Bundle args = new Bundle();
		args.putInt(KEY_CURRENT_FRAME, curFrameID);
		f.setArguments(args);
		return f;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		m_parentActivity = (PhotoEditorActivity) activity;
		m_picRenderer = m_parentActivity.pictureRenderer;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.photoeditor_framestoolbar_fragment,
				container, false);
		LinearLayout btnsLo = (LinearLayout) v.findViewById(R.id.phedt_frames_buttons_lo);
		int margin = (int) getActivity().getResources().getDimension(
				R.dimen.photoeditor_buttons_margin);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		params.setMargins(margin, margin, 0, margin);
		// This id is compared with each frame's getToolID below to pick the button that starts
		// highlighted.
		int curFrameID = getArguments().getInt(KEY_CURRENT_FRAME, -1);
		IPicturesFramesCollection framesColl = m_parentActivity.framesCollection;
		int count = framesColl.getToolCount();
		for (int i = 0; i < count; i++) {
			IPicturesFrame frame = framesColl.getFrameByNum(i);
			// Each button sits in its own FrameLayout cell so the coin icon can overlay its top
			// right corner.
			FrameLayout cell = new FrameLayout(getActivity());
			ImageView btn = new ImageView(getActivity());
			btn.setImageDrawable(frame.getButtonImage());
			btn.setTag(frame);
			btn.setOnClickListener(this);
			if (frame.getToolID() == curFrameID) {
				m_curView = btn;
				m_curView.setSelected(true);
			}
			cell.addView(btn);
			if (frame.isPremium()) {
				ImageView coin = new ImageView(getActivity());
				// A frame reporting isPremium must be an IPremiumPictureFrame for this cast to
				// succeed.
				coin.setImageDrawable(((IPremiumPictureFrame) frame).getCoinIcon());
				cell.addView(coin, new FrameLayout.LayoutParams(
						FrameLayout.LayoutParams.WRAP_CONTENT,
						FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT));
			}
			btnsLo.addView(cell, params);
		}
		return v;
	}

	@Override
	public void onClick(View v) {
		// The old highlight is cleared in both branches; a tap on the highlighted button then
		// hides the frame and the done button.
		if (m_curView != null) {
			m_curView.setSelected(false);
		}
		if (m_curView == v) {
			// second tap: no frame
			m_curView = null;
			m_picRenderer.hideFrame();
			setDoneVisibility(View.INVISIBLE);
			return;
		}
		m_curView = v;
		m_curView.setSelected(true);
		// The tag is the IPicturesFrame set in onCreateView.
		m_picRenderer.showFrame((IPicturesFrame) v.getTag(),
				new IPictureRenderer.OnFrameShownResult() {

			@Override
			public void successful() {
				setDoneVisibility(View.VISIBLE);
			}

			@Override
			public void errorOccurred() {
				// the renderer dropped the frame
				if (m_curView != null) {
					m_curView.setSelected(false);
				}
				m_curView = null;
				setDoneVisibility(View.INVISIBLE);
			}
		});
	}

	private void setDoneVisibility(int visibility) {
		// Does nothing when the current title is not a ToolbarTitleFragment.
		Fragment title = m_parentActivity.toolbarsManager.getCurrentTitle();
		if (title instanceof ToolbarTitleFragment) {
			((ToolbarTitleFragment) title).doneBtn.setVisibility(visibility);
		}
	}
}
