/*
 * Looks up the enhances, which are filters with their own toolbar, by name or by position.
 */
package com.caltefen.photoeditor.filters.customizable;

import com.caltefen.photoeditor.renderer.IPicturesToolsCollection;

public interface IPictureEnhancesCollections extends IPicturesToolsCollection
{
    IPictureEnhance getFilterByName(String name);
    IPictureEnhance getFilterByNum(int num);
}
