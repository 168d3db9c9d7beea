package com.caltefen.photoeditor.multistickers;

import android.graphics.Bitmap;

import com.caltefen.photoeditor.renderer.IPicturesToolsCollection;

public interface ISticker extends IPicturesToolsCollection.IPicturesTool {
    String getStickerName();
    /**
     * A new full-size bitmap on every call.
     */
    Bitmap getSticker();
}
