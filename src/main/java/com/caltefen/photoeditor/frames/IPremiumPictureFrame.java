package com.caltefen.photoeditor.frames;

import android.graphics.drawable.Drawable;

/**
 * A frame that can be applied only once it has been bought.
 */
public interface IPremiumPictureFrame extends IPicturesFrame {
    boolean hasBeenBought();
    Drawable getCoinIcon();
}
