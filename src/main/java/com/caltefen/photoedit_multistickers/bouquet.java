/*
 * Defines the bouquet sticker by passing BaseSticker its fixed ID, name, full-size drawable and
 * button drawable.
 */
package com.caltefen.photoedit_multistickers;

import android.content.Context;

import com.caltefen.photoeditor.multistickers.BaseSticker;
import com.caltefen.photoeditor.multistickers.ISticker;
import com.caltefen.photoeditor_filters.R;

public class bouquet extends BaseSticker implements ISticker 
{

	private static final int FILTER_ID = 40003;
	private static final int FULL_IMAGE_ID = R.drawable.bouquet1_full;
	private static final int BTN_IMAGE_ID = R.drawable.photoeditor_bouquet_btn;
	/**
	 * This string is the key that getStickerByName matches exactly, so it must differ from every
	 * other sticker's name.
	 */
	private static final String FILTER_NAME = "bouquet";	
	
	public bouquet(Context m_context) 
	{
		super(m_context, FILTER_ID, FILTER_NAME, FULL_IMAGE_ID, BTN_IMAGE_ID);
	}

}
