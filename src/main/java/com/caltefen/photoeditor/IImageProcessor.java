package com.caltefen.photoeditor;

import android.graphics.Bitmap;

/**
 * Builds preview pictures from preset rules (JSON operation arrays) and applies a rule to the
 * edited picture.
 */
public interface IImageProcessor {

    public static interface OnFinishBuildingImageListener {
        void onFinishBuilding(Bitmap resImg);
    }

    void processImage(String rule, OnFinishBuildingImageListener listener);
    void applyRule(String rule);
    void showGallery();
    void hideGallery();
}
