/*
 * Looks up the filters on offer, either by their name or by their position.
 */
package com.caltefen.photoeditor.filters;

import com.caltefen.photoeditor.renderer.IPicturesToolsCollection;

public interface IPicturesFiltersCollection extends IPicturesToolsCollection
{
    IPicturesFilter getFilterByName(String name);
    IPicturesFilter getFilterByNum(int num);
}
