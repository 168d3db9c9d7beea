/*
 * Defines the balloon1 sticker by passing BaseSticker a fixed ID, name, full-size drawable and
 * button drawable.
 */
package com.caltefen.photoedit_multistickers;

import android.content.Context;

import com.caltefen.photoeditor.multistickers.BaseSticker;
import com.caltefen.photoeditor.multistickers.ISticker;
import com.caltefen.photoeditor_filters.R;

public class balloon1 extends BaseSticker implements ISticker 
{	
	/**
	 * Key in the collection's ID map; if another sticker repeats it, one of the two is lost from
	 * that map.
	 */
	private static final int FILTER_ID = 40001;
	private static final int FULL_IMAGE_ID = R.drawable.balloon1_full;
	private static final int BTN_IMAGE_ID = R.drawable.photoeditor_balloon1_btn;
	private static final String FILTER_NAME = "balloon1";	
		 
	
	public balloon1(Context m_context) {
		super(m_context, FILTER_ID, FILTER_NAME, FULL_IMAGE_ID, BTN_IMAGE_ID);
	}

}
