package com.caltefen.photoeditor.collage;

import com.caltefen.photoeditor.renderer.IPicturesToolsCollection;

/**
 * The collage layouts on offer; each is an ICollageDescription.
 */
public interface ICollageDescrCollection extends IPicturesToolsCollection {
    ICollageDescription getCollageByNum(int num);
}
