/*
 * Drives PhotoEditorActivity end to end under Robolectric with native graphics. Each test opens
 * the editor on a generated JPEG, tells its GL renderer about a surface and calls it directly with
 * null GL arguments, clicks toolbar buttons and then checks the action queue, the saved JSON
 * history or the activity result. A local HttpServer started by SiteServer serves the frame images
 * and is reached through the JVM-wide http.proxyHost and http.proxyPort properties, so frame
 * downloads run against it. open must run first, since it sets m_view and m_renderer that idle,
 * draw, click and save use. idle pumps both the GL event queue and the main looper, and save
 * starts a thread that draws the frame the saving waits on.
 */
package com.caltefen.photoeditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SeekBar;

import com.caltefen.lovephoto.R;
import com.caltefen.lovephoto.TestHost;
import com.caltefen.photoeditor.filters.IPicturesFilter;
import com.caltefen.photoeditor.filters.touchmanaged.FocusableEnhance;
import com.caltefen.photoeditor.renderer.DownloadFrameTask;
import com.caltefen.photoeditor.renderer.GLRenderer;
import com.caltefen.photoeditor.renderer.IActionQueue;
import com.caltefen.photoeditor.renderer.PhotoGLSurfaceView;
import com.facebook.Session;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import site.SiteServer;

/**
 * The editor's jobs: rotations, crops, filters, enhances, notes, stickers and frames queued,
 * undone and saved; preset previews; leaving. Native graphics, for the note's text is measured
 * with real font metrics.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoEditorActivityTest {

    /**
     * Holds the source pictures, the site's files and the editor's out folder; JUnit deletes it
     * after each test.
     */
    @Rule
    public TemporaryFolder m_tmp = new TemporaryFolder();

    /**
     * Started in startSite and stopped in stopSite, so each test gets its own server.
     */
    private HttpServer m_site;
    /**
     * The controller of the editor opened last, which lets tests pause, resume and destroy it.
     */
    private ActivityController<PhotoEditorActivity> m_editor;
    /**
     * Both are read by reflection in open from private fields; a second open replaces them with
     * the new editor's view and renderer.
     */
    private PhotoGLSurfaceView m_view;
    private GLRenderer m_renderer;

    /** The site serves frames 3 and 16 at http://downloads.example/a-frames/, reached through the proxy. */
    @Before
    public void startSite() throws Exception {
        // The folders follow the served host and path under site/files, so the server can find the
        // files for the proxied URL.
        File frames = m_tmp.newFolder("site", "files", "downloads.example", "a-frames");
        for (String name : new String[] {"frame3_pic", "frame3_mask_pic", "frame16_pic", "frame16_mask_pic"}) {
            // Each frame image is a 40x40 JPEG; the download test checks this width of 40.
            jpeg(new File(frames, name + ".jpg"), 40, 40);
        }
        // Port 0 lets the server take any free port, which is then read back for the proxy
        // setting.
        m_site = SiteServer.start(0, new File(m_tmp.getRoot(), "site").toPath());
        // These properties affect every HTTP connection in the JVM, which is why stopSite clears
        // them; a test that points the port elsewhere changes it for all downloads after that.
        System.setProperty("http.proxyHost", "localhost");
        System.setProperty("http.proxyPort", String.valueOf(m_site.getAddress().getPort()));
    }

    @After
    public void stopSite() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        m_site.stop(0);
    }

    private static void jpeg(File f, int w, int h) throws Exception {
        FileOutputStream out = new FileOutputStream(f);
        // Nothing is drawn on the bitmap, so the file is a plain picture of the given size.
        Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
    }

    /** The extras LocalGalleryFragment sends. */
    private Intent intent(String source) {
        // The save path is the out folder under the temporary folder, and hash h1 names the files
        // h1_f.jpg and h1.json that the tests read back; the hash and the time come back in the
        // result intent.
        return new Intent(RuntimeEnvironment.getApplication(), PhotoEditorActivity.class)
                .putExtra(PhotoEditorActivity.KEY_SOURCE, source)
                .putExtra(PhotoEditorActivity.KEY_SAVE_PATH, m_tmp.getRoot().getPath() + "/out")
                .putExtra(PhotoEditorActivity.KEY_HASH, "h1")
                .putExtra(PhotoEditorActivity.KEY_UID, "u1")
                .putExtra(PhotoEditorActivity.KEY_TOKEN, "t1")
                .putExtra(PhotoEditorActivity.KEY_TIME, "1400000000")
                .putExtra(PhotoEditorActivity.RES_CLASS_NAME, "com.caltefen.lovephoto.ResourcesCollectionsFactory");
    }

    /** The editor opened on a new picture; its surface appears. */
    private PhotoEditorActivity open(String source) throws Exception {
        File src = new File(m_tmp.getRoot(), source);
        jpeg(src, 64, 48);
        // setup runs the activity through create, start and resume and makes it visible.
        m_editor = Robolectric.buildActivity(PhotoEditorActivity.class, intent(src.getPath())).setup();
        PhotoEditorActivity a = m_editor.get();
        // The GL view and its renderer are private fields, so they are read by reflection; the
        // renderer is then given a 480x640 surface by direct calls.
        m_view = ReflectionHelpers.getField(a, "m_GLView");
        m_renderer = ReflectionHelpers.getField(m_view, "m_renderer");
        m_renderer.onSurfaceCreated(null, null);
        m_renderer.onSurfaceChanged(null, 480, 640);
        // A first draw replays any queued history before the test starts clicking.
        draw();
        return a;
    }

    /** Lets the GL thread run what is queued while the main looper runs. */
    private void idle() throws Exception {
        // A GL-thread event counts the latch down, so it opens once the events queued before it
        // have run; meanwhile the main looper is idled so that work posted back to it is not left
        // waiting.
        final CountDownLatch done = new CountDownLatch(1);
        m_view.queueEvent(done::countDown);
        // Up to 1000 waits of 5 ms each, about five seconds, before the assertion below fails the
        // test.
        for (int i = 0; i < 1000 && !done.await(5, TimeUnit.MILLISECONDS); i++) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(0, done.getCount());
        // One more idle runs whatever the last GL event posted to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The surface draws frames until a history to replay is replayed. */
    private void draw() throws Exception {
        // The loop returns only after a frame that both began and ended with isHistory false, so a
        // replay spanning several frames is drawn to its end; after 100 frames without that, the
        // test fails.
        for (int i = 0; i < 100; i++) {
            boolean history = m_renderer.isHistory;
            // The frame is queued on the GL thread rather than called here, so it runs after any
            // events queued earlier.
            m_view.queueEvent(() -> m_renderer.onDrawFrame(null));
            idle();
            if (!history && !m_renderer.isHistory) {
                return;
            }
        }
        fail("the history is not replayed");
    }

    private void click(View v) throws Exception {
        v.performClick();
        idle();
    }

    /** Opens a tool from the main toolbar; gives its row of item buttons. */
    private ViewGroup tool(PhotoEditorActivity a, int button) throws Exception {
        click(a.findViewById(button));
        // The toolbar container's first child holds a view whose first child is the row of item
        // buttons; the button counts asserted in the tests are taken from this row.
        return (ViewGroup) ((ViewGroup) ((ViewGroup) a.findViewById(R.id.phedt_toolbar_buttons_lo)).getChildAt(0)).getChildAt(0);
    }

    /** Opens a tool from the main toolbar, taps one of its buttons and applies it. */
    private void apply(PhotoEditorActivity a, int tool, int button) throws Exception {
        click(a.findViewById(tool));
        click(a.findViewById(button));
        click(a.findViewById(R.id.phedt_apply_btn));
    }

    /** Done saves the picture and its history; the surface draws the frame that the saving waits for. Gives the history. */
    private JSONObject save(PhotoEditorActivity a) throws Exception {
        // Kept in a local so that the thread works on this editor's renderer even if a later open
        // replaces m_renderer.
        final GLRenderer renderer = m_renderer;
        new Thread(() -> {
            // The thread spins until the Done click sets savePicture, then draws one frame from
            // outside the GL thread, the frame the saving waits on.
            while (!renderer.savePicture) {
                Thread.yield();
            }
            renderer.onDrawFrame(null);
        }).start();
        click(a.findViewById(R.id.phedt_done_btn));
        // The history is read from out/h1.json, named from the hash h1 given in the intent.
        return new JSONObject(new String(Files.readAllBytes(
                new File(m_tmp.getRoot(), "out/h1.json").toPath()), "UTF-8"));
    }

    private static String names(JSONArray ops) throws Exception {
        // Each name is followed by a space, so an expected string ends with a trailing space.
        String names = "";
        for (int i = 0; i < ops.length(); i++) {
            names += ops.getJSONObject(i).getString("name") + " ";
        }
        return names;
    }

    /** Type, name (frame: id) and options of each operation, one a line. */
    private static String describe(IActionQueue q) {
        // Frame operations are written as the literal 5 and the frame's id; any other operation as
        // its numeric type and filter name. Options are skipped for type 4; a list option is
        // written as the ids of its applied pictures, and any other option as name=value. For
        // example, a brightness enhance gives "6 brightness_contrast value_brightness=70
        // value_contrast=30".
        String s = "";
        for (int n = 0; n < q.getOperationsCount(); n++) {
            IActionQueue.IOperation op = q.getOperation(n);
            if (op instanceof IActionQueue.IFrameOperation) {
                s += "5 " + ((IActionQueue.IFrameOperation) op).getFrameID() + "\n";
                continue;
            }
            IActionQueue.IFilterOperation fop = (IActionQueue.IFilterOperation) op;
            s += op.getType() + " " + fop.getFilterName();
            for (int i = 0; op.getType() != 4 && i < fop.getFilterOptionStr().length; i++) {
                Object value = fop.getFilterOptionStr()[i].second;
                if (value instanceof List) {
                    for (Object sticker : (List<?>) value) {
                        s += " " + ((FocusableEnhance.AnAppliedPictire) sticker).id;
                    }
                } else {
                    s += " " + fop.getFilterOptionStr()[i].first + "=" + value;
                }
            }
            s += "\n";
        }
        return s;
    }

    @Test
    public void editsAreQueuedUndoneAndSaved() throws Exception {
        PhotoEditorActivity a = open("src.jpg");
        // The editor opens on the main toolbar, and its toolbar container has been laid out with a
        // height.
        assertTrue(a.toolbarsManager.getCurrentToolbar() instanceof MaintToolbarFragment);
        assertTrue(a.findViewById(R.id.phedt_toolbars_container).getHeight() > 0);

        apply(a, R.id.phedt_show_rotationtb_btn, R.id.phedt_rotate_img_left_btn);
        apply(a, R.id.phedt_show_rotationtb_btn, R.id.phedt_rotate_img_right_btn);
        apply(a, R.id.phedt_show_rotationtb_btn, R.id.phedt_horiz_flip_img_btn);
        apply(a, R.id.phedt_show_cropframe_btn, R.id.phedt_square_framing_btn);
        // left, right, horizontal flip (a rotation by 0 and the flip), crop
        assertEquals(5, m_view.editorActionQueue.getOperationsCount());
        // The position points at the last of the five operations, index 4.
        assertEquals(4, m_view.editorActionQueue.getCurrentPos());
        assertTrue(a.toolbarsManager.getCurrentToolbar() instanceof MaintToolbarFragment);

        // Two undos step the position back to 2 and two redos return it to 4, so undone operations
        // stay in the queue for redo.
        click(a.findViewById(R.id.phedit_undo_btn));
        click(a.findViewById(R.id.phedit_undo_btn));
        assertEquals(2, m_view.editorActionQueue.getCurrentPos());
        click(a.findViewById(R.id.phedit_redo_btn));
        click(a.findViewById(R.id.phedit_redo_btn));
        assertEquals(4, m_view.editorActionQueue.getCurrentPos());

        JSONObject history = save(a);
        File dir = new File(m_tmp.getRoot(), "out");
        assertTrue(new File(dir, "h1_f.jpg").exists());
        assertEquals("h1", history.getString("hash"));
        // All five operations appear in the history in queue order, so undo and redo lost none of
        // them.
        assertEquals("rotation rotation rotation flip crop ", names(history.getJSONArray("operations")));

        // the share panel is up: Done again closes the editor with the result
        click(a.findViewById(R.id.phedt_done_btn));
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        Intent res = shadowOf(a).getResultIntent();
        // The result path is the out folder plus h1_f.jpg, also given by getResultFilePath; the
        // hash and the time come back unchanged from the intent, and SHAR_MODE is 0.
        assertEquals(dir.getPath() + "/h1_f.jpg",
                res.getStringExtra(PhotoEditorActivity.RESULT_PATH_IMAGE_FULL));
        assertEquals(dir.getPath() + "/h1_f.jpg", a.getResultFilePath());
        assertEquals("h1", res.getStringExtra(PhotoEditorActivity.RESULT_HASH));
        assertEquals("1400000000", res.getStringExtra(PhotoEditorActivity.RESULT_TIME));
        assertTrue(res.getStringExtra(PhotoEditorActivity.RESULT_SOURCE).endsWith("src.jpg"));
        assertEquals(0, res.getIntExtra(PhotoEditorActivity.SHAR_MODE, -1));
    }

    @Test
    public void aPublishPermissionGrantedAfterTheEditorIsGoneIsLeftAlone() throws Exception {
        PhotoEditorActivity a = open("src.jpg");
        // Opens an active session on the editor, with the login UI allowed, for the sharing that
        // is switched on below.
        Session.openActiveSession(a, true, null);
        apply(a, R.id.phedt_show_rotationtb_btn, R.id.phedt_rotate_img_left_btn);
        save(a);
        click(a.findViewById(R.id.phedit_fb_switcher));
        // Done with sharing on asks for the publish permission; the editor goes before the answer
        a.findViewById(R.id.phedt_done_btn).performClick();
        // The editor is paused, stopped and destroyed before any answer comes, and the looper then
        // runs what is left; the test passes if nothing throws.
        m_editor.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        // The active session is static, so it is cleared to keep later tests from seeing it.
        Session.setActiveSession(null);
    }

    @Test
    public void aGalleryPickWithoutAFileLeavesTheEditorOpen() throws Exception {
        PhotoEditorActivity a = open("src.jpg");
        // With media mounted, the picked content URI for image id 7 has no file behind it, and the
        // editor must not finish.
        TestHost.mountMedia();
        a.onActivityResult(PhotoEditorActivity.RESULT_GALLERY, Activity.RESULT_OK, new Intent()
                .setData(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 7)));
        assertFalse(a.isFinishing());
    }

    @Test
    public void backTwiceLeavesWithoutResult() throws Exception {
        PhotoEditorActivity a = open("src.jpg");
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // Two back presses are sent in a row; after them the editor must be finishing with
        // RESULT_CANCELED.
        a.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        a.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
    }

    @Test
    public void missingSourceFinishes() throws Exception {
        // Only create runs, and none.jpg was never written, so the editor must already be
        // finishing by then.
        PhotoEditorActivity a = Robolectric.buildActivity(PhotoEditorActivity.class,
                intent(m_tmp.getRoot().getPath() + "/none.jpg")).create().get();
        assertTrue(a.isFinishing());
    }

    @Test
    public void chosenItemsAreQueuedSavedAndReadBack() throws Exception {
        PhotoEditorActivity a = open("src.jpg");
        ViewGroup filters = tool(a, R.id.phedt_show_filterstb_btn);
        // There are 23 filter buttons; the last, index 22, is the one queued as vintage below.
        assertEquals(23, filters.getChildCount());
        click(filters.getChildAt(22));
        click(a.findViewById(R.id.phedt_apply_btn));

        ViewGroup enhances = tool(a, R.id.phedt_show_enchance_btn);
        assertEquals(3, enhances.getChildCount());
        // The second enhance button gives brightness_contrast, whose two bars set the options to
        // 70 and 30; the first button, tapped next, gives tiltline.
        click(enhances.getChildAt(1));
        ((SeekBar) a.findViewById(R.id.phedt_brightness_seek)).setProgress(70);
        ((SeekBar) a.findViewById(R.id.phedt_contrast_seek)).setProgress(30);
        click(a.findViewById(R.id.phedt_apply_btn));
        click(tool(a, R.id.phedt_show_enchance_btn).getChildAt(0));
        click(a.findViewById(R.id.phedt_apply_btn));

        click(a.findViewById(R.id.phedt_show_notestb_btn));
        ((EditText) a.findViewById(R.id.phedt_note_text)).setText("Hello");
        click(a.findViewById(R.id.phedt_apply_btn));

        // a tapped sticker is placed on the picture by the next frame drawn
        ViewGroup stickers = tool(a, R.id.phedt_show_stickerstb_btn);
        assertEquals(56, stickers.getChildCount());
        // Stickers 0 and 5 are tapped with a draw after each, and both end up in one multysticker
        // operation whose list holds their ids in tap order.
        for (int i : new int[] {0, 5}) {
            click(stickers.getChildAt(i));
            draw();
        }
        click(a.findViewById(R.id.phedt_apply_btn));

        // frame 3 is downloaded when tapped
        click(a.findViewById(R.id.phedt_show_framestb_btn));
        // Each frame's holder has the button as its first child; the loop finds frame 3 by its id
        // rather than by its position.
        ViewGroup frames = (ViewGroup) a.findViewById(R.id.phedt_frames_buttons_lo);
        assertEquals(41, frames.getChildCount());
        for (int i = 0; i < frames.getChildCount(); i++) {
            if (a.framesCollection.getFrameByNum(i).getToolID() == 3) {
                click(((ViewGroup) frames.getChildAt(i)).getChildAt(0));
            }
        }
        click(a.findViewById(R.id.phedt_apply_btn));

        IActionQueue queue = m_view.editorActionQueue;
        String[] lines = describe(queue).split("\n");
        assertEquals("4 vintage", lines[0]);
        assertEquals("6 brightness_contrast value_brightness=70 value_contrast=30", lines[1]);
        assertTrue(lines[2], lines[2].startsWith("6 tiltline "));
        assertTrue(lines[3], lines[3].startsWith("6 label ") && lines[3].contains(" text=Hello"));
        int s1 = a.stickersCollection.getStickerByNum(0).getToolID();
        int s6 = a.stickersCollection.getStickerByNum(5).getToolID();
        assertEquals("7 multysticker " + s1 + " " + s6, lines[4]);
        assertEquals("5 3", lines[5]);

        JSONObject history = save(a);
        JSONArray ops = history.getJSONArray("operations");
        // In the JSON the frame is named frame3 with num "3", and option values are strings even
        // where the queue held integers.
        assertEquals("vintage brightness_contrast tiltline label multysticker frame3 ", names(ops));
        assertEquals("70", ops.getJSONObject(1).getString("value_brightness"));
        assertEquals("30", ops.getJSONObject(1).getString("value_contrast"));
        assertEquals("Hello", ops.getJSONObject(3).getString("text"));
        assertEquals(s6, ops.getJSONObject(4).getJSONArray("appliedStickers").getJSONObject(1).getInt("id"));
        assertEquals("3", ops.getJSONObject(5).getString("num"));

        // read back in another editor as a retained history is, then replayed there
        open("src2.jpg");
        // JSONtoActionQueue must fill the new queue and report success; applyAllHistory followed
        // by a draw replays it, and both queues must describe the same.
        assertTrue(m_view.JSONtoActionQueue(history));
        m_view.applyAllHistory();
        draw();
        assertEquals(describe(queue), describe(m_view.editorActionQueue));
    }

    @Test
    public void stickersClearedWhileOneIsSelectedTakeAGesture() throws Exception {
        PhotoEditorActivity a = open("src.jpg");
        click(tool(a, R.id.phedt_show_stickerstb_btn).getChildAt(0));
        draw();
        // The sticker filter being placed is read from the view and its options are cleared while
        // it is still selected; the down and move touches after that must be handled without
        // throwing.
        IPicturesFilter stickers = ReflectionHelpers.getField(m_view, "m_appliedFilter");
        stickers.setFilterOptions(null);
        m_view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
        m_view.onTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 120, 120, 0));
    }

    @Test
    public void aFrameDownloadCutShortIsDownloadedAgain() throws Exception {
        // Answers 200 with length 0, which makes the body chunked with no fixed length, sends 3000
        // zero bytes and then throws, so the download ends short.
        HttpServer cut = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        cut.createContext("/", ex -> {
            ex.sendResponseHeaders(200, 0);
            ex.getResponseBody().write(new byte[3000]);
            ex.getResponseBody().flush();
            throw new IOException("connection lost");
        });
        cut.start();
        // Only the proxy port changes; the proxy host stays localhost from startSite.
        System.setProperty("http.proxyPort", String.valueOf(cut.getAddress().getPort()));
        DownloadFrameTask task = new DownloadFrameTask(RuntimeEnvironment.getApplication(), null, DownloadFrameTask.DOWNLOADING_FRAME);
        // The cut download must yield null, and the same task asked again once the proxy points
        // back at the site must return the 40-pixel-wide image.
        assertNull(task.get("frame3_pic.jpg"));
        cut.stop(0);

        System.setProperty("http.proxyPort", String.valueOf(m_site.getAddress().getPort()));
        assertEquals(40, task.get("frame3_pic.jpg").getWidth());
    }

    @Test
    public void aPresetPreviewReplacesTheQueueWithItsRule() throws Exception {
        PhotoEditorActivity a = open("src.jpg");
        // A first filter is applied so the queue holds an operation that the preset must replace.
        click(tool(a, R.id.phedt_show_filterstb_btn).getChildAt(0));
        click(a.findViewById(R.id.phedt_apply_btn));

        // expanded, the gallery builds one thumbnail per rule
        PreviewGallery gallery = ReflectionHelpers.getField(m_view, "m_prevGallery");
        View galleryView = ReflectionHelpers.getField(gallery, "m_mainView");
        click(galleryView.findViewById(R.id.phedt_preview_gallary_btn));
        for (int i = 0; gallery.getState() != PreviewGallery.STATE_IS_BUILT; i++) {
            idle();
            assertTrue(i < 200);
        }
        ViewGroup thumbs = (ViewGroup) galleryView.findViewById(R.id.phedt_content_view_lo);
        // Six thumbnails, one for each rule.
        assertEquals(6, thumbs.getChildCount());

        // rule 1: lomo, then frame 16 left shown in the frames toolbar to be placed and applied
        click(thumbs.getChildAt(1));
        draw();
        // Only lomo is left: the filter applied before is gone, and frame 16 is not queued until
        // apply is clicked.
        assertEquals("4 lomo\n", describe(m_view.editorActionQueue));
        assertTrue(a.toolbarsManager.getCurrentToolbar() instanceof FramesToolbarFragment);
        assertEquals(16, a.pictureRenderer.getCurrentFrame().getToolID());
        click(a.findViewById(R.id.phedt_apply_btn));
        assertEquals("4 lomo\n5 16\n", describe(m_view.editorActionQueue));
    }

    @Test
    public void aRuleThatCannotBeReadLeavesTheQueueAndLaterRulesApply() throws Exception {
        PhotoEditorActivity a = open("src.jpg");
        click(tool(a, R.id.phedt_show_filterstb_btn).getChildAt(0));
        click(a.findViewById(R.id.phedt_apply_btn));
        String before = describe(m_view.editorActionQueue);

        // Each rule is a JSON array of named operations. This one must leave the queue as it was,
        // and the plain string lomo, which is not a JSON array, is tried next; the one-operation
        // rule after them, once drawn, must leave only 4 lomo.
        m_view.applyRule("[{\"name\":\"lomo\"},{\"name\":\"frame3\"}]");
        assertEquals(before, describe(m_view.editorActionQueue));
        m_view.applyRule("lomo");
        m_view.applyRule("[{\"name\":\"lomo\"}]");
        draw();
        assertEquals("4 lomo\n", describe(m_view.editorActionQueue));
    }

    @Test
    public void previewsBuiltAcrossAPauseComeOncePerRule() throws Exception {
        open("src.jpg");
        PreviewGallery gallery = ReflectionHelpers.getField(m_view, "m_prevGallery");
        View galleryView = ReflectionHelpers.getField(gallery, "m_mainView");
        ViewGroup thumbs = (ViewGroup) galleryView.findViewById(R.id.phedt_content_view_lo);
        galleryView.findViewById(R.id.phedt_preview_gallary_btn).performClick();
        // The wait ends once the first thumbnail arrives, so the pause below falls while the next
        // one is being built.
        for (int i = 0; thumbs.getChildCount() == 0; i++) {
            idle();
            assertTrue(i < 200);
        }
        // paused while the next thumbnail is built, whose result then comes in
        m_editor.pause();
        idle();
        m_editor.resume();
        for (int i = 0; gallery.getState() != PreviewGallery.STATE_IS_BUILT; i++) {
            idle();
            assertTrue(i < 200);
        }
        assertEquals(6, thumbs.getChildCount());
        // Each thumbnail's tag must equal its index, 0 to 5 in order, so no rule's thumbnail is
        // added twice or out of order across the pause.
        for (int i = 0; i < 6; i++) {
            assertEquals(i, thumbs.getChildAt(i).getTag());
        }
    }
}
