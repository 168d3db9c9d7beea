package com.caltefen.photoeditor.frames;

import android.graphics.Bitmap;

/**
 * The images the renderer draws a frame with; both may have to be downloaded first.
 */
public interface IGLPicturesFrame {
    Bitmap getBitmap();
    Bitmap getMask();
}
