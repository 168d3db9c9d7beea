package com.caltefen.photoeditor.renderer;

import android.graphics.Bitmap;
import android.opengl.GLES20;

/**
 * The crop frame of GLRenderer. Its borders are in the picture's GL units, y up: x from -1 to 1,
 * y from -halfHeight to halfHeight. Touch points come in view pixels with y from the bottom. A
 * framing mode other than free keeps the frame at its aspect ratio; the frame always stays inside
 * the picture.
 */
public class CropTool {

    /** Width / height of the framing modes: 0 free, 1 square, 2 3x4, 3 9x16, 4 4x3, 5 16x9. */
    private static final float[] ASPECTS = {0, 1, 3f / 4, 9f / 16, 4f / 3, 16f / 9};
    private static final float MIN_SIZE = 0.1f;
    /** A border nearer than this many pixels to the touch is dragged alone (free mode). */
    private static final int GRAB_DISTANCE = 48;
    private static final float[] SHADE_COLOUR = {0, 0, 0, 0.5f};
    private static final float[] LINE_COLOUR = {1, 1, 1, 1};

    public float m_topBorder = 1;
    public float m_bottomBorder = -1;
    public float m_leftBorder = -1;
    public float m_rightBorder = 1;

    int m_mode;
    int m_iconTexture;

    private Bitmap m_icon;
    private float m_halfHeight = 1;
    private int m_x0, m_y0, m_width;
    /** Dragged borders: -1 left / bottom, 1 right / top, 0 none. */
    private int m_dragX, m_dragY;
    private float[] m_lines;
    private float[] m_shade;

    public void setTopBorder(float value) {
        m_topBorder = value;
    }

    public void setBottomBorder(float value) {
        m_bottomBorder = value;
    }

    public void setLeftBorder(float value) {
        m_leftBorder = value;
    }

    public void setRightBorder(float value) {
        m_rightBorder = value;
    }

    public void setIcon(Bitmap icon) {
        m_icon = icon;
        m_iconTexture = 0;
    }

    /** Sets the mode and the largest frame of its aspect, centred in the picture. */
    public void setFramingMode(int mode) {
        m_mode = mode;
        float w = 2, h = 2 * m_halfHeight;
        if (mode > 0) {
            if (w / ASPECTS[mode] > h) {
                w = h * ASPECTS[mode];
            } else {
                h = w / ASPECTS[mode];
            }
        }
        m_leftBorder = -w / 2;
        m_rightBorder = w / 2;
        m_bottomBorder = -h / 2;
        m_topBorder = h / 2;
        setLinesCoords();
    }

    /** Rebuilds the frame lines and the darkened outside from the borders. */
    public void setLinesCoords() {
        float l = m_leftBorder, r = m_rightBorder, b = m_bottomBorder, t = m_topBorder, h = m_halfHeight;
        m_lines = new float[] {l, b, l, t, r, t, r, b};
        float[][] outside = {{-1, t, 1, h}, {-1, -h, 1, b}, {-1, b, l, t}, {r, b, 1, t}};
        float[] shade = new float[outside.length * 12];
        for (int i = 0; i < outside.length; i++) {
            float[] q = outside[i];
            System.arraycopy(new float[] {q[0], q[1], q[0], q[3], q[2], q[1], q[2], q[1], q[0], q[3], q[2], q[3]}, 0, shade, i * 12, 12);
        }
        m_shade = shade;
    }

    /** Picks the border, or the corner, nearest to the touch; a framing mode always takes a corner. */
    public void beginDrag(float x, float y) {
        if (m_width == 0) {
            return;
        }
        float k = 2f / m_width;
        float gx = -1 + (x - m_x0) * k, gy = -m_halfHeight + (y - m_y0) * k;
        float dl = Math.abs(gx - m_leftBorder), dr = Math.abs(gx - m_rightBorder);
        float db = Math.abs(gy - m_bottomBorder), dt = Math.abs(gy - m_topBorder);
        m_dragX = dl < dr ? -1 : 1;
        m_dragY = db < dt ? -1 : 1;
        if (m_mode == 0) {
            boolean nearX = Math.min(dl, dr) < GRAB_DISTANCE * k, nearY = Math.min(db, dt) < GRAB_DISTANCE * k;
            if (nearX && !nearY) {
                m_dragY = 0;
            } else if (nearY && !nearX) {
                m_dragX = 0;
            }
        }
    }

    /** Moves the dragged borders to the touch. */
    public void setBorders(float x, float y) {
        if (m_width == 0 || (m_dragX == 0 && m_dragY == 0)) {
            return;
        }
        float k = 2f / m_width;
        float gx = -1 + (x - m_x0) * k, gy = -m_halfHeight + (y - m_y0) * k;
        if (m_dragX < 0) {
            m_leftBorder = Math.max(-1, Math.min(gx, m_rightBorder - MIN_SIZE));
        } else if (m_dragX > 0) {
            m_rightBorder = Math.min(1, Math.max(gx, m_leftBorder + MIN_SIZE));
        }
        if (m_dragY < 0) {
            m_bottomBorder = Math.max(-m_halfHeight, Math.min(gy, m_topBorder - MIN_SIZE));
        } else if (m_dragY > 0) {
            m_topBorder = Math.min(m_halfHeight, Math.max(gy, m_bottomBorder + MIN_SIZE));
        }
        if (m_mode > 0) {
            // The dragged corner comes back towards the opposite one until the aspect fits.
            float w = m_rightBorder - m_leftBorder, h = m_topBorder - m_bottomBorder;
            if (w / h > ASPECTS[m_mode]) {
                w = h * ASPECTS[m_mode];
            } else {
                h = w / ASPECTS[m_mode];
            }
            if (m_dragX < 0) {
                m_leftBorder = m_rightBorder - w;
            } else {
                m_rightBorder = m_leftBorder + w;
            }
            if (m_dragY < 0) {
                m_bottomBorder = m_topBorder - h;
            } else {
                m_topBorder = m_bottomBorder + h;
            }
        }
        setLinesCoords();
    }

    public void stopDrag() {
        m_dragX = m_dragY = 0;
    }

    /** Where the picture is on the screen (pixels, y from the bottom), its width and its half height in GL units. */
    void setPicture(int x0, int y0, int width, float halfHeight) {
        m_x0 = x0;
        m_y0 = y0;
        m_width = width;
        if (m_halfHeight != halfHeight || m_lines == null) {
            m_halfHeight = halfHeight;
            setLinesCoords();
        }
    }

    int iconMargin() {
        return m_icon != null ? m_icon.getWidth() / 2 : 0;
    }

    /** Draws the darkened outside, the frame lines and the corner icons. GL thread. */
    void draw(GLRenderer renderer, float[] mvp) {
        renderer.m_colour.draw(mvp, m_shade, GLES20.GL_TRIANGLES, SHADE_COLOUR);
        GLES20.glLineWidth(2);
        renderer.m_colour.draw(mvp, m_lines, GLES20.GL_LINE_LOOP, LINE_COLOUR);
        if (m_icon != null && m_width > 0) {
            if (m_iconTexture == 0) {
                m_iconTexture = GLRenderer.newTexture(0, 0, m_icon);
            }
            // half the icon's size in GL units, one unit being m_width / 2 pixels
            float w = (float) m_icon.getWidth() / m_width, h = (float) m_icon.getHeight() / m_width;
            for (float x : new float[] {m_leftBorder, m_rightBorder}) {
                for (float y : new float[] {m_bottomBorder, m_topBorder}) {
                    renderer.m_copy.draw(mvp, GLRenderer.rect(x - w, y - h, x + w, y + h), GLES20.GL_TRIANGLE_STRIP, null, m_iconTexture);
                }
            }
        }
    }
}
