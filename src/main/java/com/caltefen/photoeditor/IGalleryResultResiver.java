package com.caltefen.photoeditor;

/**
 * Interface that should be implemented by enhances which want do create and
 * open image gallery to pick image from it. For instance: Collage Enhance.
 * 
 * @see IImageGalleryExecutor
 * @see IResourcesCollectionsFactory
 */
public interface IGalleryResultResiver {

	/**
	 * This method is called when Image Gallery returns the result of picking
	 * an image.
	 * 
	 * @param galleryResult
	 *            result returned from the image gallery
	 */
	void getGalleryResult(String galleryResult);

}
