/*
 * Lets the user fill a chosen collage layout with gallery pictures and draws them over the edited
 * picture. A collage button calls setCollage, which parses that description and makes a fresh path
 * array with one slot per area. A confirmed tap is mapped into collage pixels and opens the
 * gallery for the area it hits; the gallery receiver then stores the returned path and repaints.
 * On the GL thread, applyFilter uploads changed pictures as textures and draws each area's visible
 * rects. The UI and GL threads share only the volatile collage number, background and path array.
 */
package com.caltefen.photoeditor.collage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.util.Pair;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.caltefen.photoeditor.IGalleryResultResiver;
import com.caltefen.photoeditor.IImageGalleryExecutor;
import com.caltefen.photoeditor.R;
import com.caltefen.photoeditor.filters.IGLBasePictureFilter;
import com.caltefen.photoeditor.filters.touchmanaged.FocusableEnhance;
import com.caltefen.photoeditor.renderer.GLRenderer;
import com.caltefen.photoeditor.renderer.IPictureUpdater;

import java.util.Arrays;

/**
 * Places pictures picked from the gallery into the areas of a collage description, drawn over the
 * picture (the description's width x height spans the whole picture). A tap on an area opens the
 * gallery for it; while focus drawing is on, empty areas are shown lightened. Options: "collage"
 * Integer (description number, -1 none) and "area<i>" String (picture path, "" when empty).
 */
public class CollageEnhance extends FocusableEnhance implements View.OnClickListener {

	private static final int FILTER_ID = 50000;
	private static final String FILTER_NAME = "collages";
	private static final String PARAM_COLLAGE = "collage";
	private static final String PARAM_AREA = "area";
	/**
	 * This is the limit on the longest side when decoding: a 4000x3000 file gives inSampleSize
	 * 4000 / 1024 = 3, while any side up to 2047 pixels keeps 1.
	 */
	private static final int MAX_PICTURE_SIZE = 1024;

	/**
	 * Plain white at 30% alpha; with the blending set in applyFilter it lightens the picture under
	 * empty areas.
	 */
	private static final String emptyAreaFragmentShader =
		"precision mediump float;" +
		"void main()" +
		"{" +
		"gl_FragColor = vec4(1.0, 1.0, 1.0, 0.3);" +
		"}";

	private ICollageDescrCollection m_collages;
	private IImageGalleryExecutor m_galleryExecutor;
	private volatile int m_collageNum = -1;
	/**
	 * Written on the UI thread and read on the GL thread. applyFilter copies the background and
	 * paths into locals so that one frame works on one reference.
	 */
	private volatile ICollageBackground m_background;
	private volatile String[] m_pictures = new String[0];
	/**
	 * Area index of the last tap that hit an area; the gallery receiver writes into this slot.
	 */
	private int m_pickingArea;
	/**
	 * Height of the view from the latest touch event, used to turn the tap's top-down y into the
	 * viewport's bottom-up frame.
	 */
	private int m_viewHeight;
	private GestureDetector m_tapDetector;

	// GL thread: textures of the pictures of m_texturesFor, -1 where none
	private String[] m_texturesFor;
	private int[] m_textures;
	/**
	 * Path last attempted for each slot. It is set before decoding, so a file that fails to decode
	 * is not retried until the slot gets another path.
	 */
	private String[] m_loaded;
	private int m_pictureProgram;
	private int m_emptyAreaProgram;
	private final float[] m_projMtx = new float[16];

	public CollageEnhance(Context context, ICollageDescrCollection collages, IPictureUpdater updater) {
		super(context);
		setUpdeter(updater);
		m_collages = collages;
		// onSingleTapConfirmed fires only once the tap cannot be part of a double tap, so a double
		// tap does not open the gallery.
		m_tapDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				pickPictureAt(e.getX(), e.getY());
				return true;
			}
		});
	}

	public IGalleryResultResiver getGellaryResiver() {
		return new IGalleryResultResiver() {
			@Override
			public void getGalleryResult(String galleryResult) {
				// Stores the path into the array that is current when the gallery returns.
				// setCollage is not called, so loadTextures keeps the same array and uploads only
				// this slot.
				m_pictures[m_pickingArea] = galleryResult;
				m_updater.repaint();
			}
		};
	}

	public void setGalleryExecutor(IImageGalleryExecutor executor) {
		m_galleryExecutor = executor;
	}

	private void setCollage(int num) {
		m_collageNum = num;
		// A negative number clears the background and leaves an empty path array. Each call makes
		// a new array, which loadTextures takes as its cue to free the old textures. The
		// background is assigned before the array.
		m_background = num < 0 ? null : new BackgroundDescriptionParser(m_context)
				.getCollageDescription(m_collages.getCollageByNum(num).getJSONResId());
		m_pictures = new String[m_background == null ? 0 : m_background.getAreasCount()];
	}

	/** Opens the gallery for the area under a tap given in view pixels (y down). */
	private void pickPictureAt(float x, float y) {
		ICollageBackground bg = m_background;
		if (bg == null)
			return;
		// the viewport's y0 counts from the view's bottom
		int cx = (int) ((x - imgX0) / viewPortW * bg.getWidth());
		// Example: with imgX0 0, viewPortW 1080 and a collage 1000 wide, x 540 gives cx 500. With
		// view height 1920, imgY0 420 and viewPortH 1080, the viewport's top lies at 1920 - 420 -
		// 1080 = 420, so y 960 maps to (960 - 420) / 1080 = half the collage height.
		int cy = (int) ((y - (m_viewHeight - imgY0 - viewPortH)) / viewPortH * bg.getHeight());
		// Where areas overlap, the first area containing the point wins; a point in no area does
		// nothing.
		for (int i = 0; i < bg.getAreasCount(); i++) {
			if (bg.getAreasList()[i].getImageRect().contains(cx, cy)) {
				m_pickingArea = i;
				m_galleryExecutor.openImageGallery();
				return;
			}
		}
	}

	@Override
	public void setMouseParams(MotionEvent evt, int viewHeight) {
		m_viewHeight = viewHeight;
		// The detector sees the event before the base class handles it.
		m_tapDetector.onTouchEvent(evt);
		super.setMouseParams(evt, viewHeight);
	}

	@Override
	public View getToolbar() {
		// Inflated with no parent; each button's tag is its collage index, which onClick reads.
		View v = LayoutInflater.from(m_context).inflate(R.layout.photoeditor_toolbar_fragment, null, false);
		LinearLayout buttons = (LinearLayout) v.findViewById(R.id.phedt_toolbar_buttons_lo);
		for (int i = 0; i < m_collages.getToolCount(); i++) {
			ImageView btn = new ImageView(m_context);
			btn.setImageDrawable(m_collages.getCollageByNum(i).getButtonImage());
			btn.setTag(i);
			btn.setOnClickListener(this);
			buttons.addView(btn);
		}
		return v;
	}

	@Override
	public void onClick(View v) {
		// Choosing a collage, even the same one again, starts with all areas empty, because
		// setCollage makes a new path array.
		setCollage((Integer) v.getTag());
		if (m_chngStateListener != null)
			m_chngStateListener.OnChangedState(true);
		m_updater.repaint();
	}

	@Override
	public void initialize() {
		super.initialize();
		m_glProgram = createProgram(simpleVertexShader, simpleFragmentShader);
		// drawQuad feeds these programs the position and inputTextureCoordinate attributes and the
		// uMVPMatrix uniform, so normalDrawingVertexShader must declare them.
		m_pictureProgram = createProgram(normalDrawingVertexShader, simpleFragmentShader);
		m_emptyAreaProgram = createProgram(normalDrawingVertexShader, emptyAreaFragmentShader);
		// a new context has none of the old textures
		m_texturesFor = null;
	}

	/** Copies the picture into the destination, then draws the areas' visible rects over it. */
	@Override
	public void applyFilter(IGLBasePictureFilter.FilterParams params) {
		super.applyFilter(params);
		// Called on every frame, so the image parameters follow the current viewport and texture
		// size.
		setImageParams(params.viewPortX0, params.viewPortY0, params.viewPortWidth, params.viewPortHeight,
				params.texWidth, params.texHeight);

		ICollageBackground bg = m_background;
		String[] pictures = m_pictures;
		// setCollage assigns the background before the new array, so the GL thread can briefly see
		// a new background with the old array. The length check skips that frame instead of
		// indexing past the array.
		if (bg == null || pictures.length != bg.getAreasCount())
			return;
		loadTextures(pictures);

		// Drawing goes into the destination texture through a temporary framebuffer, which is
		// deleted at the end.
		int[] fb = createFrameBufer(params.texArray.get(params.destTexture).intValue());
		// The blend state is saved so that blending is turned off again only if it was off on
		// entry.
		boolean blend = GLES20.glIsEnabled(GLES20.GL_BLEND);
		GLES20.glEnable(GLES20.GL_BLEND);
		GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
		// collage pixels, y down
		Matrix.orthoM(m_projMtx, 0, 0, bg.getWidth(), bg.getHeight(), 0, -1, 1);

		for (int i = 0; i < pictures.length; i++) {
			// Empty areas are drawn only in focus mode, as the lightened shade; otherwise nothing
			// covers the picture there.
			if (m_textures[i] == -1 && !m_isFocusDrawing)
				continue;
			Rect img = bg.getAreasList()[i].getImageRect();
			for (Rect r : bg.getAreasList()[i].getVisableAreas()) {
				// The vertex order left-bottom, left-top, right-bottom, right-top lets the
				// triangle strip cover the rect with two triangles.
				float[] xy = { r.left, r.bottom, 0, r.left, r.top, 0, r.right, r.bottom, 0, r.right, r.top, 0 };
				float[] uv = new float[8];
				for (int k = 0; k < 4; k++) {
					// The picture is stretched over the whole image rect and only the visible rect
					// shows. For example, an image rect with left 100 and width 400 and a visible
					// rect with left 200 give u = (200 - 100) / 400 = 0.25.
					uv[2 * k] = (xy[3 * k] - img.left) / img.width();
					uv[2 * k + 1] = (xy[3 * k + 1] - img.top) / img.height();
				}
				drawQuad(m_textures[i], xy, uv);
			}
		}

		if (!blend)
			GLES20.glDisable(GLES20.GL_BLEND);
		GLES20.glDeleteFramebuffers(1, fb, 0);
		// glFinish returns only after every GL command issued so far has completed.
		GLES20.glFinish();
	}

	/** Draws the picture texture over the quad, or the empty-area shade when texture is -1. */
	private void drawQuad(int texture, float[] xy, float[] uv) {
		// Texture -1 selects the shade program, which takes no texture coordinates or sampler.
		int program = texture == -1 ? m_emptyAreaProgram : m_pictureProgram;
		GLES20.glUseProgram(program);
		int ph = GLES20.glGetAttribLocation(program, "position");
		GLES20.glEnableVertexAttribArray(ph);
		GLES20.glVertexAttribPointer(ph, 3, GLES20.GL_FLOAT, false, 12, GLRenderer.buffer(xy));
		int ta = GLES20.glGetAttribLocation(program, "inputTextureCoordinate");
		if (texture != -1) {
			GLES20.glEnableVertexAttribArray(ta);
			GLES20.glVertexAttribPointer(ta, 2, GLES20.GL_FLOAT, false, 0, GLRenderer.buffer(uv));
			// Unit 6 holds the pictures, both here and when loadTextures uploads them.
			GLES20.glActiveTexture(GLES20.GL_TEXTURE6);
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
			GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "inputImageTexture"), 6);
		}
		GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "uMVPMatrix"), 1, false, m_projMtx, 0);
		GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
		if (texture != -1)
			GLES20.glDisableVertexAttribArray(ta);
		GLES20.glDisableVertexAttribArray(ph);
		GLES20.glUseProgram(0);
	}

	/** Uploads the pictures not uploaded yet; a new pictures array (another collage) drops the old ones. */
	private void loadTextures(String[] pictures) {
		// Compared by reference: only a new array from setCollage resets the slots, while path
		// edits in the same array keep the textures already loaded.
		if (m_texturesFor != pictures) {
			if (m_texturesFor != null)
				for (int tex : m_textures)
					if (tex != -1)
						GLES20.glDeleteTextures(1, new int[] { tex }, 0);
			m_texturesFor = pictures;
			m_textures = new int[pictures.length];
			Arrays.fill(m_textures, -1);
			m_loaded = new String[pictures.length];
		}
		for (int i = 0; i < pictures.length; i++) {
			String path = pictures[i];
			// Null slots and paths already attempted are skipped, so each repaint decodes only
			// newly picked pictures.
			if (path == null || path.equals(m_loaded[i]))
				continue;
			m_loaded[i] = path;
			BitmapFactory.Options opts = new BitmapFactory.Options();
			// The first pass reads only the size into outWidth and outHeight, without allocating
			// pixels.
			opts.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(path, opts);
			opts.inSampleSize = Math.max(1, Math.max(opts.outWidth, opts.outHeight) / MAX_PICTURE_SIZE);
			opts.inJustDecodeBounds = false;
			Bitmap bmp = BitmapFactory.decodeFile(path, opts);
			// If the file cannot be decoded, the slot keeps whatever texture it had.
			if (bmp == null)
				continue;

			// The slot's previous texture is deleted before its replacement is uploaded.
			if (m_textures[i] != -1)
				GLES20.glDeleteTextures(1, new int[] { m_textures[i] }, 0);
			GLES20.glActiveTexture(GLES20.GL_TEXTURE6);
			m_textures[i] = GLRenderer.newTexture(0, 0, bmp);
			bmp.recycle();
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public Pair<String, Object>[] getFilterOptions() {
		String[] pictures = m_pictures;
		// One pair for the collage number plus one per area: three areas give collage, area0,
		// area1 and area2, with "" for empty slots.
		Pair<String, Object>[] res = new Pair[pictures.length + 1];
		res[0] = new Pair<String, Object>(PARAM_COLLAGE, m_collageNum);
		for (int i = 0; i < pictures.length; i++)
			res[i + 1] = new Pair<String, Object>(PARAM_AREA + i, pictures[i] == null ? "" : pictures[i]);
		return res;
	}

	/** Null leaves no collage chosen. Values may also be strings. */
	@Override
	public void setFilterOptions(Pair<String, Object>[] options) {
		// Two passes: the collage is set first so m_pictures has its final size before any area is
		// filled, whatever order the options come in. Empty strings are skipped, which leaves
		// those slots null.
		setCollage(-1);
		if (options == null)
			return;
		for (Pair<String, Object> option : options)
			if (option.first.equals(PARAM_COLLAGE))
				setCollage(Integer.parseInt(option.second.toString()));
		for (Pair<String, Object> option : options)
			if (option.first.startsWith(PARAM_AREA) && option.second.toString().length() > 0)
				m_pictures[Integer.parseInt(option.first.substring(PARAM_AREA.length()))] = option.second.toString();
	}

	@Override
	public String getFilterName() {
		return FILTER_NAME;
	}

	@Override
	public int getToolID() {
		return FILTER_ID;
	}

	/** Collages are opened by their own toolbar, not by an enhance button. */
	@Override
	public Drawable getButtonImage() {
		return null;
	}
}
