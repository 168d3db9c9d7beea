/*
 * Base for collage tools that fixes the tool id, display name, JSON layout resource and button
 * image at construction. getJSONResId gives the id that
 * BackgroundDescriptionParser.getCollageDescription loads.
 */
package com.caltefen.photoeditor.collage;

import android.content.Context;
import android.graphics.drawable.Drawable;

public abstract class BaseCollage implements ICollageDescription {
	protected Context m_context;
	private int m_collageID;
	private String m_collageName;
	private int m_jsonResId;
	private int m_btnImgID;

	public BaseCollage(Context context, int strID, String collageName, int jsonResId, int drawableID) {
		super();
		m_context = context;
		m_collageID = strID;
		m_collageName = collageName;
		m_jsonResId = jsonResId;
		m_btnImgID = drawableID;
	}
	
	@Override
	public int getToolID() {
		return m_collageID;
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public Drawable getButtonImage() {
		// Loads the drawable from resources on every call instead of keeping it.
		return m_context.getResources().getDrawable(m_btnImgID);
	}
	
	@Override
	public String getCollageName() {
		return m_collageName;
	}
	
	@Override
	public int getJSONResId() {
		return this.m_jsonResId;
	}
}
