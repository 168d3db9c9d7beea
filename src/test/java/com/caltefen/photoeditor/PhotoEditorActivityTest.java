package com.caltefen.photoeditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.KeyEvent;

import com.caltefen.photoeditor.renderer.GLRenderer;
import com.caltefen.photoeditor.renderer.PhotoGLSurfaceView;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PhotoEditorActivityTest {

    @Rule
    public TemporaryFolder m_tmp = new TemporaryFolder();

    private PhotoGLSurfaceView m_view;
    private GLRenderer m_renderer;

    /** The extras LocalGalleryFragment sends. */
    private Intent intent(String source) throws Exception {
        return new Intent(RuntimeEnvironment.getApplication(), PhotoEditorActivity.class)
                .putExtra(PhotoEditorActivity.KEY_SOURCE, source)
                .putExtra(PhotoEditorActivity.KEY_SAVE_PATH, m_tmp.getRoot().getPath() + "/out")
                .putExtra(PhotoEditorActivity.KEY_HASH, "h1")
                .putExtra(PhotoEditorActivity.KEY_UID, "u1")
                .putExtra(PhotoEditorActivity.KEY_TOKEN, "t1")
                .putExtra(PhotoEditorActivity.KEY_TIME, "1400000000")
                .putExtra(PhotoEditorActivity.RES_CLASS_NAME,
                        "com.caltefen.lovephoto.ResourcesCollectionsFactory");
    }

    private PhotoEditorActivity open() throws Exception {
        File src = m_tmp.newFile("src.jpg");
        FileOutputStream out = new FileOutputStream(src);
        Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        PhotoEditorActivity a = Robolectric.buildActivity(PhotoEditorActivity.class,
                intent(src.getPath())).setup().get();
        m_view = (PhotoGLSurfaceView) field(a, "m_GLView");
        m_renderer = (GLRenderer) field(m_view, "m_renderer");
        // the surface appears: the history replay runs, then the first picture is drawn
        m_renderer.onSurfaceCreated(null, null);
        m_renderer.onSurfaceChanged(null, 480, 640);
        while (m_renderer.isHistory) {
            idle();
        }
        m_renderer.onDrawFrame(null);
        idle();
        return a;
    }

    private static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /** Lets the GL thread run what is queued, then the main looper. */
    private void idle() throws Exception {
        final CountDownLatch done = new CountDownLatch(1);
        m_view.queueEvent(new Runnable() {
            @Override
            public void run() {
                done.countDown();
            }
        });
        assertTrue(done.await(5, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void click(Activity a, int id) throws Exception {
        a.findViewById(id).performClick();
        idle();
    }

    /** Opens a tool from the main toolbar, taps one of its buttons and applies it. */
    private void apply(Activity a, int tool, int button) throws Exception {
        click(a, tool);
        click(a, button);
        click(a, R.id.phedt_apply_btn);
    }

    @Test
    public void editsAreQueuedUndoneAndSaved() throws Exception {
        final PhotoEditorActivity a = open();
        assertTrue(a.toolbarsManager.getCurrentToolbar() instanceof MaintToolbarFragment);

        int rotation = com.caltefen.photoeditor_filters.R.id.phedt_show_rotationtb_btn;
        apply(a, rotation, R.id.phedt_rotate_img_left_btn);
        apply(a, rotation, R.id.phedt_rotate_img_right_btn);
        apply(a, rotation, R.id.phedt_horiz_flip_img_btn);
        apply(a, com.caltefen.photoeditor_filters.R.id.phedt_show_cropframe_btn,
                R.id.phedt_square_framing_btn);
        // left, right, horizontal flip (a rotation by 0 and the flip), crop
        assertEquals(5, m_view.editorActionQueue.getOperationsCount());
        assertEquals(4, m_view.editorActionQueue.getCurrentPos());
        assertTrue(a.toolbarsManager.getCurrentToolbar() instanceof MaintToolbarFragment);

        click(a, R.id.phedit_undo_btn);
        click(a, R.id.phedit_undo_btn);
        assertEquals(2, m_view.editorActionQueue.getCurrentPos());
        click(a, R.id.phedit_redo_btn);
        click(a, R.id.phedit_redo_btn);
        assertEquals(4, m_view.editorActionQueue.getCurrentPos());

        // Done saves; the surface draws the frame that the saving task waits for
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (!m_renderer.savePicture) {
                    Thread.yield();
                }
                m_renderer.onDrawFrame(null);
            }
        }).start();
        click(a, R.id.phedt_done_btn);
        File dir = new File(m_tmp.getRoot(), "out");
        assertTrue(new File(dir, "h1_f.jpg").exists());
        JSONObject history = new JSONObject(new String(
                java.nio.file.Files.readAllBytes(new File(dir, "h1.json").toPath()), "UTF-8"));
        assertEquals("h1", history.getString("hash"));
        JSONArray ops = history.getJSONArray("operations");
        String names = "";
        for (int i = 0; i < ops.length(); i++) {
            names += ops.getJSONObject(i).getString("name") + " ";
        }
        assertEquals("rotation rotation rotation flip crop ", names);

        // the share panel is up: Done again closes the editor with the result
        click(a, R.id.phedt_done_btn);
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        Intent res = shadowOf(a).getResultIntent();
        assertEquals(dir.getPath() + "/h1_f.jpg",
                res.getStringExtra(PhotoEditorActivity.RESULT_PATH_IMAGE_FULL));
        assertEquals(dir.getPath() + "/h1_f.jpg", a.getResultFilePath());
        assertEquals("h1", res.getStringExtra(PhotoEditorActivity.RESULT_HASH));
        assertEquals("1400000000", res.getStringExtra(PhotoEditorActivity.RESULT_TIME));
        assertTrue(res.getStringExtra(PhotoEditorActivity.RESULT_SOURCE).endsWith("src.jpg"));
        assertEquals(0, res.getIntExtra(PhotoEditorActivity.SHAR_MODE, -1));
    }

    @Test
    public void backTwiceLeavesWithoutResult() throws Exception {
        PhotoEditorActivity a = open();
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        a.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        a.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
    }

    @Test
    public void missingSourceFinishes() throws Exception {
        PhotoEditorActivity a = Robolectric.buildActivity(PhotoEditorActivity.class,
                intent(m_tmp.getRoot().getPath() + "/none.jpg")).create().get();
        assertTrue(a.isFinishing());
    }
}
