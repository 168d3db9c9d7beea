/*
 * Builds a one-row strip of image buttons, one for each enhance in the parent activity's
 * collection, and applies the tapped enhance through the activity's renderer. A LinkedHashMap
 * links each button to its enhance. Each button's tag holds its position, and that position is
 * saved across recreation and re-applied in onResume. Selecting an enhance also swaps its options
 * view in under the buttons and shows the title fragment's done button; onStop discards any filter
 * still applied.
 */
package com.caltefen.photoeditor;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;

import com.caltefen.photoeditor.filters.customizable.IPictureEnhance;
import com.caltefen.photoeditor.filters.customizable.IPictureEnhancesCollections;
import com.caltefen.photoeditor.renderer.IPictureRenderer;

import java.util.LinkedHashMap;

public class StickersToolbarFragment extends Fragment implements View.OnClickListener {
	/**
	 * Insertion order matters: onResume indexes values() by button position, so entry i must be
	 * the enhance added at loop step i.
	 */
	private LinkedHashMap<ImageView, IPictureEnhance> m_tolbarBottons;
	private View m_curView;
	private View m_optionsView;
	private PhotoEditorActivity m_parentActivity;
	private IPictureRenderer m_picRenderer;
	private IPictureEnhancesCollections m_stickersColl;
	/**
	 * Position of the selected enhance in the collection, or -1 when none is selected.
	 */
	private int appliedFilterNum = -1;
	private static final String KEY_CURRENT_FILTER = "cur_filter";

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		m_parentActivity = (PhotoEditorActivity) activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.photoeditor_toolbar_fragment,
				container, false);
		LinearLayout btnsLo = (LinearLayout) v
				.findViewById(R.id.phedt_toolbar_buttons_lo);
		TableLayout tableLayout = new TableLayout(getActivity());
		TableLayout.LayoutParams tableParams = new TableLayout.LayoutParams(
				TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT);
		tableLayout.setLayoutParams(tableParams);
		tableLayout.setStretchAllColumns(true);
		btnsLo.addView(tableLayout);
		TableRow tableRow = new TableRow(getActivity());
		tableRow.setLayoutParams(tableParams);
		tableLayout.addView(tableRow);
		TableRow.LayoutParams rowParams = new TableRow.LayoutParams(
				TableRow.LayoutParams.WRAP_CONTENT,
				TableRow.LayoutParams.WRAP_CONTENT);
		int margin = (int) getActivity().getResources().getDimension(
				R.dimen.photoeditor_buttons_margin);
		// No right margin, so neighbouring buttons are separated by a single margin.
		rowParams.setMargins(margin, margin, 0, margin);
		// Renderer and collection are read from the activity here, so the activity must have set
		// them before this view is created.
		m_picRenderer = m_parentActivity.pictureRenderer;
		m_stickersColl = m_parentActivity.enhancesCollection;
		m_tolbarBottons = new LinkedHashMap<ImageView, IPictureEnhance>();
		// Restores the selection from before recreation; a missing key yields -1, leaving no
		// button selected.
		if (savedInstanceState != null) {
			this.appliedFilterNum = savedInstanceState.getInt(
					KEY_CURRENT_FILTER, -1);
		}
		int count = m_stickersColl.getToolCount();
		for (int i = 0; i < count; i++) {
			IPictureEnhance picEnhance = m_stickersColl.getFilterByNum(i);
			ImageView btn = new ImageView(getActivity());
			btn.setTag(new Integer(i));
			btn.setImageDrawable(picEnhance.getButtonImage());
			btn.setOnClickListener(this);
			// Marks the restored button as selected; the enhance itself is applied later, in
			// onResume.
			if (i == this.appliedFilterNum) {
				m_curView = btn;
				m_curView.setSelected(true);
			}
			tableRow.addView(btn, rowParams);
			m_tolbarBottons.put(btn, picEnhance);
		}
		return v;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Example: with appliedFilterNum 2, the third value in insertion order is the enhance
		// whose button was tagged 2, so the same enhance is re-applied after a resume.
		if (this.appliedFilterNum != -1) {
			Object[] fltArr = m_tolbarBottons.values().toArray();
			m_picRenderer.applyEnhance((IPictureEnhance) fltArr[this.appliedFilterNum]);
		}
	}

	@Override
	public void onClick(View v) {
		// Tapping the button that is already selected does nothing, so its enhance is not reset.
		if (this.m_curView != v) {
			if (this.m_curView != null) {
				this.m_curView.setSelected(false);
			}
			this.appliedFilterNum = (Integer) v.getTag();
			IPictureEnhance picEnhance = m_tolbarBottons.get(v);
			// The enhance is reset and its options cleared before it is applied, so a newly chosen
			// enhance starts from its defaults.
			picEnhance.reInitialize();
			picEnhance.setFilterOptions(null);
			m_picRenderer.applyEnhance(picEnhance);
			// the chosen enhance's own controls (its bars), under the buttons
			ViewGroup table = (ViewGroup) ((ViewGroup) getView().findViewById(R.id.phedt_toolbar_buttons_lo)).getChildAt(0);
			// Drops the previous enhance's controls so only the current enhance's toolbar appears;
			// getChildAt(0) relies on the table added in onCreateView being the layout's first
			// child.
			table.removeView(m_optionsView);
			m_optionsView = picEnhance.getToolbar();
			if (m_optionsView != null)
				table.addView(m_optionsView);
			ToolbarTitleFragment frag = (ToolbarTitleFragment) m_parentActivity
					.getSupportFragmentManager().findFragmentById(
							R.id.phedt_title_container);
			frag.doneBtn.setVisibility(View.VISIBLE);
			this.m_curView = v;
			this.m_curView.setSelected(true);
			// this tool needs the tilt hint
			if (picEnhance.getToolID() == 11004) {
				m_parentActivity.showPhotoeditorTiltHint();
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Saves only when a button is selected; otherwise no key is written and a restore falls
		// back to -1.
		if (this.m_curView != null) {
			this.appliedFilterNum = (Integer) this.m_curView.getTag();
			outState.putInt(KEY_CURRENT_FILTER, this.appliedFilterNum);
		}
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public void onStop() {
		// Leaving the fragment discards a filter the renderer still holds, so an uncommitted
		// preview does not persist.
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
