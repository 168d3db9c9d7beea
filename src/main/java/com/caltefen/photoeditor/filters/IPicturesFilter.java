package com.caltefen.photoeditor.filters;

import android.util.Pair;

import com.caltefen.photoeditor.renderer.IPicturesToolsCollection;

/**
 * A filter as the toolbars and the history see it. Null options reset the filter to its defaults.
 */
public interface IPicturesFilter extends IPicturesToolsCollection.IPicturesTool
{
    String getFilterName();
    Pair<String, Object>[] getFilterOptions();
    void setFilterOptions(Pair<String, Object>[] options);
}
