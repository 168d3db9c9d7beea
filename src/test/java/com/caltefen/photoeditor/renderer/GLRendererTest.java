package com.caltefen.photoeditor.renderer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class GLRendererTest {

    private static final float E = 1e-4f;

    /** A 4:3 picture on a 400 x 300 view port (one GL unit = 200 px). */
    private static CropTool cropTool(int mode) {
        CropTool tool = new CropTool();
        tool.setPicture(0, 0, 400, 0.75f);
        tool.setFramingMode(mode);
        return tool;
    }

    private static void assertInside(CropTool t) {
        assertTrue(t.m_leftBorder >= -1 - E && t.m_rightBorder <= 1 + E);
        assertTrue(t.m_bottomBorder >= -0.75f - E && t.m_topBorder <= 0.75f + E);
    }

    @Test
    public void framingModesKeepTheirAspectInsideThePicture() {
        float[] aspects = {1, 3f / 4, 9f / 16, 4f / 3, 16f / 9};
        for (int mode = 1; mode <= 5; mode++) {
            CropTool t = cropTool(mode);
            assertInside(t);
            assertEquals(aspects[mode - 1], (t.m_rightBorder - t.m_leftBorder) / (t.m_topBorder - t.m_bottomBorder), E);

            // the top right corner dragged far out of the picture
            t.beginDrag(390, 290);
            t.setBorders(1000, 1000);
            t.stopDrag();
            assertInside(t);
            assertEquals(aspects[mode - 1], (t.m_rightBorder - t.m_leftBorder) / (t.m_topBorder - t.m_bottomBorder), E);
        }
    }

    @Test
    public void freeFramingDragsTheNearestBorderOnly() {
        CropTool t = cropTool(0);
        // on the left border, halfway up: x = -1 + 100 / 200 = -0.5 after the drag
        t.beginDrag(2, 150);
        t.setBorders(100, 10);
        assertEquals(-0.5f, t.m_leftBorder, E);
        assertEquals(1, t.m_rightBorder, E);
        assertEquals(0.75f, t.m_topBorder, E);
        assertEquals(-0.75f, t.m_bottomBorder, E);
        // past the right border the left one stops short of it
        t.setBorders(500, 10);
        assertTrue(t.m_leftBorder < t.m_rightBorder);
    }

    @Test
    public void operationsKeepThePictureSizeAndTheSurfaceGetsTheResult() {
        final List<Integer> sent = new ArrayList<Integer>();
        GLRenderer r = new GLRenderer();
        r.msgSender = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                sent.add(msg.what);
            }
        };
        r.setBitmap(Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888));
        r.onSurfaceCreated(null, null);
        r.onSurfaceChanged(null, 600, 800);
        r.onDrawFrame(null);
        r.onDrawFrame(null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, sent.size());
        assertEquals(1, (int) sent.get(0)); // replay the history
        assertEquals(11, (int) sent.get(1)); // first picture drawn, sent once

        r.rotate(90);
        r.hFlip();
        r.applyRotation();
        assertEquals(0, r.totalAngle, 0);
        assertFalse(r.isHorizFlipped);
        assertEquals(1.5f, r.getTop(), E);
        assertSize(200, 300, result(r));

        // the upper half of the 200 x 300 picture
        r.cropTool.setLeftBorder(-1);
        r.cropTool.setRightBorder(1);
        r.cropTool.setTopBorder(1.5f);
        r.cropTool.setBottomBorder(0);
        r.crop();
        assertSize(200, 150, result(r));
        // the source's size stays the reference of the history's crops
        assertEquals(300, r.texW);
    }

    private static Bitmap result(GLRenderer r) {
        r.savePicture = true;
        r.onDrawFrame(null);
        assertFalse(r.savePicture);
        return r.resultImage;
    }

    private static void assertSize(int w, int h, Bitmap b) {
        assertEquals(w, b.getWidth());
        assertEquals(h, b.getHeight());
    }
}
