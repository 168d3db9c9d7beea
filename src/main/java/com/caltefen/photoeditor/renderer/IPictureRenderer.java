/*
 * Declares what the toolbars ask of the renderer, grouped by tool: a frame is shown and then
 * applied or hidden, a filter or enhance is applied and then added to the chain or discarded, and
 * rotation is applied. It also hands out the four tool collections and reports whether frame or
 * filter work is still in progress.
 */
package com.caltefen.photoeditor.renderer;

import com.caltefen.photoeditor.filters.IPicturesFilter;
import com.caltefen.photoeditor.filters.IPicturesFiltersCollection;
import com.caltefen.photoeditor.filters.customizable.IPictureEnhance;
import com.caltefen.photoeditor.filters.customizable.IPictureEnhancesCollections;
import com.caltefen.photoeditor.frames.IPicturesFrame;
import com.caltefen.photoeditor.frames.IPicturesFramesCollection;
import com.caltefen.photoeditor.multistickers.IStickersCollection;

/**
 * Filters, enhances, frames and rotation as the toolbars drive them.
 */
public interface IPictureRenderer {

    /**
     * Told whether a frame passed to showFrame could be loaded.
     */
    public static interface OnFrameShownResult {
        void successful();
        void errorOccurred();
    }

    void showFrame(IPicturesFrame picturesFrame, OnFrameShownResult res);
    void hideFrame();
    IPicturesFrame getCurrentFrame();
    void applyCurrentFrame();
    boolean isFrameProessing();

    /**
     * Each getter returns the collection for one tool kind; the filters collection can look a
     * filter up by position or by name.
     */
    IPicturesFiltersCollection getFiltersCollection();
    IPicturesFramesCollection getFramesCollections();
    IPictureEnhancesCollections getEnhancesCollections();
    IStickersCollection getStickersCollections();

    void applyFilter(IPicturesFilter filter);
    void applyFilterWithDelay(IPicturesFilter filter);
    void applyEnhance(IPictureEnhance enhance);
    boolean isAppliedFilter();
    void discardFilter();
    void addAppliedFilterToChain();
    boolean isFilterProcessing();

    void applyRotation();
    void showSourcePicture();
}
