/*
 * Downloadable frame tool 12 for the picture editor: the constructor sets the inherited m_scalable
 * flag to true, getToolID returns FRAME_ID, 12, and getButtonImage loads its button drawable
 * through m_context.
 */
package com.caltefen.photoedit_frames;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.caltefen.photoeditor.frames.DownloadablePicturesFrame;
import com.caltefen.photoeditor_filters.R;

public class DownloadableFrame12 extends DownloadablePicturesFrame
{
	private static final int FRAME_ID = 12;

	public DownloadableFrame12(Context context)
	{
		super(context);
		m_scalable = true;
	}

	@Override
	public int getToolID()
	{
		return FRAME_ID;
	}

	@Override
	public Drawable getButtonImage()
	{
		return m_context.getResources().getDrawable(R.drawable.photoeditor_frame12_btn);
	}
}
