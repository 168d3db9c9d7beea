/*
 * Hosts the collage tool inside PhotoEditorActivity. On attach it builds a CollageEnhance from the
 * activity's collage collection and picture renderer. It registers that enhance's gallery receiver
 * on the activity and hands the enhance an executor that launches the system image picker. The
 * fragment's view is the enhance's toolbar, and each state change the enhance reports shows or
 * hides the title fragment's done button. On resume the enhance is applied to the shared renderer,
 * on stop any applied filter is discarded, and the activity's frame hint is hidden when the view
 * goes away.
 */
package com.caltefen.photoeditor;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.caltefen.photoeditor.collage.CollageEnhance;
import com.caltefen.photoeditor.filters.customizable.IPictureEnhance;
import com.caltefen.photoeditor.filters.touchmanaged.IFocusableEnhance;
import com.caltefen.photoeditor.renderer.IPictureRenderer;
import com.caltefen.photoeditor.renderer.IPictureUpdater;

public class CollageFragment extends Fragment {

	private PhotoEditorActivity m_parentActivity;
	private IFocusableEnhance m_collages;
	private IPictureRenderer m_picRenderer;

	/*
	 * (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onAttach(android.app.Activity)
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The cast throws ClassCastException under any other activity; the fragment reads the
		// activity's public fields directly.
		m_parentActivity = (PhotoEditorActivity) activity;
		CollageEnhance enh = new CollageEnhance(m_parentActivity,
				m_parentActivity.collagesCollection,
				(IPictureUpdater) m_parentActivity.pictureRenderer);
		// Assigning the activity field replaces any receiver left by an earlier attach, so a
		// picked image goes to this enhance.
		m_parentActivity.gallaryResultResiver = enh.getGellaryResiver();
		enh.setGalleryExecutor(new IImageGalleryExecutor() {
			@Override
			public void openImageGallery() {
				Intent galleryIntent = new Intent(
						Intent.ACTION_PICK,
						// Target is MediaStore
						// path to images on SDCard
						MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				// Android delivers the picked image to the activity's onActivityResult with
				// request code RESULT_GALLERY.
				m_parentActivity.startActivityForResult(galleryIntent,
						PhotoEditorActivity.RESULT_GALLERY);
			}
		});
		m_collages = enh;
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
		// The title fragment is looked up on every state change rather than cached, so the
		// listener acts on whichever fragment is currently in phedt_title_container.
		m_collages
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
		return m_collages.getToolbar();
	}

	/*
	 * (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onResume()
	 */
	@Override
	public void onResume() {
		super.onResume();
		// Applying here rather than in onCreateView makes the enhance active again each time the
		// fragment returns to the foreground.
		m_picRenderer.applyEnhance(m_collages);
	}

	@Override
	public void onStop() {
		// Any filter still applied when the fragment stops is dropped from the renderer; the check
		// skips discardFilter when nothing is applied.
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
