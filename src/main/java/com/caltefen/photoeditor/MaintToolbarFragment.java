/*
 * Shows the main toolbar built by the activity's IMainToolbarFactory and turns taps on its buttons
 * into calls on the activity's toolbar manager. The fragment passes itself as the click listener
 * to the factory. Each button's Integer tag is matched against the TOOLBAR_* constants to pick a
 * show method. Tags with no case, such as TOOLBAR_MAIN, TOOLBAR_PROPERTIES and
 * TOOLBAR_MULTI_STICKERS, do nothing. Destroying the view hides the image processor's gallery.
 */
package com.caltefen.photoeditor;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class MaintToolbarFragment extends Fragment implements View.OnClickListener {

	private PhotoEditorActivity m_parentActivity;
	private IMainToolbarFactory m_mtbFactory;
	private PhotoEditorActivity.IToolbarsManager m_toolbarsMng;

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.support.v4.app.Fragment#onAttach(android.app.Activity)
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		m_parentActivity = (PhotoEditorActivity) activity;
		m_toolbarsMng = m_parentActivity.toolbarsManager;
		m_mtbFactory = m_parentActivity.mainTbFactory;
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
		// The factory is read again here, so a factory set on the activity after attach is still
		// used.
		m_mtbFactory = m_parentActivity.mainTbFactory;
		return m_mtbFactory.getMainToolBarLayout(inflater,
				container, this);
	}

	/*
	 * (non-Javadoc)
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View v) {
		// Clicks on views that are not ImageViews are ignored. Every ImageView must carry an
		// Integer tag: a null tag fails at intValue and another type fails the cast.
		if (v instanceof ImageView) {
			int viewTag = ((Integer) v.getTag()).intValue();
			switch (viewTag) {

			case IMainToolbarFactory.TOOLBAR_ROTATION: {
				m_toolbarsMng.showRotationToolbar();
				break;
			}
			case IMainToolbarFactory.TOOLBAR_CROP: {
				m_toolbarsMng.showCropToolbar();
				break;
			}
			case IMainToolbarFactory.TOOLBAR_FILTERS: {
				m_toolbarsMng.showFiltersToolbar();
				break;
			}
			case IMainToolbarFactory.TOOLBAR_FRAMES: {
				m_toolbarsMng.showFramesToolbar();
				break;
			}
			case IMainToolbarFactory.TOOLBAR_ENHANCES: {
				m_toolbarsMng.showEnhancesToolbar();
				break;
			}
			case IMainToolbarFactory.TOOLBAR_NOTES: {
				m_toolbarsMng.showNotesToolbar();
				break;
			}
			// TOOLBAR_STICKERS opens the multi-stickers toolbar.
			case IMainToolbarFactory.TOOLBAR_STICKERS: {
				m_toolbarsMng.showMultiStickersToolbar();
				break;
			}
			case IMainToolbarFactory.TOOLBAR_COLLAGES: {
				m_toolbarsMng.showCollagesFragment();
				break;
			}

			}
		}
	}

	@Override
	public void onDestroyView() {
		Log.d("DEBUG", "onDestroyMaintToolbar");
		// imageProcessor may be null when the toolbar is torn down, so the gallery is hidden only
		// if it exists.
		if (m_parentActivity.imageProcessor != null) {
			Log.d("DEBUG", "onDestroyMaintToolbar 1");
			m_parentActivity.imageProcessor.hideGallery();
		}
		super.onDestroyView();
	}
}
