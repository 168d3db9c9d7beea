package com.caltefen.photoeditor.renderer;

import android.graphics.drawable.Drawable;

/**
 * A collection of tools (filters, enhances, frames, stickers, collages) shown as toolbar buttons.
 */
public interface IPicturesToolsCollection {

    public static interface IPicturesTool {
        int getToolID();
        Drawable getButtonImage();
    }

    int getToolCount();
}
