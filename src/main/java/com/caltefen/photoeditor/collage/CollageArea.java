/*
 * Holds one parsed collage area: the image rectangle, the visible rectangles, and the positions of
 * the add and close buttons, all taken from BackgroundDescriptionParser.getAreas.
 */
package com.caltefen.photoeditor.collage;

import android.graphics.Point;
import android.graphics.Rect;

import com.caltefen.photoeditor.collage.ICollageBackground.ICollageBgArea;

public class CollageArea implements ICollageBgArea {
	
	private Point m_closeBtnCoords;
	private Point m_addBtnCoords;
	private Rect m_imageRect;
	private Rect []m_visibleAreas;
	
	/**
	 * Close comes before add here, and any argument may be null when its JSON failed to parse.
	 */
	public CollageArea(Point closeBtnCoords, Point addBtnCoords, Rect imageRect, Rect []visibleAreas){
		m_closeBtnCoords = closeBtnCoords;
		m_addBtnCoords = addBtnCoords;
		m_imageRect = imageRect;
		m_visibleAreas = visibleAreas;
	}
	
	@Override
	public Rect getImageRect() {
		return m_imageRect;
	}

	@Override
	public Rect[] getVisableAreas() {
		// Returns the stored array itself, so callers that change its entries change this area.
		return this.m_visibleAreas;
	}

	@Override
	public Point addBtnCoords() {
		return m_addBtnCoords;
	}

	@Override
	public Point closeBtnCoords() {
		return m_closeBtnCoords;
	}
}
