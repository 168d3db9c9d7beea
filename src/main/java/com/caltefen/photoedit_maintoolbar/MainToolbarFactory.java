/*
 * Inflates the main toolbar layout and hooks its seven image buttons to one click listener
 * supplied by the caller. Each button is tagged with an Integer toolbar constant, so the listener
 * can tell them apart through getTag(). The inflated view is returned without being attached to
 * root, and showPreviewGallery answers false unconditionally.
 */
package com.caltefen.photoedit_maintoolbar;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.caltefen.photoeditor.IMainToolbarFactory;
import com.caltefen.photoeditor_filters.R;

public class MainToolbarFactory implements IMainToolbarFactory 
{

	public View getMainToolBarLayout(LayoutInflater inflater, ViewGroup root, View.OnClickListener listener)
	{

		// attachToRoot is false, so root only supplies layout parameters and the caller must add
		// the returned view itself.
		View v = inflater.inflate(R.layout.photoeditor_maintoolbar_fragment, root, false);
		
		ImageView showRotationToolbar;
		ImageView showFramesToolbar;
		ImageView showFilterToolbar;
		ImageView showCropFrame;
		ImageView showEnhancesToolbar;
		ImageView showNotesToolbar;
		ImageView showStickersToolbar;
		
		// Each id must exist in the inflated layout as an ImageView; otherwise the cast or the
		// setOnClickListener call throws.
		showRotationToolbar = (ImageView) v.findViewById(R.id.phedt_show_rotationtb_btn);
		showRotationToolbar.setOnClickListener(listener);
		// Tags are not assigned in button order, and TOOLBAR_PROPERTIES is not used here. Keep each
		// value distinct so clicks stay distinguishable.
		showRotationToolbar.setTag(Integer.valueOf(IMainToolbarFactory.TOOLBAR_ROTATION));
		showFramesToolbar = (ImageView) v.findViewById(R.id.phedt_show_framestb_btn);
		showFramesToolbar.setOnClickListener(listener);
		showFramesToolbar.setTag(Integer.valueOf(IMainToolbarFactory.TOOLBAR_FRAMES));
		
		showFilterToolbar = (ImageView) v.findViewById(R.id.phedt_show_filterstb_btn);
		showFilterToolbar.setOnClickListener(listener);
		showFilterToolbar.setTag(Integer.valueOf(IMainToolbarFactory.TOOLBAR_FILTERS));
		showCropFrame = (ImageView) v.findViewById(R.id.phedt_show_cropframe_btn);
		showCropFrame.setOnClickListener(listener);
		showCropFrame.setTag(Integer.valueOf(IMainToolbarFactory.TOOLBAR_CROP));
		showEnhancesToolbar = (ImageView) v.findViewById(R.id.phedt_show_enchance_btn);
		showEnhancesToolbar.setOnClickListener(listener);
		showEnhancesToolbar.setTag(Integer.valueOf(IMainToolbarFactory.TOOLBAR_ENHANCES));
		showNotesToolbar = (ImageView) v.findViewById(R.id.phedt_show_notestb_btn);
		showNotesToolbar.setOnClickListener(listener);
		showNotesToolbar.setTag(Integer.valueOf(IMainToolbarFactory.TOOLBAR_NOTES));
		showStickersToolbar = (ImageView) v.findViewById(R.id.phedt_show_stickerstb_btn);
		showStickersToolbar.setOnClickListener(listener);
		showStickersToolbar.setTag(Integer.valueOf(IMainToolbarFactory.TOOLBAR_STICKERS));		
		
		return v;
	}
	
	@Override
	public boolean showPreviewGallery()
	{
		// Tells the caller not to show the preview gallery alongside this toolbar.
		return false;
	}
	
}
