/*
 * Declares one sticker by passing its fixed id 40027, its name and its full-size and button
 * drawables to BaseSticker's constructor; the class adds nothing beyond that constructor call.
 */
package com.caltefen.photoedit_multistickers;

import android.content.Context;

import com.caltefen.photoeditor.multistickers.BaseSticker;
import com.caltefen.photoeditor.multistickers.ISticker;
import com.caltefen.photoeditor_filters.R;

public class hsticker6 extends BaseSticker implements ISticker 
{	
	private static final int FILTER_ID = 40027;
	private static final int FULL_IMAGE_ID = R.drawable.hsticker6_full;
	private static final int BTN_IMAGE_ID = R.drawable.photoeditor_hsticker6_btn;
	private static final String FILTER_NAME = "hsticker6";	
		 
	
	public hsticker6(Context m_context) {
		super(m_context, FILTER_ID, FILTER_NAME, FULL_IMAGE_ID, BTN_IMAGE_ID);
	}

}
