/*
 * Rotates the picture clockwise or anticlockwise, or flips it horizontally or vertically, through
 * the activity's rotation object. The title's done button is shown after every change. A change
 * that has not been applied when the fragment stops is discarded, so a rotation lasts only if it
 * goes through the done button.
 */
package com.caltefen.photoeditor;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.caltefen.photoeditor.renderer.IPictureRotation;

/**
 * Rotates and flips the picture on screen. The title's done button applies the change; leaving
 * the toolbar without applying discards it.
 */
public class RotationToolbarFragment extends Fragment implements View.OnClickListener {
	private PhotoEditorActivity m_parentActivity;
	private IPictureRotation m_rotation;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		m_parentActivity = (PhotoEditorActivity) activity;
		// The rotation object is read once at attach, so the activity must already hold
		// pictureRotation.
		m_rotation = m_parentActivity.pictureRotation;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.photoeditor_rotationtoolbar_fragment,
				container, false);
		v.findViewById(R.id.phedt_rotate_img_left_btn).setOnClickListener(this);
		v.findViewById(R.id.phedt_rotate_img_right_btn).setOnClickListener(this);
		v.findViewById(R.id.phedt_horiz_flip_img_btn).setOnClickListener(this);
		v.findViewById(R.id.phedt_vert_flip_img_btn).setOnClickListener(this);
		return v;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.phedt_rotate_img_left_btn:
			m_rotation.rotatePictureAnticlockwise();
			break;
		case R.id.phedt_rotate_img_right_btn:
			m_rotation.rotataPictureClockwise();
			break;
		case R.id.phedt_horiz_flip_img_btn:
			m_rotation.hFlipPicture();
			break;
		case R.id.phedt_vert_flip_img_btn:
			m_rotation.vFlipPicture();
			break;
		}
		// The done button shows after any tap, even one that turns the picture back to where it
		// started. The title container must hold a ToolbarTitleFragment for this cast.
		ToolbarTitleFragment frag = (ToolbarTitleFragment) m_parentActivity
				.getSupportFragmentManager().findFragmentById(
						R.id.phedt_title_container);
		frag.doneBtn.setVisibility(View.VISIBLE);
	}

	@Override
	public void onStop() {
		// A rotation that was not applied is dropped.
		if (m_rotation.isRitationChanged()) {
			m_rotation.discardRotation();
		}
		super.onStop();
	}
}
