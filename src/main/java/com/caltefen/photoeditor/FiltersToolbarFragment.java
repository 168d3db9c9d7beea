/*
 * Builds a single table row with one image button per filter, each tagged with its index in the
 * activity's filters collection. A tap applies that filter to the renderer as a preview,
 * highlights the button and shows the title's done button. The chosen index survives recreation
 * through the saved state and is applied again in onResume. onStop discards the preview, so it
 * lives only while the toolbar is visible.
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

import com.caltefen.photoeditor.filters.IPicturesFiltersCollection;
import com.caltefen.photoeditor.renderer.IPictureRenderer;

/**
 * One button per filter of the activity's filters collection. A tap previews the filter; the
 * title's done button adds it to the picture.
 */
public class FiltersToolbarFragment extends Fragment implements View.OnClickListener {
	private IPicturesFiltersCollection m_filters;
	private View m_curView;
	private PhotoEditorActivity m_parentActivity;
	private IPictureRenderer m_picRenderer;
	/**
	 * -1 means no filter is selected. The value is saved and restored under KEY_CURRENT_FILTER.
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
		// Stretching all columns spreads the buttons across the width of the row.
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
		// There is no right margin, so neighbouring buttons are separated by one margin rather
		// than two.
		rowParams.setMargins(margin, margin, 0, margin);
		m_picRenderer = m_parentActivity.pictureRenderer;
		m_filters = m_parentActivity.filtersCollection;
		// The index is read before the buttons are built so the loop can highlight the restored
		// filter's button.
		if (savedInstanceState != null) {
			this.appliedFilterNum = savedInstanceState.getInt(
					KEY_CURRENT_FILTER, -1);
		}
		int count = m_filters.getToolCount();
		for (int i = 0; i < count; i++) {
			ImageView btn = new ImageView(getActivity());
			// The tag is the filter index that onClick reads back as the applied filter.
			btn.setTag(Integer.valueOf(i));
			btn.setImageDrawable(m_filters.getFilterByNum(i).getButtonImage());
			btn.setOnClickListener(this);
			if (i == this.appliedFilterNum) {
				m_curView = btn;
				m_curView.setSelected(true);
			}
			tableRow.addView(btn, rowParams);
		}
		return v;
	}

	@Override
	public void onResume() {
		super.onResume();
		if (this.appliedFilterNum != -1) {
			m_picRenderer.applyFilter(m_filters.getFilterByNum(this.appliedFilterNum));
		}
	}

	@Override
	public void onClick(View v) {
		// Tapping the button that is already selected does nothing.
		if (this.m_curView != v) {
			if (this.m_curView != null) {
				this.m_curView.setSelected(false);
			}
			this.appliedFilterNum = (Integer) v.getTag();
			m_picRenderer.applyFilter(m_filters.getFilterByNum(this.appliedFilterNum));
			// The title container must hold a ToolbarTitleFragment here, because this cast is
			// unchecked.
			ToolbarTitleFragment frag = (ToolbarTitleFragment) m_parentActivity
					.getSupportFragmentManager().findFragmentById(
							R.id.phedt_title_container);
			frag.doneBtn.setVisibility(View.VISIBLE);
			this.m_curView = v;
			this.m_curView.setSelected(true);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// -1 is saved when no filter was tapped, and onCreateView reads that back as no selection.
		outState.putInt(KEY_CURRENT_FILTER, this.appliedFilterNum);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onStop() {
		// Drop the previewed filter on stop. onResume applies the saved index again.
		if (m_picRenderer.isAppliedFilter()) {
			m_picRenderer.discardFilter();
		}
		super.onStop();
	}
}
