/*
 * Drives the app's push path under Robolectric against the site server that the rule starts for
 * each test. The path covers registration, a GCM message becoming a notification, a tap on that
 * notification opening the frame offer, and that offer's Apply, cancel and skip paths. push writes
 * the site's images, builds the RECEIVE intent and keeps it in m_push. send broadcasts that
 * intent, runs GCMIntentService until it stops itself, and waits for the n-th notification. tap
 * relaunches the launcher with the notification's saved intent and returns the dialog tagged
 * "NoticeDialogFragment". apply sends the frame host's requests through the site and clicks
 * bannerBtn.
 */
package com.caltefen.kernel.service;

import static com.caltefen.lovephoto.TestHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.caltefen.kernel.R;
import com.caltefen.kernel.content.AppAdsDialog;
import com.caltefen.kernel.content.DlgMsgFragment;
import com.caltefen.kernel.content.DownloadingProgressFragment;
import com.caltefen.kernel.content.FrameAdsDialog;
import com.caltefen.lovephoto.TestHost;
import com.caltefen.lovephoto.MainActivity;
import com.caltefen.photoeditor.PhotoEditorActivity;
import com.caltefen.photoeditor.downloader.ResourcesDownloader;
import com.caltefen.photoeditor.frames.IPicturesFrame;
import com.google.android.gcm.GCMRegistrar;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

/** Registration with the site, push messages, their notification and the frame offers they open. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { TestHost.RealTabHost.class, TestHost.RealTabSpec.class })
public class PushJobsTest {
    // Before each test the rule starts the site in a new temporary folder. After it, the rule
    // stops the site, clears the proxy properties that apply sets, and resets the app's
    // singletons, so no test sees another's download state.
    @Rule
    public TestHost.Site m_site = new TestHost.Site();
    private final Application m_app = RuntimeEnvironment.getApplication();
    // The frame download saves its files here, and the tests count them. A complete download of
    // frame 901 leaves three files: 901.jpg, 901_mask.jpg and 901_m.png.
    private final File m_frames = new File(m_app.getExternalFilesDir(null), "frames");
    // The last push is kept so that a test can change one extra and broadcast it again through
    // send.
    private Intent m_push;

    /** Hands the next intent the GCM receiver passed on to GCMIntentService and waits for it. */
    private void runGcmService() throws Exception {
        // Idling first delivers pending main-looper work, such as the broadcast just sent, so the
        // receiver has started the service before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        // Only the most recent start is taken. push clears the starts made by launching, so the
        // service found here is the one the push itself began.
        final ServiceController<GCMIntentService> s = Robolectric.buildService(GCMIntentService.class,
                shadowOf(m_app).getNextStartedService()).create().startCommand(0, 1);
        // The service stops itself when it has handled its intent; waitFor keeps the main looper
        // turning while its worker runs.
        waitFor(() -> shadowOf(s.get()).isStoppedBySelf());
    }

    /** An image the site serves at path, for the host "localhost" or a push domain. */
    private long image(String path) throws Exception {
        // The first path segment names the host that the site answers for, so "localhost/pic.jpg"
        // is served at m_site.url + "/pic.jpg".
        File f = new File(m_site.folder.getRoot(), "files/" + path);
        f.getParentFile().mkdirs();
        // The format is taken from the last three characters, "jpg" or "png". The result is a
        // blank 400×200 RGB image.
        ImageIO.write(new BufferedImage(400, 200, BufferedImage.TYPE_INT_RGB), path.substring(path.length() - 3), f);
        // The byte length is returned so that push can announce the total size of the frame files.
        return f.length();
    }

    /** A push offering frame 901 (and an app when withApp), less the extras in drop; the notification it gives. */
    private Notification push(boolean withApp, String... drop) throws Exception {
        // The "size" extra is the sum of the three frame files. For example, files of a, b and c
        // bytes give a "size" of a+b+c.
        long size = image("frames.example/frames/901.jpg") + image("frames.example/frames/901_mask.jpg")
                + image("frames.example/frames/901_m.png");
        image("localhost/pic.jpg");
        image("localhost/promo.jpg");
        image("localhost/app.jpg");
        // Launching comes before the clear, so the registration start made at launch is dropped
        // and runGcmService picks up only the service the push starts.
        TestHost.launch(null, m_site.url);
        shadowOf(m_app).clearStartedServices();
        // "frames" is a JSON list of [id, "1"] pairs, here just frame 901, and "domain" is the
        // host the frames are fetched from.
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(m_app.getPackageName())
                .putExtra("product", "New frames").putExtra("pic", m_site.url + "/pic.jpg")
                .putExtra("promo", m_site.url + "/promo.jpg").putExtra("frames", "[[901,\"1\"]]")
                .putExtra("size", String.valueOf(size)).putExtra("domain", "frames.example");
        if (withApp) {
            push.putExtra("appAdsUrl", m_site.url + "/app.jpg").putExtra("packageName", "com.example.app")
                    .putExtra("framesText", "Frames and an app");
        }
        // Each name in drop is removed, so a test can send a push without, for example, its
        // "promo" image.
        for (String key : drop) {
            push.removeExtra(key);
        }
        m_push = push;
        return send(1);
    }

    /** GCM hands the app m_push; the notification it gives, the shown-th. */
    private Notification send(int shown) throws Exception {
        m_app.sendBroadcast(m_push);
        runGcmService();
        final NotificationManager nm = (NotificationManager) m_app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The wait is for exactly shown notifications, so a second push must add a notification
        // rather than replace the first one.
        waitFor(() -> shadowOf(nm).getAllNotifications().size() == shown);
        return shadowOf(nm).getAllNotifications().get(shown - 1);
    }

    /** Taps the notification: the launcher opens with its extras and shows the offer. */
    private DialogFragment tap(Notification n) throws Exception {
        // The saved intent is the one the notification's PendingIntent would deliver. Launching
        // with it in a new process shows the offer, which is found by its tag.
        MainActivity a = TestHost.launch(shadowOf(n.contentIntent).getSavedIntent(), m_site.url);
        return (DialogFragment) a.getSupportFragmentManager().findFragmentByTag("NoticeDialogFragment");
    }

    /** Apply; the frame host "frames.example" is reached through the site as proxy. */
    private Button apply(Dialog d) {
        // Plain HTTP requests for frames.example go to the site's port as a proxy; the rule clears
        // both properties after the test.
        System.setProperty("http.proxyHost", "localhost");
        System.setProperty("http.proxyPort", String.valueOf(m_site.server.getAddress().getPort()));
        d.findViewById(R.id.bannerBtn).performClick();
        // The same button is returned because its text changes to "Close" when the download ends,
        // and the tests wait on that text.
        return (Button) d.findViewById(R.id.bannerBtn);
    }

    @Test
    public void startRegistersTheDeviceWithTheSiteAndUnregisteringReversesIt() throws Exception {
        TestHost.launch(null, m_site.url);
        // Launching the app starts GCMIntentService for registration, and running it sends the
        // registration id to the site, which records it in users.tsv.
        runGcmService();
        String regId = GCMRegistrar.getRegistrationId(m_app);
        File users = new File(m_site.folder.getRoot(), "users.tsv");
        assertTrue(GCMRegistrar.isRegisteredOnServer(m_app));
        assertTrue(new String(Files.readAllBytes(users.toPath())).contains(regId));

        GCMRegistrar.unregister(m_app);
        // Unregistering starts the service again; it must clear the server-registered flag and
        // remove the id from users.tsv.
        runGcmService();
        assertFalse(GCMRegistrar.isRegisteredOnServer(m_app));
        assertFalse(new String(Files.readAllBytes(users.toPath())).contains(regId));
    }

    @Test
    public void pushBecomesANotificationAndSavesItsImages() throws Exception {
        Notification n = push(true);
        assertEquals(R.drawable.ic_notify_lovepics, n.icon);
        assertNotNull(n.getLargeIcon());
        File pictures = m_app.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        // The promo image and the app image are both saved into the app's Pictures folder before
        // the notification appears.
        assertTrue(new File(pictures, "adimg.jpg").length() > 0);
        assertTrue(new File(pictures, "adAppimg.jpg").length() > 0);
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("frames.example", tap.getStringExtra("domain"));
        // The package name reaches the launcher under the extra key "pakege", as the app reads it.
        assertEquals("com.example.app", tap.getStringExtra("pakege"));
    }

    @Test
    public void aPushWithoutAPromoImageIsShownAtOnce() throws Exception {
        // With "promo" dropped, the notification must still come, with a large icon, instead of
        // waiting for an image that never comes.
        assertNotNull(push(false, "promo").getLargeIcon());
    }

    @Test
    public void eachNotificationOpensItsOwnOffer() throws Exception {
        Notification first = push(false);
        // The second push differs only in its domain. send(2) waits for it to add a notification,
        // after which the first notification's intent must still carry "frames.example".
        m_push.putExtra("domain", "other.example");
        send(2);
        assertEquals("frames.example", shadowOf(first.contentIntent).getSavedIntent().getStringExtra("domain"));
    }

    @Test
    public void applyDownloadsTheFramesForTheEditor() throws Exception {
        DialogFragment f = tap(push(false));
        assertNotNull(((ImageView) f.getDialog().findViewById(R.id.bannerImg)).getDrawable());
        final Button button = apply(f.getDialog());
        // The progress fragment is committed to banner_flo in a pending transaction; running it
        // now lets the check see it before the download ends.
        f.getChildFragmentManager().executePendingTransactions();
        assertTrue(f.getChildFragmentManager().findFragmentById(R.id.banner_flo) instanceof DownloadingProgressFragment);
        waitFor(() -> "Close".equals(button.getText().toString()));
        assertTrue(f.getChildFragmentManager().findFragmentById(R.id.banner_flo) instanceof DlgMsgFragment);
        // Three entries: the frame, its mask and its "_m" image.
        assertEquals(3, m_frames.list().length);

        image("src.jpg");
        // The editor takes its resource collections from the class named by RES_CLASS_NAME; the
        // frames toolbar should then list the downloaded frame 901 first.
        PhotoEditorActivity editor = Robolectric.buildActivity(PhotoEditorActivity.class, new Intent()
                .putExtra(PhotoEditorActivity.KEY_SOURCE, m_site.folder.getRoot() + "/files/src.jpg")
                .putExtra(PhotoEditorActivity.KEY_SAVE_PATH, m_site.folder.getRoot().getPath())
                .putExtra(PhotoEditorActivity.RES_CLASS_NAME, "com.caltefen.lovephoto.ResourcesCollectionsFactory"))
                .setup().get();
        editor.toolbarsManager.showFramesToolbar();
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup buttons = (ViewGroup) editor.findViewById(com.caltefen.photoeditor.R.id.phedt_frames_buttons_lo);
        // Each frame button keeps its frame in its tag; the first child of the first row is the
        // first frame.
        IPicturesFrame first = (IPicturesFrame) ((ViewGroup) buttons.getChildAt(0)).getChildAt(0).getTag();
        assertEquals(901, first.getToolID());
        assertNotNull(first.getButtonImage());
    }

    @Test
    public void aDownloadEndingWhileTheAppIsAwayShowsItsEndOnReturn() throws Exception {
        // The controller is kept so that the launcher can be stopped while the download runs and
        // then brought back.
        ActivityController<MainActivity> c = TestHost.launcher(shadowOf(push(false).contentIntent).getSavedIntent(), m_site.url);
        DialogFragment f = (DialogFragment) c.get().getSupportFragmentManager().findFragmentByTag("NoticeDialogFragment");
        final Button button = apply(f.getDialog());
        // The activity is stopped before the download ends, so its end arrives while the launcher
        // is away. On restart the offer must show DlgMsgFragment in place of the progress
        // fragment.
        c.pause().stop();
        waitFor(() -> "Close".equals(button.getText().toString()));
        c.restart().resume();
        assertTrue(f.getChildFragmentManager().findFragmentById(R.id.banner_flo) instanceof DlgMsgFragment);
        assertEquals(3, m_frames.list().length);
    }

    @Test
    public void theFrameOfferLastsATurnOfTheScreenDuringItsDownload() throws Exception {
        ActivityController<MainActivity> c = TestHost.launcher(shadowOf(push(false).contentIntent).getSavedIntent(), m_site.url);
        apply(((DialogFragment) c.get().getSupportFragmentManager().findFragmentByTag("NoticeDialogFragment")).getDialog());
        // The launcher is recreated during the download; the offer dialog is restored by the
        // fragment manager.
        c.recreate();
        // the offer comes back; the first download ends unseen, and Apply downloads anew
        DialogFragment f = null;
        // The first FrameAdsDialog among the restored fragments is taken.
        for (Fragment x : c.get().getSupportFragmentManager().getFragments()) {
            if (f == null && x instanceof FrameAdsDialog) {
                f = (DialogFragment) x;
            }
        }
        final Button button = apply(f.getDialog());
        waitFor(() -> "Close".equals(button.getText().toString()));
        assertEquals(3, m_frames.list().length);
    }

    @Test
    public void cancelRemovesWhatTheDownloadFetched() throws Exception {
        Dialog d = tap(push(false)).getDialog();
        Button button = apply(d);
        // the download runs on while the main looper, which would report its end, waits
        long end = System.currentTimeMillis() + 10000;
        // This loop sleeps without idling the main looper, so the download's end is not reported
        // yet. It waits until the last file exists, failing after 10 s.
        while (!new File(m_frames, "901_m.png").exists()) {
            assertTrue(System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
        // Clicking the button while downloading cancels. The dialog must close, every fetched file
        // must be removed, and the downloader must hold no frames.
        button.performClick();
        assertFalse(d.isShowing());
        waitFor(() -> m_frames.list().length == 0);
        assertNull(ResourcesDownloader.getInstance().getFrames());
    }

    @Test
    public void cancelOfAFrameFetchedAgainTakesItOut() throws Exception {
        Notification n = push(false);
        DialogFragment f = tap(n);
        final Button first = apply(f.getDialog());
        waitFor(() -> "Close".equals(first.getText().toString()));
        // the offer is taken again while the frame host sends slowly, and cancelled midway
        final CountDownLatch sending = new CountDownLatch(1);
        // The second fetch now goes to this handler. It writes 500 blocks of 100 bytes with 20 ms
        // between them, about 10 s in all, so the cancel arrives midway.
        m_site.server.createContext("/frames/", x -> {
            // A length of 0 means the body is sent chunked with no declared length, so the client
            // cannot tell the end ahead of time.
            x.sendResponseHeaders(200, 0);
            sending.countDown();
            try {
                for (int i = 0; i < 500; i++) {
                    x.getResponseBody().write(new byte[100]);
                    x.getResponseBody().flush();
                    Thread.sleep(20);
                }
            } catch (Exception e) {
            }
            x.close();
        });
        Button button = apply(tap(n).getDialog());
        // The cancel waits until the handler has begun replying, so it hits a transfer in
        // progress.
        assertTrue(sending.await(10, TimeUnit.SECONDS));
        button.performClick();
        waitFor(() -> ResourcesDownloader.getInstance().getFrames() == null);
        // 901.jpg was already saved by the first Apply; cancelling the fetch that downloads it
        // again must delete it too.
        assertFalse(new File(m_frames, "901.jpg").exists());
    }

    @Test
    public void aFrameDownloadFromAStalledHostEnds() throws Exception {
        // the frame host sends the headers and the first bytes, then nothing
        final CountDownLatch release = new CountDownLatch(1);
        // Port 0 lets the system choose a free port, which is read back for the host string.
        HttpServer host = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        host.createContext("/", x -> {
            // The reply declares 100000 bytes but sends 1000 and then blocks on release, so the
            // client's read stalls.
            x.sendResponseHeaders(200, 100000);
            x.getResponseBody().write(new byte[1000]);
            x.getResponseBody().flush();
            try {
                release.await();
            } catch (InterruptedException e) {
            }
            x.close();
        });
        host.start();
        try {
            TestHost.launch(null, m_site.url);
            final boolean[] finished = { false };
            ResourcesDownloader.getInstance().setDownloadingFinishListener(() -> finished[0] = true);
            // The frame list, the size 300000 and "localhost:port" as the host go straight to the
            // downloader, with no notification or dialog involved.
            ResourcesDownloader.getInstance().downloadFrames("[[902,\"1\"]]", 300000, "localhost:" + host.getAddress().getPort(), null);
            // the read gives up after 30 s
            long end = System.currentTimeMillis() + 45000;
            while (!finished[0]) {
                assertTrue(System.currentTimeMillis() < end);
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(50);
            }
            // A download that ends through the timeout leaves no frames in the downloader.
            assertNull(ResourcesDownloader.getInstance().getFrames());
        } finally {
            // The handler thread is released and the host stopped even when an assertion fails, so
            // the blocked exchange does not outlive the test.
            release.countDown();
            host.stop(0);
        }
    }

    @Test
    public void skipClosesTheOffer() throws Exception {
        Dialog d = tap(push(false)).getDialog();
        d.findViewById(R.id.skipBtn).performClick();
        assertFalse(d.isShowing());
    }

    @Test
    public void appOfferShowsBothBannersAndTheAppBannerOpensTheStore() throws Exception {
        Dialog d = tap(push(true)).getDialog();
        assertNotNull(((ImageView) d.findViewById(R.id.appads_frame_image)).getDrawable());
        assertNotNull(((ImageView) d.findViewById(R.id.appads_appbanner_image)).getDrawable());
        d.findViewById(R.id.appads_appbanner_image).performClick();
        assertEquals("market://details?id=com.example.app", shadowOf(m_app).getNextStartedActivity().getDataString());
    }

    @Test
    public void theAppOfferBroughtBackAfterTheScreenTurnsHasOneWorkingStartPage() throws Exception {
        ActivityController<MainActivity> c = TestHost.launcher(shadowOf(push(true).contentIntent).getSavedIntent(), m_site.url);
        // After recreation the main looper is idled so that the restored fragments and any the
        // launcher adds again are all in place.
        c.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        // the offer the launcher brings back comes first
        Dialog d = null;
        for (Fragment f : c.get().getSupportFragmentManager().getFragments()) {
            // The first AppAdsDialog found is the one the fragment manager restored.
            if (d == null && f instanceof AppAdsDialog) {
                d = ((AppAdsDialog) f).getDialog();
            }
        }
        // The container must hold a single child, so the restored dialog has not added its start
        // page twice, and that page's banner must still work.
        assertEquals(1, ((ViewGroup) d.findViewById(R.id.appads_main_contaner)).getChildCount());
        d.findViewById(R.id.appads_appbanner_image).performClick();
        assertEquals("market://details?id=com.example.app", shadowOf(m_app).getNextStartedActivity().getDataString());
    }
}
