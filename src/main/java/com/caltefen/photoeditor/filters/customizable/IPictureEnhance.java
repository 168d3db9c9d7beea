package com.caltefen.photoeditor.filters.customizable;

import android.view.View;

import com.caltefen.photoeditor.filters.IPicturesFilter;
import com.caltefen.photoeditor.renderer.IPictureUpdater;

/**
 * A filter with its own toolbar view.
 */
public interface IPictureEnhance extends IPicturesFilter
{
    /**
     * Told whether the enhance currently has something that can be applied.
     */
    public static interface OnEnchanceChangedState
    {
        void OnChangedState(boolean canBeApplyed);
    }

    View getToolbar();
    void setUpdeter(IPictureUpdater updeter);
    void setOnEnchanceChangedStateListener(OnEnchanceChangedState listener);
    void reInitialize();
}
