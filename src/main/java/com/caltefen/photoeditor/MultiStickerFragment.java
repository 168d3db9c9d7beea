/*
 * Hosts the multi-sticker tool inside PhotoEditorActivity. On attach it builds a MultiStickers
 * enhance from the activity's sticker collection and renderer. Its toolbar becomes the fragment's
 * view, and its state changes show or hide the done button. The enhance is applied on resume, any
 * applied filter is discarded on stop, and the frame hint is hidden when the view is destroyed.
 */
package com.caltefen.photoeditor;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.caltefen.photoeditor.filters.customizable.IPictureEnhance;
import com.caltefen.photoeditor.multistickers.IMultiStikers;
import com.caltefen.photoeditor.multistickers.MultiStickers;
import com.caltefen.photoeditor.renderer.IPictureRenderer;
import com.caltefen.photoeditor.renderer.IPictureUpdater;

public class MultiStickerFragment extends Fragment {

	private PhotoEditorActivity m_parentActivity;
	private IPictureRenderer m_picRenderer;
	private IMultiStikers m_multiStickers;

	/*
	 * (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onAttach(android.app.Activity)
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		m_parentActivity = (PhotoEditorActivity) activity;
		// A new MultiStickers is built on every attach, bound to the sticker collection and
		// renderer the activity holds at that moment.
		m_multiStickers = new MultiStickers(m_parentActivity,
				m_parentActivity.stickersCollection,
				(IPictureUpdater) m_parentActivity.pictureRenderer);
		m_picRenderer = m_parentActivity.pictureRenderer;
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
		// The title fragment is fetched on each callback, so the button that is toggled belongs to
		// the title currently in phedt_title_container.
		m_multiStickers
				.setOnEnchanceChangedStateListener(new IPictureEnhance.OnEnchanceChangedState() {

					@Override
					public void OnChangedState(boolean canBeApplyed) {
						ToolbarTitleFragment title = (ToolbarTitleFragment) m_parentActivity
								.getSupportFragmentManager().findFragmentById(
										R.id.phedt_title_container);
						if (canBeApplyed) {
							title.doneBtn.setVisibility(View.VISIBLE);
						} else {
							title.doneBtn.setVisibility(View.INVISIBLE);
						}
					}
				});
		return m_multiStickers.getToolbar();
	}

	/*
	 * (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onResume()
	 */
	@Override
	public void onResume() {
		super.onResume();
		// This runs on every resume, so the renderer gets this enhance back after the fragment has
		// been stopped.
		m_picRenderer.applyEnhance(m_multiStickers);
	}

	@Override
	public void onStop() {
		// Any filter left applied is discarded before the fragment stops.
		if (m_parentActivity.pictureRenderer.isAppliedFilter()) {
			m_parentActivity.pictureRenderer.discardFilter();
		}
		super.onStop();
	}
	
	@Override
	public void onDestroyView() {
		m_parentActivity.hideFrameHint();		
		super.onDestroyView();
	}
}
