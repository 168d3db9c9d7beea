/*
 * Lets the user pick the crop aspect from six buttons while the crop frame is visible. The
 * activity's crop object is cached at attach. The frame is shown in onStart and hidden in onStop,
 * so it exists only while the toolbar is started, and onResume makes the title's done button
 * available. Clicks set the framing and move the highlight to the tapped button.
 */
package com.caltefen.photoeditor;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.caltefen.photoeditor.renderer.ICropPicture;

/**
 * Shows the crop frame while the toolbar is visible and sets its aspect. The title's done button
 * crops.
 */
public class CropToolbarFragment extends Fragment implements View.OnClickListener {
	private PhotoEditorActivity m_parentActivity;
	private ICropPicture m_crop;
	private View m_curView;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		m_parentActivity = (PhotoEditorActivity) activity;
		// The activity must have created cropPicture before this fragment attaches, since the
		// field is read only here.
		m_crop = m_parentActivity.cropPicture;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.photoeditor_croptoolbar_fragment,
				container, false);
		v.findViewById(R.id.phedt_free_framing_btn).setOnClickListener(this);
		v.findViewById(R.id.phedt_square_framing_btn).setOnClickListener(this);
		v.findViewById(R.id.phedt_3x4_framing_btn).setOnClickListener(this);
		v.findViewById(R.id.phedt_4x3_framing_btn).setOnClickListener(this);
		v.findViewById(R.id.phedt_9x16_framing_btn).setOnClickListener(this);
		v.findViewById(R.id.phedt_16x9_framing_btn).setOnClickListener(this);
		return v;
	}

	@Override
	public void onStart() {
		super.onStart();
		m_crop.showCropFrame();
	}

	@Override
	public void onResume() {
		super.onResume();
		// The shown frame can be cropped at once.
		Fragment title = m_parentActivity.toolbarsManager.getCurrentTitle();
		if (title instanceof ToolbarTitleFragment) {
			((ToolbarTitleFragment) title).doneBtn.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onClick(View v) {
		// Only the six buttons wired in onCreateView use this listener, so each click matches one
		// case.
		switch (v.getId()) {
		case R.id.phedt_free_framing_btn:
			m_crop.setFreeFraming();
			break;
		case R.id.phedt_square_framing_btn:
			m_crop.setSquareFraming();
			break;
		case R.id.phedt_3x4_framing_btn:
			m_crop.set3x4RectangleFraming();
			break;
		case R.id.phedt_4x3_framing_btn:
			m_crop.set4x3RectangleFraming();
			break;
		case R.id.phedt_9x16_framing_btn:
			m_crop.set9x16RectangleFraming();
			break;
		case R.id.phedt_16x9_framing_btn:
			m_crop.set16x9RectangleFraming();
			break;
		}
		// m_curView is null until the first tap; after that exactly one aspect button is
		// highlighted.
		if (m_curView != null) {
			m_curView.setSelected(false);
		}
		m_curView = v;
		m_curView.setSelected(true);
	}

	@Override
	public void onStop() {
		// This pairs with showCropFrame in onStart, so leaving the toolbar always removes the
		// frame.
		m_crop.hideCropFrame();
		super.onStop();
	}
}
