package com.caltefen.photoeditor;

/**
 * Interface used to open Image Gallery. It is passed to enhances which need
 * access to images on the sdcard.
 * 
 * @see IResourcesCollectionsFactory
 * @see IGalleryResultResiver
 */
public interface IImageGalleryExecutor {
	/**
	 * An enhance calls this when it needs the user to pick an image.
	 */
	void openImageGallery();
}
