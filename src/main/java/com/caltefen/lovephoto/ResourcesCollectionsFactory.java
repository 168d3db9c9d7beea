/*
 * Gives the photo editor this app's filters, downloadable frames, enhances, collages, stickers and
 * toolbar. setContext stores the Context that the collection getters hand on, so getters called
 * before it pass null. The enhances and stickers getters also take the caller's IPictureUpdater.
 */
package com.caltefen.lovephoto;

import android.content.Context;

import com.caltefen.photoedit_frames.DownloadablePicturesFramesCollection;
import com.caltefen.photoedit_maintoolbar.MainToolbarFactory;
import com.caltefen.photoedit_multistickers.MultiStickersCollection;
import com.caltefen.photoedit_touch_enhance.EnhancesCollection;
import com.caltefen.photoeditor.IMainToolbarFactory;
import com.caltefen.photoeditor.IResourcesCollectionsFactory;
import com.caltefen.photoeditor.collage.CollageDescrCollection;
import com.caltefen.photoeditor.collage.ICollageDescrCollection;
import com.caltefen.photoeditor.filters.IPicturesFiltersCollection;
import com.caltefen.photoeditor.filters.customizable.IPictureEnhancesCollections;
import com.caltefen.photoeditor.frames.IPicturesFramesCollection;
import com.caltefen.photoeditor.multistickers.IStickersCollection;
import com.caltefen.photoeditor.renderer.IPictureUpdater;
import com.caltefen.photoeditor_filters.FiltersCollection;

/**
 * The photo editor's tools for this app, named by the editor's "resclassname" extra. Each getter
 * builds a new collection: the editor keeps the ones its picture view asks for, with the view as
 * updater.
 */
public class ResourcesCollectionsFactory implements IResourcesCollectionsFactory {
	/**
	 * Set by setContext and passed unchanged to every collection below.
	 */
	private Context m_context;

	@Override
	public void setContext(Context context) {
		m_context = context;
	}

	@Override
	public boolean createPreviewGallery() {
		return true;
	}

	@Override
	public IPicturesFiltersCollection getFilterCollection() {
		return new FiltersCollection(m_context);
	}

	@Override
	public IPicturesFramesCollection getFramesCollection() {
		return new DownloadablePicturesFramesCollection(m_context);
	}

	@Override
	public IPictureEnhancesCollections getEnhancesCollections(IPictureUpdater updater) {
		return new EnhancesCollection(m_context, updater);
	}

	@Override
	public ICollageDescrCollection getCollagesDescriptionCollection() {
		return new CollageDescrCollection(m_context);
	}

	@Override
	public IStickersCollection getStickersCollection(IPictureUpdater updater) {
		// Unlike the other getters, this one calls MultiStickersCollection.getInstance instead of
		// a constructor, so that class decides whether a new object comes back.
		return MultiStickersCollection.getInstance(m_context, updater);
	}

	@Override
	public IMainToolbarFactory getMainToolbarFactory() {
		return new MainToolbarFactory();
	}
}
