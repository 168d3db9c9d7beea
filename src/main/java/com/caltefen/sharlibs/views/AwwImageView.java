package com.caltefen.sharlibs.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * An ImageView showing its picture fitted and centred, which a pinch zooms (1x to 3x) and a drag
 * pans. The picture is kept centred on an axis where it is smaller than the view, and its edges
 * are kept at the view's edges otherwise. A single tap on the picture reaches the
 * OnPhotoTapListener with x and y as fractions (0..1) of the picture's width and height.
 */
public class AwwImageView extends ImageView {

    private static final float MIN_SCALE = 1f;
    private static final float MAX_SCALE = 3f;

    /**
     * m_baseMatrix fits the picture into the view; m_suppMatrix holds the user's zoom and pan.
     */
    private final Matrix m_baseMatrix = new Matrix();
    private final Matrix m_suppMatrix = new Matrix();
    private final Matrix m_drawMatrix = new Matrix();
    private final float[] m_values = new float[9];

    private final ScaleGestureDetector m_scaleDetector;
    private final GestureDetector m_gestureDetector;
    private PhotoViewAttacher.OnPhotoTapListener m_photoTapListener;

    public AwwImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
        m_scaleDetector = new ScaleGestureDetector(context,
                new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                    @Override
                    public boolean onScale(ScaleGestureDetector detector) {
                        float scale = getScale();
                        float factor = Math.max(MIN_SCALE / scale,
                                Math.min(detector.getScaleFactor(), MAX_SCALE / scale));
                        m_suppMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                        update();
                        return true;
                    }
                });
        m_gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                m_suppMatrix.postTranslate(-distanceX, -distanceY);
                update();
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                RectF rect = getDisplayRect();
                if (m_photoTapListener != null && rect != null && rect.contains(e.getX(), e.getY())) {
                    m_photoTapListener.onPhotoTap(AwwImageView.this,
                            (e.getX() - rect.left) / rect.width(), (e.getY() - rect.top) / rect.height());
                }
                return true;
            }
        });
    }

    public void setOnPhotoTapListener(PhotoViewAttacher.OnPhotoTapListener listener) {
        m_photoTapListener = listener;
    }

    /**
     * A new picture starts fitted, without zoom.
     */
    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        resetMatrix();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        resetMatrix();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        m_scaleDetector.onTouchEvent(event);
        m_gestureDetector.onTouchEvent(event);
        // While zoomed or pinched, the drag pans the picture instead of turning the pager's page.
        if (getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(getScale() > MIN_SCALE || event.getPointerCount() > 1);
        }
        return true;
    }

    private void resetMatrix() {
        m_suppMatrix.reset();
        m_baseMatrix.reset();
        Drawable d = getDrawable();
        if (d != null && d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0) {
            m_baseMatrix.setRectToRect(new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight()),
                    new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
        }
        update();
    }

    private float getScale() {
        m_suppMatrix.getValues(m_values);
        return m_values[Matrix.MSCALE_X];
    }

    private Matrix getDrawMatrix() {
        m_drawMatrix.set(m_baseMatrix);
        m_drawMatrix.postConcat(m_suppMatrix);
        return m_drawMatrix;
    }

    /**
     * Where the picture is drawn in view coordinates, or null without a picture.
     */
    private RectF getDisplayRect() {
        Drawable d = getDrawable();
        if (d == null) {
            return null;
        }
        RectF rect = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        getDrawMatrix().mapRect(rect);
        return rect;
    }

    private void update() {
        RectF rect = getDisplayRect();
        if (rect != null) {
            m_suppMatrix.postTranslate(shift(rect.left, rect.right, getWidth()),
                    shift(rect.top, rect.bottom, getHeight()));
        }
        setImageMatrix(getDrawMatrix());
    }

    /**
     * The move along one axis that centres a picture shorter than the view, or else closes a gap
     * between a picture edge and the view edge.
     */
    private static float shift(float start, float end, int size) {
        if (end - start <= size) {
            return (size - (end - start)) / 2 - start;
        }
        if (start > 0) {
            return -start;
        }
        if (end < size) {
            return size - end;
        }
        return 0;
    }
}
