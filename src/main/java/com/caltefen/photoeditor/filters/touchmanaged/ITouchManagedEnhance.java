package com.caltefen.photoeditor.filters.touchmanaged;

import android.view.MotionEvent;

import com.caltefen.photoeditor.filters.customizable.IPictureEnhance;

/**
 * An enhance that takes the picture view's touch events while it is applied.
 */
public interface ITouchManagedEnhance extends IPictureEnhance
{
    void setMouseParams(MotionEvent params, int viewHeight);
}
