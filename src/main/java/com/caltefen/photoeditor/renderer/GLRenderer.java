package com.caltefen.photoeditor.renderer;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;
import android.opengl.Matrix;
import android.os.Handler;

import com.caltefen.photoeditor.filters.IGLBasePictureFilter;
import com.caltefen.photoeditor.filters.SimplePictureFilter;
import com.caltefen.photoeditor.frames.IGLPicturesFrame;
import com.caltefen.photoeditor.frames.IPicturesFrame;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Draws the edited picture with OpenGL ES 2.0 and applies the editing operations to it.
 *
 * The picture lives in texArray: srcTexture holds it with every applied operation, destTexture
 * the result of the filter being previewed. Picture coordinates are GL units with y up: x from -1
 * to 1, y from -height/width to height/width of the current picture. Row 0 of every texture is the
 * picture's top row, so passes into a texture draw y flipped and glReadPixels gives the rows in
 * bitmap order. texW and texH keep the source picture's size, the reference of the history's crop
 * fractions (PhotoGLSurfaceView.fillActionQueue / actionQueueToJSON).
 *
 * Messages to msgSender (what): 1 replay the history (a surface exists and isHistory is set),
 * 2 history replayed, 4 frame loaded, 7 picture changed, 8 new filter rendered, 9 frame applied,
 * 10 preview image ready, 11 first picture drawn on this surface, 12 frame applied during the
 * history, 13 frame loading error. Nothing is sent while making a preview, except 10.
 */
public class GLRenderer implements GLSurfaceView.Renderer {

    public Handler msgSender;

    public boolean canShowFrame, frameLoadingError, showCropFrame, applyFrame;
    public boolean isHorizFlipped, isVertFlipped, makingPreview;
    public volatile boolean isHistory, savePicture, makingCollage;
    public Bitmap resultImage;

    /** Placement of the picture inside the shown frame: degrees clockwise, scale, GL units. */
    public float pictureInFrameAngle, pictureInFrameScale = 1, pictureInFrameOffsetX, pictureInFrameOffsetY;
    /** Rotation previewed until applyRotation, degrees anticlockwise. */
    public float totalAngle;
    /** Size of the source picture given to setBitmap. */
    public int texW, texH;
    /** Where the picture is drawn on the surface: pixels, from the bottom left. */
    public int viewPortX0, viewPortY0, viewPortWidth, viewPortHeight;
    public CropTool cropTool = new CropTool();

    private static final float FRAME_SCALE_STEP = 1.05f;
    private static final int PREVIEW_SIZE = 320;

    /** The mask's red channel mixes the frame (0) with the picture (1); picMatrix maps frame to picture coordinates. */
    private static final String FRAME_SHADER =
        "precision mediump float;" +
        "varying highp vec2 textureCoordinate;" +
        "uniform sampler2D inputImageTexture;" +
        "uniform sampler2D inputImageTexture2;" +
        "uniform sampler2D inputImageTexture3;" +
        "uniform highp mat4 picMatrix;" +
        "void main()" +
        "{" +
        "highp vec2 p = (picMatrix * vec4(textureCoordinate, 0.0, 1.0)).xy;" +
        "vec4 picture = texture2D(inputImageTexture3, p);" +
        "if (p.x < 0.0 || p.x > 1.0 || p.y < 0.0 || p.y > 1.0) picture = vec4(0.0, 0.0, 0.0, 1.0);" +
        "gl_FragColor = mix(texture2D(inputImageTexture, textureCoordinate), picture, texture2D(inputImageTexture2, textureCoordinate).r);" +
        "}";

    private static final String COLOUR_SHADER =
        "precision mediump float;" +
        "uniform vec4 color;" +
        "void main()" +
        "{" +
        "gl_FragColor = color;" +
        "}";

    /** Texture coordinates of a rect(): the top corners get v = 0. */
    private static final FloatBuffer QUAD_UV = buffer(0, 1, 0, 0, 1, 1, 1, 0);

    final Pass m_copy = new Pass(null);
    final Pass m_colour = new Pass(COLOUR_SHADER);
    private final Pass m_frame = new Pass(FRAME_SHADER);
    private final IGLBasePictureFilter.FilterParams m_params = new IGLBasePictureFilter.FilterParams();

    private List<Integer> m_texArray = new ArrayList<Integer>(Arrays.asList(0, 0));
    private int m_src = 0;
    private int m_dest = 1;
    private volatile Bitmap m_source;
    private volatile boolean m_sourceChanged, m_showSource, m_hasFrame;
    private volatile IGLBasePictureFilter m_filter;
    private volatile boolean m_filterNew;
    private boolean m_filterRendered, m_squareFrame, m_historySent, m_gallerySent;
    private int m_frameTex, m_maskTex;
    /** Size of the current picture. */
    private int m_width, m_height;
    private int m_surfW, m_surfH;
    private final float[] m_screen = new float[16];
    private Object[] m_saved;

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // A new context has none of the old programs and textures: they are rebuilt and the
        // history is replayed.
        m_copy.initialize();
        m_colour.initialize();
        m_frame.initialize();
        m_texArray.set(0, 0);
        m_texArray.set(1, 0);
        m_frameTex = m_maskTex = 0;
        cropTool.m_iconTexture = 0;
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        setDefaultValues();
        isHistory = true;
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        m_surfW = width;
        m_surfH = height;
        m_gallerySent = false;
        if (isHistory) {
            m_historySent = true;
            send(1);
        }
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        if (m_sourceChanged) {
            setDefaultValues();
        }
        if (!isHistory) {
            m_historySent = false;
        } else if (!m_historySent) {
            m_historySent = true;
            send(1);
        }

        int tex = result();
        if (savePicture) {
            resultImage = readTexture(tex, m_width, m_height);
            savePicture = false;
        }

        Bitmap source = m_showSource ? m_source : null;
        m_showSource = false;
        int w = source != null ? source.getWidth() : m_width;
        int h = source != null ? source.getHeight() : m_height;
        boolean turned = source == null && quarterTurns() % 2 == 1;
        updateViewPort(turned ? h : w, turned ? w : h);

        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        GLES20.glViewport(0, 0, m_surfW, m_surfH);
        GLES20.glClearColor(0, 0, 0, 0);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
        if (w == 0 || h == 0 || m_surfW == 0 || m_surfH == 0) {
            return;
        }
        if (source != null) {
            int shown = newTexture(0, 0, source);
            drawPicture(m_screen, identity(), shown, (float) h / w);
            deleteTexture(shown);
        } else if (m_hasFrame) {
            drawFrame(m_screen, tex);
        } else {
            drawPicture(m_screen, turnModel(), tex, halfHeight());
        }
        if (showCropFrame) {
            cropTool.draw(this, m_screen);
        }
        if (!m_gallerySent) {
            m_gallerySent = true;
            send(11);
        }
    }

    /**
     * The picture to edit; texW and texH take its size at once, the upload happens on the GL
     * thread with the next frame or setDefaultValues.
     */
    public void setBitmap(Bitmap bitmap) {
        m_source = bitmap;
        texW = bitmap != null ? bitmap.getWidth() : 0;
        texH = bitmap != null ? bitmap.getHeight() : 0;
        m_historySent = false;
        m_sourceChanged = true;
    }

    /** Back to the unedited picture: no rotation, filter or frame. GL thread. */
    public void setDefaultValues() {
        m_sourceChanged = false;
        discardRotation();
        m_filter = null;
        releaseFrame();
        applyFrame = false;
        Bitmap source = m_source;
        if (source != null) {
            setPicture(newTexture(0, 0, source), source.getWidth(), source.getHeight());
        }
    }

    public void sendStopProcHistoryMsg() {
        send(2);
    }

    public void renderRequest() {
        send(7);
    }

    public float getLeft() {
        return -1;
    }

    public float getTop() {
        return halfHeight();
    }

    public float getRight() {
        return 1;
    }

    public float getBottom() {
        return -halfHeight();
    }

    /** Draws the source picture once, with the next frame. */
    public void showSrcPic() {
        m_showSource = true;
    }

    // ---- rotation

    /** Turns the previewed picture, or the picture inside a shown frame (then clockwise). */
    public void rotate(float angle) {
        if (m_hasFrame) {
            pictureInFrameAngle += angle;
        } else {
            totalAngle = (totalAngle + angle) % 360;
        }
    }

    public void vFlip() {
        isVertFlipped = !isVertFlipped;
    }

    public void hFlip() {
        isHorizFlipped = !isHorizFlipped;
    }

    public void discardRotation() {
        totalAngle = 0;
        isHorizFlipped = isVertFlipped = false;
    }

    /** Bakes the previewed rotation and flips into the picture. GL thread. */
    public void applyRotation() {
        int turns = quarterTurns();
        if (m_width > 0 && m_height > 0 && (turns != 0 || isHorizFlipped || isVertFlipped)) {
            boolean turned = turns % 2 == 1;
            int w = turned ? m_height : m_width;
            int h = turned ? m_width : m_height;
            float halfH = (float) h / w;
            int tex = newTexture(w, h, null);
            int[] fb = target(tex, w, h);
            drawPicture(flipped(-1, -halfH, 1, halfH), turnModel(), m_texArray.get(m_src), halfHeight());
            GLES20.glDeleteFramebuffers(1, fb, 0);
            setPicture(tex, w, h);
        }
        discardRotation();
    }

    // ---- crop

    public void showCropFrame() {
        cropTool.setPicture(viewPortX0, viewPortY0, viewPortWidth, halfHeight());
        if (!showCropFrame) {
            cropTool.setFramingMode(cropTool.m_mode);
        }
        showCropFrame = true;
    }

    /** Replaces the picture with the part inside the crop tool's borders. GL thread. */
    public void crop() {
        float l = cropTool.m_leftBorder, r = cropTool.m_rightBorder;
        float b = cropTool.m_bottomBorder, t = cropTool.m_topBorder;
        if (m_width == 0 || l >= r || b >= t) {
            return;
        }
        int w = Math.max(1, Math.round((r - l) * m_width / 2));
        int h = Math.max(1, Math.round((t - b) * m_width / 2));
        int tex = newTexture(w, h, null);
        int[] fb = target(tex, w, h);
        drawPicture(flipped(l, b, r, t), identity(), m_texArray.get(m_src), halfHeight());
        GLES20.glDeleteFramebuffers(1, fb, 0);
        setPicture(tex, w, h);
    }

    // ---- filters

    /** The filter previewed from the next frame on; it renders src into dest. */
    public void applyFilter(IGLBasePictureFilter filter) {
        m_filter = filter;
        m_filterNew = true;
        m_filterRendered = false;
    }

    public void applyEnhance(IGLBasePictureFilter enhance) {
        applyFilter(enhance);
    }

    /** GL thread. */
    public void renderCurentFilter() {
        IGLBasePictureFilter filter = m_filter;
        if (filter == null || m_width == 0 || m_height == 0) {
            return;
        }
        boolean fresh = m_filterNew;
        if (fresh) {
            m_filterNew = false;
            filter.initialize();
        }
        IGLBasePictureFilter.FilterParams p = m_params;
        p.viewPortX0 = viewPortX0;
        p.viewPortY0 = viewPortY0;
        p.viewPortWidth = viewPortWidth;
        p.viewPortHeight = viewPortHeight;
        p.texWidth = m_width;
        p.texHeight = m_height;
        p.glWidth = 2;
        p.glHeight = 2 * halfHeight();
        p.texArray = m_texArray;
        p.srcTexture = m_src;
        p.destTexture = m_dest;
        float h = halfHeight();
        p.canvasCoords = buffer(-1, -h, 0, -1, h, 0, 1, -h, 0, 1, h, 0);
        p.texCoords = buffer(0, 0, 0, 1, 1, 0, 1, 1);
        float[] projection = new float[16], view = new float[16];
        Matrix.orthoM(projection, 0, -1, 1, -h, h, -10, 10);
        Matrix.setLookAtM(view, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0);
        p.mvpMatrix = new float[16];
        Matrix.multiplyMM(p.mvpMatrix, 0, projection, 0, view, 0);
        p.useFullColor = true;

        GLES20.glViewport(0, 0, m_width, m_height);
        filter.applyFilter(p);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        m_filterRendered = true;
        makingCollage = false;
        if (fresh && !makingPreview) {
            send(8);
        }
    }

    /** The filter's result becomes the picture. GL thread. */
    public void addAppliedFilter() {
        if (m_filter == null || m_width == 0 || m_height == 0) {
            return;
        }
        if (!m_filterRendered) {
            renderCurentFilter();
        }
        int t = m_src;
        m_src = m_dest;
        m_dest = t;
        m_filter = null;
    }

    public void discardFilter() {
        m_filter = null;
    }

    // ---- frames

    /** Loads the frame and its mask (they may be downloaded here) and shows it. GL thread. */
    public void addFrame(IGLPicturesFrame frame) {
        Bitmap picture = frame != null ? frame.getBitmap() : null;
        Bitmap mask = picture != null ? frame.getMask() : null;
        releaseFrame();
        if (picture == null || mask == null) {
            if (!makingPreview) {
                frameLoadingError = true;
                send(13);
            }
            return;
        }
        m_frameTex = newTexture(0, 0, picture);
        m_maskTex = newTexture(0, 0, mask);
        m_squareFrame = frame instanceof IPicturesFrame && !((IPicturesFrame) frame).isScalable();
        pictureInFrameAngle = pictureInFrameOffsetX = pictureInFrameOffsetY = 0;
        pictureInFrameScale = 1;
        m_hasFrame = true;
        if (!makingPreview && (!isHistory || canShowFrame)) {
            send(4);
        }
    }

    public void deleteFrame() {
        m_hasFrame = false;
    }

    public void incFrameScale() {
        pictureInFrameScale *= FRAME_SCALE_STEP;
    }

    public void decFrameScale() {
        pictureInFrameScale /= FRAME_SCALE_STEP;
    }

    /** Moves the picture inside the frame by screen pixels (dy up). */
    public void moveFrame(float dx, float dy) {
        if (viewPortWidth > 0) {
            pictureInFrameOffsetX += dx * 2 / viewPortWidth;
            pictureInFrameOffsetY += dy * 2 / viewPortWidth;
        }
    }

    /**
     * With applyFrame set, the picture becomes the picture placed in the frame: the frame's size,
     * a square of the shorter side for a frame that is not scalable. GL thread.
     */
    public void applyFrame() {
        if (applyFrame && m_hasFrame && m_width > 0 && m_height > 0) {
            int w = m_squareFrame ? Math.min(m_width, m_height) : m_width;
            int h = m_squareFrame ? w : m_height;
            float fw = frameHalfWidth(), fh = frameHalfHeight();
            int tex = newTexture(w, h, null);
            int[] fb = target(tex, w, h);
            drawFrame(flipped(-fw, -fh, fw, fh), m_texArray.get(m_src));
            GLES20.glDeleteFramebuffers(1, fb, 0);
            setPicture(tex, w, h);
            releaseFrame();
        }
        applyFrame = false;
        if (!makingPreview) {
            send(isHistory ? 12 : 9);
        }
    }

    // ---- previews

    /**
     * Until stopPreviewCreating the operations work on a small copy of source (null: the editor's
     * source picture); the editor's state is kept aside. GL thread.
     */
    public void startPreviewCreating(Bitmap source) {
        m_saved = new Object[] {m_texArray, m_src, m_dest, m_width, m_height, m_filter, m_filterNew, m_filterRendered,
                m_frameTex, m_maskTex, m_hasFrame, m_squareFrame, isHorizFlipped, isVertFlipped,
                new float[] {totalAngle, pictureInFrameAngle, pictureInFrameScale, pictureInFrameOffsetX, pictureInFrameOffsetY,
                        cropTool.m_leftBorder, cropTool.m_rightBorder, cropTool.m_bottomBorder, cropTool.m_topBorder}};
        makingPreview = true;
        m_texArray = new ArrayList<Integer>(Arrays.asList(0, 0));
        m_src = 0;
        m_dest = 1;
        m_frameTex = m_maskTex = 0;
        m_hasFrame = false;
        m_filter = null;
        discardRotation();
        Bitmap picture = source != null ? source : m_source;
        if (picture != null) {
            float k = Math.min(1, (float) PREVIEW_SIZE / Math.max(picture.getWidth(), picture.getHeight()));
            Bitmap small = Bitmap.createScaledBitmap(picture, Math.max(1, Math.round(picture.getWidth() * k)),
                    Math.max(1, Math.round(picture.getHeight() * k)), true);
            setPicture(newTexture(0, 0, small), small.getWidth(), small.getHeight());
            if (small != picture) {
                small.recycle();
            }
        }
    }

    /** Puts resultImage through glReadPixels when readBack is set. GL thread. */
    public void renderToTexture(boolean readBack) {
        int tex = result();
        if (readBack) {
            resultImage = readTexture(tex, m_width, m_height);
        }
    }

    @SuppressWarnings("unchecked")
    public void stopPreviewCreating() {
        deleteTexture(m_texArray.get(0));
        deleteTexture(m_texArray.get(1));
        releaseFrame();
        Object[] s = m_saved;
        m_texArray = (List<Integer>) s[0];
        m_src = (Integer) s[1];
        m_dest = (Integer) s[2];
        m_width = (Integer) s[3];
        m_height = (Integer) s[4];
        m_filter = (IGLBasePictureFilter) s[5];
        m_filterNew = (Boolean) s[6];
        m_filterRendered = (Boolean) s[7];
        m_frameTex = (Integer) s[8];
        m_maskTex = (Integer) s[9];
        m_hasFrame = (Boolean) s[10];
        m_squareFrame = (Boolean) s[11];
        isHorizFlipped = (Boolean) s[12];
        isVertFlipped = (Boolean) s[13];
        float[] f = (float[]) s[14];
        totalAngle = f[0];
        pictureInFrameAngle = f[1];
        pictureInFrameScale = f[2];
        pictureInFrameOffsetX = f[3];
        pictureInFrameOffsetY = f[4];
        cropTool.m_leftBorder = f[5];
        cropTool.m_rightBorder = f[6];
        cropTool.m_bottomBorder = f[7];
        cropTool.m_topBorder = f[8];
        m_saved = null;
        makingPreview = false;
        send(10);
    }

    // ---- helpers

    private void send(int what) {
        if (msgSender != null) {
            msgSender.sendEmptyMessage(what);
        }
    }

    private float halfHeight() {
        return m_width > 0 ? (float) m_height / m_width : 1;
    }

    private int quarterTurns() {
        return Math.round(totalAngle / 90) & 3;
    }

    /** The texture with what is shown: the filter's result while a filter is previewed. */
    private int result() {
        if (m_filter == null || m_width == 0 || m_height == 0) {
            return m_texArray.get(m_src);
        }
        renderCurentFilter();
        return m_texArray.get(m_dest);
    }

    /** A new picture texture in src (and a new dest of its size); the old ones are deleted. */
    private void setPicture(int tex, int w, int h) {
        deleteTexture(m_texArray.get(m_src));
        deleteTexture(m_texArray.get(m_dest));
        m_texArray.set(m_src, tex);
        m_texArray.set(m_dest, newTexture(w, h, null));
        m_width = w;
        m_height = h;
    }

    private void releaseFrame() {
        deleteTexture(m_frameTex);
        deleteTexture(m_maskTex);
        m_frameTex = m_maskTex = 0;
        m_hasFrame = false;
    }

    private float frameHalfWidth() {
        return m_squareFrame ? Math.min(1, halfHeight()) : 1;
    }

    private float frameHalfHeight() {
        return m_squareFrame ? Math.min(1, halfHeight()) : halfHeight();
    }

    /** Fits the w x h picture into the surface, leaving room for the crop tool's corner icons. */
    private void updateViewPort(int w, int h) {
        if (m_surfW <= 0 || m_surfH <= 0) {
            return;
        }
        float ratio = w > 0 && h > 0 ? (float) w / h : 1;
        int margin = Math.min(cropTool.iconMargin(), Math.min(m_surfW, m_surfH) / 4);
        int aw = m_surfW - 2 * margin, ah = m_surfH - 2 * margin;
        if ((float) aw / ah > ratio) {
            viewPortHeight = ah;
            viewPortWidth = Math.max(1, Math.round(ah * ratio));
        } else {
            viewPortWidth = aw;
            viewPortHeight = Math.max(1, Math.round(aw / ratio));
        }
        viewPortX0 = (m_surfW - viewPortWidth) / 2;
        viewPortY0 = (m_surfH - viewPortHeight) / 2;
        // The projection covers the whole surface, one GL unit being viewPortWidth / 2 pixels.
        float k = 2f / viewPortWidth;
        Matrix.orthoM(m_screen, 0, -1 - viewPortX0 * k, -1 + (m_surfW - viewPortX0) * k,
                -1 / ratio - viewPortY0 * k, -1 / ratio + (m_surfH - viewPortY0) * k, -10, 10);
        cropTool.setPicture(viewPortX0, viewPortY0, viewPortWidth, halfHeight());
    }

    /** The previewed rotation and flips, scaled so that a quarter turn fills the turned view port. */
    private float[] turnModel() {
        float[] m = identity();
        float s = quarterTurns() % 2 == 1 ? 1 / halfHeight() : 1;
        Matrix.scaleM(m, 0, isHorizFlipped ? -s : s, isVertFlipped ? -s : s, 1);
        Matrix.rotateM(m, 0, totalAngle, 0, 0, 1);
        return m;
    }

    private void drawPicture(float[] projection, float[] model, int tex, float halfH) {
        float[] mvp = new float[16];
        Matrix.multiplyMM(mvp, 0, projection, 0, model, 0);
        m_copy.draw(mvp, rect(-1, -halfH, 1, halfH), GLES20.GL_TRIANGLE_STRIP, null, tex);
    }

    /** The frame with the picture placed in it through the mask. */
    private void drawFrame(float[] mvp, int picture) {
        float fw = frameHalfWidth(), fh = frameHalfHeight();
        // frame texture coordinates -> frame GL units -> picture GL units -> picture texture coordinates
        float[] m = identity();
        Matrix.translateM(m, 0, 0.5f, 0.5f, 0);
        Matrix.scaleM(m, 0, 0.5f, -0.5f / halfHeight(), 1);
        Matrix.rotateM(m, 0, pictureInFrameAngle, 0, 0, 1);
        Matrix.scaleM(m, 0, 1 / pictureInFrameScale, 1 / pictureInFrameScale, 1);
        Matrix.translateM(m, 0, -pictureInFrameOffsetX - fw, -pictureInFrameOffsetY + fh, 0);
        Matrix.scaleM(m, 0, 2 * fw, -2 * fh, 1);
        m_frame.draw(mvp, rect(-fw, -fh, fw, fh), GLES20.GL_TRIANGLE_STRIP, m, m_frameTex, m_maskTex, picture);
    }

    /** Binds a framebuffer drawing into tex, cleared, with a w x h view port. */
    private int[] target(int tex, int w, int h) {
        int[] fb = m_copy.target(tex);
        GLES20.glViewport(0, 0, w, h);
        GLES20.glClearColor(0, 0, 0, 0);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        return fb;
    }

    private Bitmap readTexture(int tex, int w, int h) {
        w = Math.max(w, 1);
        h = Math.max(h, 1);
        ByteBuffer pixels = ByteBuffer.allocateDirect(w * h * 4).order(ByteOrder.nativeOrder());
        int[] fb = m_copy.target(tex);
        GLES20.glReadPixels(0, 0, w, h, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixels);
        GLES20.glDeleteFramebuffers(1, fb, 0);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        pixels.rewind();
        bitmap.copyPixelsFromBuffer(pixels);
        return bitmap;
    }

    /** An orthographic projection of the rect, y flipped for drawing into a texture. */
    private static float[] flipped(float l, float b, float r, float t) {
        float[] m = new float[16];
        Matrix.orthoM(m, 0, l, r, t, b, -10, 10);
        return m;
    }

    private static float[] identity() {
        float[] m = new float[16];
        Matrix.setIdentityM(m, 0);
        return m;
    }

    /** A triangle strip over the rect: bottom left, top left, bottom right, top right. */
    static float[] rect(float l, float b, float r, float t) {
        return new float[] {l, b, l, t, r, b, r, t};
    }

    public static FloatBuffer buffer(float... values) {
        FloatBuffer fb = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        fb.put(values);
        fb.position(0);
        return fb;
    }

    /** A w x h RGBA texture, or one holding bitmap. */
    public static int newTexture(int w, int h, Bitmap bitmap) {
        int[] id = new int[1];
        GLES20.glGenTextures(1, id, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, id[0]);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        if (bitmap != null) {
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
        } else {
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, w, h, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
        }
        return id[0];
    }

    static void deleteTexture(int id) {
        if (id != 0) {
            GLES20.glDeleteTextures(1, new int[] {id}, 0);
        }
    }

    /** One shader program: SimplePictureFilter's vertex shader with the given fragment shader. */
    static class Pass extends SimplePictureFilter {

        private static final String[] SAMPLERS = {"inputImageTexture", "inputImageTexture2", "inputImageTexture3"};
        private final String m_shader;

        Pass(String fragmentShader) {
            super(null);
            m_shader = fragmentShader;
        }

        @Override
        protected String getFragmentShader() {
            return m_shader != null ? m_shader : super.getFragmentShader();
        }

        @Override
        public String getFilterName() {
            return null;
        }

        @Override
        public int getToolID() {
            return 0;
        }

        @Override
        public Drawable getButtonImage() {
            return null;
        }

        int[] target(int tex) {
            return createFrameBufer(tex);
        }

        /**
         * Draws the x, y vertices; textures go to units 0, 1, 2 with the rect() texture
         * coordinates. uniform: 4 floats set "color", 16 set "picMatrix".
         */
        void draw(float[] mvp, float[] xy, int mode, float[] uniform, int... textures) {
            if (!m_isInit) {
                initialize();
            }
            GLES20.glUseProgram(m_glProgram);
            // The vertex shader computes position * uMVPMatrix, hence the transposed matrix.
            float[] transposed = new float[16];
            Matrix.transposeM(transposed, 0, mvp, 0);
            GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(m_glProgram, "uMVPMatrix"), 1, false, transposed, 0);
            int position = GLES20.glGetAttribLocation(m_glProgram, "position");
            GLES20.glEnableVertexAttribArray(position);
            GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 0, buffer(xy));
            int uv = GLES20.glGetAttribLocation(m_glProgram, "inputTextureCoordinate");
            if (textures.length > 0) {
                GLES20.glEnableVertexAttribArray(uv);
                GLES20.glVertexAttribPointer(uv, 2, GLES20.GL_FLOAT, false, 0, QUAD_UV);
            }
            for (int i = 0; i < textures.length; i++) {
                GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + i);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[i]);
                GLES20.glUniform1i(GLES20.glGetUniformLocation(m_glProgram, SAMPLERS[i]), i);
            }
            if (uniform != null && uniform.length == 4) {
                GLES20.glUniform4fv(GLES20.glGetUniformLocation(m_glProgram, "color"), 1, uniform, 0);
            } else if (uniform != null) {
                GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(m_glProgram, "picMatrix"), 1, false, uniform, 0);
            }
            GLES20.glDrawArrays(mode, 0, xy.length / 2);
            if (textures.length > 0) {
                GLES20.glDisableVertexAttribArray(uv);
            }
            GLES20.glDisableVertexAttribArray(position);
            GLES20.glUseProgram(0);
        }
    }
}
