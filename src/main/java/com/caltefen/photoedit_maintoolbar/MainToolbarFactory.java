package com.caltefen.photoedit_maintoolbar;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.caltefen.photoeditor.IMainToolbarFactory;
import com.caltefen.photoeditor_filters.R;

public class MainToolbarFactory implements IMainToolbarFactory 
{

	/**
	 * Inflates without attaching to root, so the caller must add the returned view. All seven
	 * buttons share one listener, which can tell them apart only by tag.
	 */
	public View getMainToolBarLayout(LayoutInflater inflater, ViewGroup root, View.OnClickListener listener)
	{

		View v = inflater.inflate(R.layout.photoeditor_maintoolbar_fragment, root, false);
		View.OnClickListener m_listener = listener;
		
		ImageView m_showRotationToolbar;
		ImageView m_showFramesToolbar;
		ImageView m_showFilterToolbar;
		ImageView m_showCropFrame;
		ImageView m_showEnhancesToolbar;
		ImageView m_showNotesToolbar;
		ImageView m_showStickersToolbar;
		
		m_showRotationToolbar = (ImageView) v.findViewById(R.id.phedt_show_rotationtb_btn);
		m_showRotationToolbar.setOnClickListener(m_listener);
		// Tags are not assigned in button order, and 1005 is not used here. Keep each value
		// distinct so clicks stay distinguishable.
		m_showRotationToolbar.setTag(Integer.valueOf(1001));
		m_showFramesToolbar = (ImageView) v.findViewById(R.id.phedt_show_framestb_btn);
		m_showFramesToolbar.setOnClickListener(m_listener);
		m_showFramesToolbar.setTag(Integer.valueOf(1004));
		
		m_showFilterToolbar = (ImageView) v.findViewById(R.id.phedt_show_filterstb_btn);
		m_showFilterToolbar.setOnClickListener(m_listener);
		m_showFilterToolbar.setTag(Integer.valueOf(1003));
		m_showCropFrame = (ImageView) v.findViewById(R.id.phedt_show_cropframe_btn);
		m_showCropFrame.setOnClickListener(m_listener);
		m_showCropFrame.setTag(Integer.valueOf(1002));
		m_showEnhancesToolbar = (ImageView) v.findViewById(R.id.phedt_show_enchance_btn);
		m_showEnhancesToolbar.setOnClickListener(m_listener);
		m_showEnhancesToolbar.setTag(Integer.valueOf(1006));
		m_showNotesToolbar = (ImageView) v.findViewById(R.id.phedt_show_notestb_btn);
		m_showNotesToolbar.setOnClickListener(m_listener);
		m_showNotesToolbar.setTag(Integer.valueOf(1007));
		m_showStickersToolbar = (ImageView) v.findViewById(R.id.phedt_show_stickerstb_btn);
		m_showStickersToolbar.setOnClickListener(m_listener);
		m_showStickersToolbar.setTag(Integer.valueOf(1008));		
		
		return v;
	}
	
	@Override
	public boolean showPreviewGallery()
	{
		// This toolbar never asks for the preview gallery.
		return false;
	}
	
}
