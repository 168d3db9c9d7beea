package com.caltefen.photoeditor;

import android.content.Context;

import com.caltefen.photoeditor.collage.ICollageDescrCollection;
import com.caltefen.photoeditor.filters.IPicturesFiltersCollection;
import com.caltefen.photoeditor.filters.customizable.IPictureEnhancesCollections;
import com.caltefen.photoeditor.frames.IPicturesFramesCollection;
import com.caltefen.photoeditor.multistickers.IStickersCollection;
import com.caltefen.photoeditor.renderer.IPictureUpdater;

/**
 * This factory generates different resource collections and passes them to
 * the main activity. Main activity will call them internally to show
 * collections in the tool bars of the activity.
 * <p>
 * 
 * Note that every method of this class should be overridden, because they are
 * called internally by the PhotoEditorActivity.
 * 
 * */
public interface IResourcesCollectionsFactory {

	/**
	 * @param context
	 *            of current activity.
	 */
	void setContext(Context context);

	/**
	 * Method called to create preview gallery
	 * 
	 * @see PreviewGallery
	 */
	boolean createPreviewGallery();

	/**
	 * @return filters collection going to be shown in main activity of the
	 *         application
	 */
	IPicturesFiltersCollection getFilterCollection();

	/**
	 * @return frames collection to be shown in the "Frames" toolbar of the
	 *         main activity.
	 */
	IPicturesFramesCollection getFramesCollection();

	/**
	 * @return enhances collection to be shown in the "Enhances" toolbar of the
	 *         main activity.
	 */
	IPictureEnhancesCollections getEnhancesCollections(IPictureUpdater updater);

	/**
	 * Method called to generate collection of collages to be shown in the
	 * "Collages" title.
	 */
	ICollageDescrCollection getCollagesDescriptionCollection();

	/**
	 * @return set of stickers which going to be shown in "Stickers" toolbar
	 */
	IStickersCollection getStickersCollection(IPictureUpdater updater);

	/**
	 * 
	 * @return factory for main tool bar layout.
	 * @see IMainToolbarFactory
	 */
	IMainToolbarFactory getMainToolbarFactory();
}
