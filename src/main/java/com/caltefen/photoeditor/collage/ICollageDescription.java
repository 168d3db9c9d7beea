/*
 * A picture tool that also gives a collage name and the raw JSON resource describing its
 * background.
 */
package com.caltefen.photoeditor.collage;

import com.caltefen.photoeditor.renderer.IPicturesToolsCollection;

public interface ICollageDescription extends IPicturesToolsCollection.IPicturesTool {
	String getCollageName();
	int getJSONResId();
}
