/*
 * Declares one sticker by passing its fixed id 40055, its name and its full-size and button
 * drawables to BaseSticker's constructor; the class adds nothing beyond that constructor call.
 */
package com.caltefen.photoedit_multistickers;

import android.content.Context;

import com.caltefen.photoeditor.multistickers.BaseSticker;
import com.caltefen.photoeditor.multistickers.ISticker;
import com.caltefen.photoeditor_filters.R;

public class tie1 extends BaseSticker implements ISticker 
{	
	private static final int FILTER_ID = 40055;
	private static final int FULL_IMAGE_ID = R.drawable.tie1_full;
	private static final int BTN_IMAGE_ID = R.drawable.photoeditor_tie1_btn;
	private static final String FILTER_NAME = "tie1";	
		 
	
	public tie1(Context m_context) {
		super(m_context, FILTER_ID, FILTER_NAME, FULL_IMAGE_ID, BTN_IMAGE_ID);
	}

}
