/*
 * Thumbnail-sized frame with tool id 34 for the preview collection. getBitmap and getMask decode a
 * fresh bitmap from the app resources on every call, with nothing cached, and the frame offers no
 * button image.
 */
package com.caltefen.photoeditor.frames.forpreview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;

import com.caltefen.photoeditor.R;
import com.caltefen.photoeditor.frames.PicturesFrame;

public class PreviewFrame34 extends PicturesFrame {

    /**
     * The id that getFrameByID in the preview collection matches against.
     */
    private static final int FRAME_ID = 34;
    
    public PreviewFrame34(Context context) {
        super(context);
    }

    @Override
    public Drawable getButtonImage() {
        return null;
    }

    @Override
    public Bitmap getBitmap() {
        return BitmapFactory.decodeResource(m_context.getResources(), R.drawable.frame34_200);
    }

    @Override
    public int getToolID() {
        return FRAME_ID;
    }

    @Override
    public Bitmap getMask() {
        // The mask is decoded separately from the frame bitmap, on each call.
        return BitmapFactory.decodeResource(m_context.getResources(), R.drawable.frame34_mask_200);
    }

}
