/*
 * Defines the balloon2 sticker by passing BaseSticker its fixed ID, name, full-size image and
 * button image.
 */
package com.caltefen.photoedit_multistickers;

import android.content.Context;

import com.caltefen.photoeditor.multistickers.BaseSticker;
import com.caltefen.photoeditor.multistickers.ISticker;
import com.caltefen.photoeditor_filters.R;

public class balloon2 extends BaseSticker implements ISticker 
{

	/**
	 * Serves as the getStickerByID key and must stay distinct from every other sticker's ID, or
	 * the ID map keeps only one of them.
	 */
	private static final int FILTER_ID = 40002;
	private static final int FULL_IMAGE_ID = R.drawable.balloon2_full;
	private static final int BTN_IMAGE_ID = R.drawable.photoeditor_balloon2_btn;
	private static final String FILTER_NAME = "balloon2";	
	
	public balloon2(Context m_context) 
	{
		super(m_context, FILTER_ID, FILTER_NAME, FULL_IMAGE_ID, BTN_IMAGE_ID);
	}

}
