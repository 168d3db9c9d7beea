/*
 * Shows the note-label tool. This fragment creates no enhance of its own; each time its view is
 * created it takes the shared enhance named "label" from the activity's enhancesCollection. It
 * sets the renderer as that enhance's updater, reinitialises it and applies it. m_showBtn records
 * the last applicability the enhance reported, so onResume can restore the done button.
 */
package com.caltefen.photoeditor;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.caltefen.photoeditor.filters.customizable.IPictureEnhance;
import com.caltefen.photoeditor.filters.touchmanaged.ITouchManagedEnhance;
import com.caltefen.photoeditor.renderer.IPictureUpdater;

public class NotesToolbarFragment extends Fragment {

	@SuppressWarnings("unused")
	private final int COLOR_DIALOG_ID = 0;
	private ITouchManagedEnhance m_note;

	private final String NOTE_LABEL = "label";
	private PhotoEditorActivity m_parentActivity;
	private boolean m_showBtn = true;

	/*
	 * (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onAttach(android.app.Activity)
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		m_parentActivity = (PhotoEditorActivity) activity;
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater
	 * , android.view.ViewGroup, android.os.Bundle)
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The cast assumes the collection's entry named by NOTE_LABEL implements
		// ITouchManagedEnhance; any other type throws ClassCastException.
		m_note = (ITouchManagedEnhance) m_parentActivity.enhancesCollection
				.getFilterByName(NOTE_LABEL);
		m_note.setUpdeter((IPictureUpdater) m_parentActivity.pictureRenderer);
		// The collection shares one enhance instance, so it gets the updater and is reinitialised
		// each time a new view is created.
		m_note.reInitialize();
		m_note.setOnEnchanceChangedStateListener(new IPictureEnhance.OnEnchanceChangedState() {

			@Override
			public void OnChangedState(boolean canBeApplyed) {
				ToolbarTitleFragment title = (ToolbarTitleFragment) m_parentActivity
						.getSupportFragmentManager().findFragmentById(
								R.id.phedt_title_container);
				if (canBeApplyed) {
					title.doneBtn.setVisibility(View.VISIBLE);
					m_showBtn = true;
				} else {
					title.doneBtn.setVisibility(View.INVISIBLE);
					m_showBtn = false;
				}
			}
		});
		// The enhance is applied here and again in onResume, so on first display it is applied
		// twice.
		m_parentActivity.pictureRenderer.applyEnhance(m_note);
		return m_note.getToolbar();
	}

	/*
	 * (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onResume()
	 */
	@Override
	public void onResume() {
		super.onResume();
		ToolbarTitleFragment title = null;
		// m_showBtn starts true, so the first resume shows the done button. After the listener
		// reports false, a resume leaves the button unchanged.
		if (m_showBtn) {
			// The title comes from toolbarsManager, not the fragment manager, and a null result is
			// skipped.
			title = (ToolbarTitleFragment) m_parentActivity.toolbarsManager
					.getCurrentTitle();
			if (title != null) {
				title.doneBtn.setVisibility(View.VISIBLE);
			}
		}
		m_parentActivity.pictureRenderer.applyEnhance(m_note);
	}

	@Override
	public void onStop() {
		// Any filter still applied is discarded when the fragment stops.
		if (m_parentActivity.pictureRenderer.isAppliedFilter()) {
			m_parentActivity.pictureRenderer.discardFilter();
		}
		super.onStop();
	}

}
