/*
 * Builds four enhance tools once, hands each the same picture updater, and exposes them by
 * position and by name. Position lookup only counts the first three, so the last entry can be
 * reached by name alone.
 */
package com.caltefen.photoedit_touch_enhance;

import android.content.Context;

import com.caltefen.photoeditor.filters.customizable.IPictureEnhance;
import com.caltefen.photoeditor.filters.customizable.IPictureEnhancesCollections;
import com.caltefen.photoeditor.renderer.IPictureUpdater;

/**
 * The enhances toolbar shows tiltline, brightness_contrast and sharp (by number); the note
 * enhance "label" has its own toolbar and is found by name only.
 */
public class EnhancesCollection implements IPictureEnhancesCollections
{
    private final IPictureEnhance[] m_enhances;

    public EnhancesCollection(Context context, IPictureUpdater updater)
    {
        // This order is fixed. getToolCount drops the last element, so LabelEnhance must stay at
        // the end to remain hidden from the numbered toolbar.
        m_enhances = new IPictureEnhance[] {
                new LineTiltShift(context),
                new BrightnessContrastEnhance(context),
                new SharpEnhance(context),
                new LabelEnhance(context) };
        for (IPictureEnhance enhance : m_enhances)
            enhance.setUpdeter(updater);
    }

    @Override
    public int getToolCount()
    {
        // With four entries this returns 3.
        return m_enhances.length - 1;
    }

    @Override
    public IPictureEnhance getFilterByNum(int num)
    {
        // No bounds check is done: num must be 0..3 or the array access throws, and num 3 still
        // returns the label enhance even though getToolCount excludes it.
        return m_enhances[num];
    }

    @Override
    public IPictureEnhance getFilterByName(String name)
    {
        // A linear search that returns the first enhance whose name matches, or null when none
        // matches; a null name returns null without throwing, since equals is called on the stored
        // names.
        for (IPictureEnhance enhance : m_enhances)
        {
            if (enhance.getFilterName().equals(name))
                return enhance;
        }
        return null;
    }
}
