package com.caltefen.photoeditor;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Abstract factory that creates view for main toolbar to be shown at the bottom
 * of phote editor. If you need to add your own item in main tool bar.
 * Implement this factory method by yourself and pass this factory to main
 * photo editor activity by overriding
 * <link>{@link IResourcesCollectionsFactory}.getMainToolbarFactory()</link>
 */
public interface IMainToolbarFactory {

	/**
	 * These are the tag values of the main toolbar buttons, and MaintToolbarFragment switches on
	 * them, so each value must stay distinct. TOOLBAR_MAIN, TOOLBAR_PROPERTIES and
	 * TOOLBAR_MULTI_STICKERS have no case there, so clicking a button with one of those tags does
	 * nothing.
	 */
	public static final int TOOLBAR_MAIN = 1000;
	public static final int TOOLBAR_ROTATION = 1001;
	public static final int TOOLBAR_CROP = 1002;
	public static final int TOOLBAR_FILTERS = 1003;
	public static final int TOOLBAR_FRAMES = 1004;
	public static final int TOOLBAR_PROPERTIES = 1005;
	public static final int TOOLBAR_ENHANCES = 1006;
	public static final int TOOLBAR_NOTES = 1007;
	public static final int TOOLBAR_STICKERS = 1008;
	public static final int TOOLBAR_MULTI_STICKERS = 1009;
	public static final int TOOLBAR_COLLAGES = 1010;

	boolean showPreviewGallery();

	/**
	 * This method should return view of the main tool bar. Usually it contains
	 * of button's panel with ImageView's as buttons.
	 * <p>
	 * Every button must have Integer tag that allows PhotoEditorActivity to
	 * handle click on this item. Standard item has integer tags give above fro
	 * this class.
	 */
	View getMainToolBarLayout(LayoutInflater inflater, ViewGroup container,
			View.OnClickListener onClick);
}
