/*
 * Shows a popup strip of filter preview thumbnails above an anchor view and builds them one
 * filtering rule at a time through the activity's imageProcessor. The class is the processor's
 * completion listener. showContentView starts the chain at rule 0 behind a progress dialog. Each
 * onFinishBuilding adds a thumbnail tagged with its rule index, advances m_currRule and requests
 * the next rule. After the last rule it dismisses the dialog, sets STATE_IS_BUILT and repaints.
 * Tapping a thumbnail applies its rule. Once myHide sets isHide, most methods do nothing, and
 * update resizes the popup to match what is visible.
 */
package com.caltefen.photoeditor;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.caltefen.photoeditor.renderer.IPictureUpdater;

/**
 * m_state moves from STATE_NOT_BUILT to STATE_PROCESSING, may toggle with STATE_IS_PAUSED, and
 * ends at STATE_IS_BUILT.
 */
public class PreviewGallery implements IImageProcessor.OnFinishBuildingImageListener {

	private PhotoEditorActivity m_parentActivity;

	private LinearLayout m_contentLayout;

	
	private LinearLayout m_mainView;
	private View m_contentView;
	private View m_anchorView;
	private PopupWindow m_popupMenu;
	private static final String KEY_FIRST_TIME="isShown";
	public static final int STATE_PROCESSING = 0;
	public static final int STATE_IS_BUILT = 1;
	public static final int STATE_IS_PAUSED = 2;
	public static final int STATE_NOT_BUILT = 3;
	private int m_state = STATE_NOT_BUILT;
	private boolean isHide;
	private ProgressDialog frameProcDlg;
	private int m_currRule;

	public PreviewGallery(final PhotoEditorActivity parentActivity,
			View anchor) {
		if(isHide){
			return;
		}
		m_parentActivity = parentActivity;
		SharedPreferences sp = m_parentActivity.getSharedPreferences(PhotoEditorActivity.SP_FILE_NAME, Context.MODE_PRIVATE);
		boolean isShown = sp.getBoolean(KEY_FIRST_TIME, true);
		// the gallery always starts collapsed, regardless of the stored setting
		isShown = false;
		m_anchorView = anchor;

		LayoutInflater inflater = (LayoutInflater) parentActivity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		m_mainView = (LinearLayout) inflater.inflate(
				R.layout.photoeditor_preview_gallery_layout, null, false);
		m_contentView = m_mainView.findViewById(R.id.phedt_content_view);
		final View tipView = m_mainView.findViewById(R.id.phedt_preview_gallary_btn);
		tipView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				// The toggle saves the expanded state under KEY_FIRST_TIME with commit, a
				// synchronous write. Expanding sets only 5px bottom padding, while collapsing sets
				// 10dp on every side.
				SharedPreferences sp = m_parentActivity.getSharedPreferences(PhotoEditorActivity.SP_FILE_NAME, Context.MODE_PRIVATE);
				if(m_contentView.getVisibility()==View.GONE){
					((ImageView)v).setImageDrawable(m_parentActivity.getResources().getDrawable(R.drawable.up4));
					sp.edit().putBoolean(KEY_FIRST_TIME, true).commit();
					v.setPadding(0, 0, 0, 5);
					showContentView();
					update();
				}else{
					// The 10dp are converted to pixels with the display density; at density 2.0
					// this gives 20px.
					int px = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, m_parentActivity.getResources().getDisplayMetrics());
					((ImageView)v).setImageDrawable(m_parentActivity.getResources().getDrawable(R.drawable.down4));
					v.setPadding(px, px, px, px);
					sp.edit().putBoolean(KEY_FIRST_TIME, false).commit();
					m_contentView.setVisibility(View.GONE);
					update();
				}
			}
		});
	
		// The arguments are used as MeasureSpec values. With no mode bits set they mean
		// UNSPECIFIED, so the view measures to its natural size.
		m_mainView.measure(320, 200);

		m_popupMenu = new PopupWindow(parentActivity);
		m_popupMenu.setWidth(m_mainView.getMeasuredWidth());
		m_popupMenu.setHeight(m_mainView.getMeasuredHeight());
		m_popupMenu.setTouchable(true);
		m_popupMenu.setContentView(m_mainView);
		m_popupMenu.setOutsideTouchable(false);
		if (m_popupMenu.isShowing())
			m_popupMenu.dismiss();
		// showAsDropDown puts the popup's top at the anchor's bottom, and a y offset of minus the
		// anchor height minus 1 lifts it to one pixel above the anchor's top. For a 48px anchor
		// the offset is -49.
		m_popupMenu.showAsDropDown(m_anchorView, 0, -m_anchorView.getHeight()
				- 1);
		
		// isShown is false at this point, so the gallery starts collapsed with the down icon.
		if(isShown){
			((ImageView)tipView).setImageDrawable(m_parentActivity.getResources().getDrawable(R.drawable.up4));
			showContentView();
		}else{
			int px = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, m_parentActivity.getResources().getDisplayMetrics());
			tipView.setPadding(px, px, px, px);
			((ImageView)tipView).setImageDrawable(m_parentActivity.getResources().getDrawable(R.drawable.down4));
			m_contentView.setVisibility(View.GONE);
		}
	}

	@Override
	protected void finalize() throws Throwable {
		if (m_popupMenu != null) {
			m_popupMenu.dismiss();
		}
		m_popupMenu = null;
		m_contentView = null;
		m_anchorView = null;
		m_mainView = null;
		super.finalize();
	}

	/**
	 * If m_contentLayout already exists, the strip is only revealed and the popup is resized to
	 * the anchor's width. Otherwise, starting from STATE_NOT_BUILT, the layout is found, the rule
	 * index is reset to 0 and the progress dialog opens before the current rule is requested.
	 */
	protected void showContentView() {
		if (m_contentLayout != null) {
			m_contentView.setVisibility(View.VISIBLE);
			m_mainView.measure(320, 200);
			m_popupMenu
					.update(m_anchorView.getWidth(),
							m_mainView.getMeasuredHeight());
		} else {
			if (m_state == STATE_NOT_BUILT) {
				m_contentView.setVisibility(View.VISIBLE);
				m_contentLayout = (LinearLayout) m_contentView
						.findViewById(R.id.phedt_content_view_lo);
				m_currRule = 0;
				frameProcDlg = ProgressDialog.show(
						m_parentActivity, "", "Preparing image...",
						true, false);
			}
			String rule = m_parentActivity.presetFilteringRules
					.getFilteringRule(m_currRule);
			m_parentActivity.imageProcessor.processImage(rule, this);
			m_state = STATE_PROCESSING;

		}
	}

	public int getState() {
		return m_state;
	}

	private View.OnClickListener m_onImageSelected = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// The tag is the rule index stored by onFinishBuilding when this thumbnail was added.
			Integer currRule = (Integer) v.getTag();
			String selectedRule = m_parentActivity.presetFilteringRules
					.getFilteringRule(currRule);
			m_parentActivity.imageProcessor.applyRule(selectedRule);
		}
	};

	public void hide(){
		if(isHide){
			return;
		}
		Log.d("DEBUG", "onDestroyMaintToolbar 4");
		// With the main view GONE, update shrinks the popup to 1x1 instead of dismissing it.
		m_mainView.setVisibility(View.GONE);
		update();
	}
	
	public void show() {
		if(isHide){
			return;
		}
		m_mainView.setVisibility(View.VISIBLE);
		update();
	}

	public void myShow(View anchor) {
		if (m_popupMenu != null){
			Log.d("DEBUG", "show");
			
		}
	}

	public void myHide() {
		// No method in this class clears isHide, so after this call the show, hide, pause,
		// continue, sizing and build-result paths all do nothing.
		isHide = true;
		if (m_popupMenu != null){
			Log.d("DEBUG", "show");
			m_popupMenu.dismiss();	
		}
	}

	public void fullHide(){
		// After fullHide the popup is null, so later update calls return at once.
		if(!isHide&&m_popupMenu!=null){
			m_popupMenu.dismiss();	
			m_popupMenu = null;
		}
	}

	public void pauseProcessing() {
		if(!isHide){
		// Only a running build can be paused; any other state is left alone.
		if (m_state == STATE_PROCESSING) {
			m_state = STATE_IS_PAUSED;
		}}
	}

	public void continueProcessing() {
	if(!isHide){
		if (m_state == STATE_IS_PAUSED) {
			m_state = STATE_PROCESSING;
			// m_currRule was not advanced for a result dropped while paused, so the same rule is
			// requested again.
			String rule = m_parentActivity.presetFilteringRules
					.getFilteringRule(m_currRule);
			m_parentActivity.imageProcessor.processImage(rule, this);
		}}
	}

	float sx = -1;
	float sy = -1;

	public synchronized void update() {
		Log.d("DEBUG", "onDestroyMaintToolbar 3");
		if (m_popupMenu == null) {
			Log.d("DEBUG", "onDestroyMaintToolbar 3");
			return;
		}
		try {
			// There are three cases: the strip is visible, so the popup spans the display width;
			// only the toggle is visible, so the popup takes the measured size; or the main view
			// is GONE, so the popup shrinks to 1x1.
			if (!isHide) {
				m_mainView.measure(100, 100);
				if (m_contentView != null
						&& m_contentView.getVisibility() == View.VISIBLE
						&& m_mainView.getVisibility() != View.GONE) {
					WindowManager wm = (WindowManager) m_parentActivity
							.getSystemService(Context.WINDOW_SERVICE);
					Display display = wm.getDefaultDisplay();

					if (m_popupMenu != null)
						m_popupMenu.update(m_anchorView, 0,
								-m_anchorView.getHeight() - 1,
								display.getWidth(),
								m_mainView.getMeasuredHeight());
				} else {
					if (m_mainView.getVisibility() != View.GONE) {

						if (m_popupMenu != null)
							m_popupMenu.update(m_anchorView, 0,
									-m_anchorView.getHeight() - 1,
									m_mainView.getMeasuredWidth(),
									m_mainView.getMeasuredHeight());

					} else if (m_popupMenu != null
							&& m_popupMenu.getContentView() != null) {
						// shrink the popup to a minimal size while hidden
						m_popupMenu.update(0, 0, 1, 1);
					}
				}
			}
		} catch (NullPointerException e) {
		}
	}

	@Override
	public void onFinishBuilding(Bitmap resImg) {
		if (!isHide) {
			// A result that arrives while paused is not added. m_currRule still names its rule, and
			// continueProcessing restarts from there.
			if (m_state != STATE_IS_PAUSED) {
				WindowManager wm = (WindowManager) m_parentActivity
						.getSystemService(Context.WINDOW_SERVICE);
				Display display = wm.getDefaultDisplay();

				int h;
				float ratio = (float) resImg.getWidth() / resImg.getHeight();

				// The longer display side is used, so the thumbnail size does not depend on
				// orientation.
				h = display.getHeight();
				if (h < display.getWidth()) {
					h = display.getWidth();
				}
				// The side is 20% of that length, kept between 70 and 200. For 1280x720, 256 is
				// clamped to 200 with a 12px margin; for 320x240, 64 is raised to 70.
				int thumbSide = (int) (h * 0.2);

				if (thumbSide < 70)
					thumbSide = 70;
				if (thumbSide > 200)
					thumbSide = 200;

				int margin = (int) (thumbSide * 0.06f);

				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);

				lp.setMargins(margin, margin, margin, margin);
				ImageView btn = new ImageView(m_parentActivity);
				btn.setAdjustViewBounds(true);
				btn.setTag(m_currRule);
				// A square result is scaled directly; any other ratio is centre-cropped to a
				// square by extractThumbnail.
				if (ratio == 1.0f)
					btn.setImageBitmap(Bitmap.createScaledBitmap(resImg, thumbSide,
							thumbSide, false));
				else
					btn.setImageBitmap(ThumbnailUtils.extractThumbnail(resImg,
							thumbSide, thumbSide));
				btn.setOnClickListener(m_onImageSelected);
				m_contentLayout.addView(btn, lp);
				m_currRule++;
				if (m_currRule < m_parentActivity.presetFilteringRules
						.getFilteringRulessCount()) {
					String rule = m_parentActivity.presetFilteringRules
							.getFilteringRule(m_currRule);
					m_parentActivity.imageProcessor.processImage(rule, this);
					// The percentage uses integer arithmetic: after 3 of 8 rules it shows 300/8 =
					// 37%.
					frameProcDlg.setMessage("Preparing image ("
							+ m_currRule
							* 100
							/ m_parentActivity.presetFilteringRules
									.getFilteringRulessCount() + " %)");
				} else {
					// The move to STATE_IS_BUILT and the repaint happen only while the progress
					// dialog still exists.
					if(frameProcDlg!=null){
					frameProcDlg.dismiss();frameProcDlg = null;
					update();
					m_state = STATE_IS_BUILT;
					((IPictureUpdater) m_parentActivity.pictureRenderer).repaint();}
				}
				// Once the first two thumbnails are added, the popup is resized so the strip
				// appears while the rest are built.
				if (m_currRule == 2)
					update();
			}
		}
	}
}
