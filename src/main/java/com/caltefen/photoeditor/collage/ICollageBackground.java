/*
 * Describes a collage background's name, colour, picture and size, plus its areas, each with an
 * image rectangle, visible rectangles and add and close button positions.
 */
package com.caltefen.photoeditor.collage;

import android.graphics.Point;
import android.graphics.Rect;

public interface ICollageBackground {
	
	public static interface ICollageBgArea {
		public Rect getImageRect();
		public Rect []getVisableAreas();
		public Point addBtnCoords();
		public Point closeBtnCoords();
	}
	
	public String getPatternName();
	public int getColor();
	public String getPicture();
	public int getAreasCount();
	public ICollageBgArea []getAreasList();
	public int getWidth();
	public int getHeight();
}
