/*
 * Robolectric tests that drive MainActivity and the screens it starts (VoteActivity,
 * ImageUploadActivity, SettingsActivity) against the HTTP site that SiteServer serves on port
 * 8089, with the JVM's HTTP proxy pointed at the same port. setUp starts the site, clears the
 * Facebook session, prepares media and the main service, then launches and opens the explore tab;
 * tearDown stops whichever server m_site holds and clears the proxy properties. Tests put data on
 * the site directly with upload and get, sign in through the app's buttons, and then poll the
 * app's views or the site's feed until the expected state shows. m_launcher and m_activity are
 * replaced whenever a test relaunches or recreates the launcher, so every helper reads them
 * afresh.
 */
package com.caltefen.kernel.content;

import static com.caltefen.lovephoto.TestHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.speech.SpeechRecognizer;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TabWidget;
import android.widget.TextView;

import com.caltefen.kernel.DataUploader;
import com.caltefen.kernel.MainContext;
import com.caltefen.kernel.service.ServerWorker;
import com.caltefen.lovephoto.MainActivity;
import com.caltefen.lovephoto.R;
import com.caltefen.lovephoto.SettingsActivity;
import com.caltefen.lovephoto.TestHost;
import com.caltefen.photoeditor.PhotoEditorActivity;
import com.caltefen.sharlibs.Utils;
import com.facebook.Session;
import com.origamilabs.library.views.StaggeredGridView;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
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
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import site.SiteServer;

/** The social jobs, each from the launcher's start against the site stand-in on port 8089. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { TestHost.RealTabHost.class, TestHost.RealTabSpec.class })
public class SocialJobsTest {
    // Must agree with the port given to SiteServer.start and with the proxy port set in setUp.
    private static final String SITE = "http://localhost:8089";
    // Gives each test a fresh root, so the site folder, uploaded JPEGs and friends.txt never carry
    // over between tests.
    @Rule
    public TemporaryFolder m_folder = new TemporaryFolder();
    // Reassigned by aFailingServerIsTriedFiveTimes; tearDown stops whichever server it holds at
    // that point.
    private HttpServer m_site;
    private ActivityController<MainActivity> m_launcher;
    private MainActivity m_activity;

    @Before
    public void setUp() throws Exception {
        // The site is started before launch() so the launcher's first requests already have
        // something to reach.
        m_site = SiteServer.start(8089, m_folder.newFolder("site").toPath());
        // graph.facebook.com avatars reach the site too
        System.setProperty("http.proxyHost", "localhost");
        // friendsAvatarsThatCannotBeFetchedAreTriedAtAPace later points this property at another
        // server, which moves the proxied avatar fetches there.
        System.setProperty("http.proxyPort", "8089");
        // The active Facebook session is static, so a session left by an earlier test or an
        // earlier launch would otherwise carry over.
        Session.setActiveSession(null);
        TestHost.mountMedia();
        TestHost.registerMainService();
        launch();
    }

    /** Starts the launcher and opens its explore tab. */
    private void launch() throws Exception {
        // setup() takes the activity through create, start and resume, so the tab widget exists
        // before tab(1) clicks it.
        m_launcher = Robolectric.buildActivity(MainActivity.class).setup();
        m_activity = m_launcher.get();
        tab(1);
    }

    @After
    public void tearDown() {
        m_site.stop(0);
        // Cleared so the next test, or any later JVM code, does not keep routing through a port
        // that may no longer be served.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    private void tab(int index) throws Exception {
        ((TabWidget) m_activity.findViewById(android.R.id.tabs)).getChildTabViewAt(index).performClick();
        waitFor(() -> true);
    }

    private void click(int id) {
        m_activity.findViewById(id).performClick();
    }

    private SharedPreferences prefs() {
        // Mode 0 is MODE_PRIVATE; the tests read "token", "fbok", "instok", "fb_on", "insta_on"
        // and "pref_rec_accept" from this file.
        return m_activity.getSharedPreferences("default_pref", 0);
    }

    private static void setOnline(boolean online) {
        // A null active network makes the app see no connection; the connected Wi-Fi info makes it
        // see one.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(
                online ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    /** Signs in with the explore tab's Facebook button: the new user's token, once the empty feed shows. */
    private String login() throws Exception {
        click(R.id.social_start_facebook_login);
        return signedIn();
    }

    private String signedIn() throws Exception {
        // Both checks are needed: the view can already exist while hidden, before the sign-in
        // reply has arrived.
        waitFor(() -> m_activity.findViewById(R.id.trending_empty_tv_2) != null
                && m_activity.findViewById(R.id.trending_empty_tv_2).getVisibility() == View.VISIBLE);
        // Null when nothing was stored, which the callers never expect after a sign-in.
        return prefs().getString("token", null);
    }

    /** Instagram's sign-in page sends the login WebView to the callback URL with a token. */
    private void instagram(String token) {
        // The latest dialog is the one the Instagram sign-in click opened, which holds the login
        // WebView.
        WebView web = (WebView) ShadowDialog.getLatestDialog().findViewById(R.id.insta_login_webview);
        // The WebViewClient is called directly with the app's own callback URL and an
        // "#access_token=" fragment, so no page is ever loaded.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web,
                m_activity.getString(R.string.callbackurl) + "#access_token=" + token);
    }

    private static String get(String path) throws Exception {
        // NO_PROXY bypasses the http.proxy properties, so these reads reach the site even after a
        // test has pointed the proxy elsewhere.
        try (InputStream in = new URL(SITE + path).openConnection(Proxy.NO_PROXY).getInputStream()) {
            return new String(in.readAllBytes(), "UTF-8");
        }
    }

    private File jpeg(File file) throws Exception {
        file.getParentFile().mkdirs();
        // A black 64 by 48 RGB image is enough for the app and the site to handle it as a JPEG.
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", file);
        return file;
    }

    private void upload(String token, String caption, String share) throws Exception {
        // Only the caption is URL-encoded: "my first" is sent as "my+first", while the token and
        // share values are passed unchanged.
        HttpPost post = new HttpPost(SITE + "/upload-m?share=" + share + "&token=" + token
                + "&caption=" + URLEncoder.encode(caption, "UTF-8"));
        MultipartEntity body = new MultipartEntity();
        // newFile gives a unique, empty file that jpeg then overwrites with image data.
        body.addPart("myFile", new FileBody(jpeg(m_folder.newFile())));
        post.setEntity(body);
        // Any reply other than 200 fails the test at once, before the app is involved.
        assertEquals(200, new DefaultHttpClient().execute(post).getStatusLine().getStatusCode());
    }

    /** The likes the site counts for the user's photo with caption, -1 while it has no such photo. */
    private static int likes(String token, String caption) throws Exception {
        // "My+photos" is the encoded "My photos"; each element of the reply is read for its
        // caption and likes_count.
        JSONArray feed = new JSONArray(get("/mphoto_2.php?order=Latest&type=My+photos&token=" + token));
        for (int i = 0; i < feed.length(); i++) {
            // The first match in feed order wins, so two photos with one caption report the likes
            // of the first one listed.
            if (feed.getJSONObject(i).getString("caption").equals(caption)) {
                return feed.getJSONObject(i).getInt("likes_count");
            }
        }
        // -1 lets a caller tell "not uploaded yet" apart from "uploaded with 0 likes", as the
        // offline upload test does.
        return -1;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** Waits until the grid shows these items, "caption likes time", with their thumbnails. */
    private void waitForGrid(String items) throws Exception {
        waitFor(() -> {
            // Looked up on every poll, since a reload can swap the grid's children while waiting.
            StaggeredGridView grid = (StaggeredGridView) m_activity.findViewById(R.id.trending_gridview_2);
            ArrayList<String> shown = new ArrayList<>();
            // A hidden grid yields an empty list, and only the children currently laid out are
            // read.
            for (int i = 0; grid.getVisibility() == View.VISIBLE && i < grid.getChildCount(); i++) {
                View item = grid.getChildAt(i);
                // A hidden item reads as "loading", so with the second of two thumbnails still
                // loading the grid reads "second 0 just now, loading" and the wait goes on.
                shown.add(item.getVisibility() != View.VISIBLE ? "loading" : text(item, R.id.grid_item_2_caption)
                        + " " + text(item, R.id.grid_item_2_likes_count) + " " + text(item, R.id.grid_item_2_time));
            }
            // The match is exact, order included: uploads listed newest first give "second 0 just
            // now, first 0 just now".
            return items.equals(String.join(", ", shown));
        });
    }

    /** What PhotoEditorActivity gives back for the editor intent: its <key_save_path>/<key_hash>_f.jpg. */
    private Intent edited(Intent editor, String caption) throws Exception {
        // The hash ties the returned file name to the request the app made.
        String hash = editor.getStringExtra("key_hash");
        // The edited file is written where the app told the editor to save it, so the path in the
        // result points at a real file.
        File full = jpeg(new File(editor.getStringExtra("key_save_path"), hash + "_f.jpg"));
        // Source and time are copied back from the editor intent, so the app can match the result
        // to the photo it sent for editing.
        return new Intent().putExtra("shar_mode", 1).putExtra("result_path_image_full", full.getPath())
                .putExtra("result_hash", hash).putExtra("result_source", editor.getStringExtra("key_source"))
                .putExtra("result_time", editor.getStringExtra("key_time")).putExtra("fb_share", false)
                .putExtra("save_to_device_flag", false).putExtra("result_caption", caption);
    }

    /** Opens the vote screen from the grid item at position, once it has the feed. */
    private VoteActivity vote(int position) throws Exception {
        // Only the activity is returned; voteScreen keeps the controller for tests that drive the
        // lifecycle.
        return voteScreen(position).get();
    }

    /** The same, with the controller that takes the screen through its lifecycle. */
    private ActivityController<VoteActivity> voteScreen(int position) throws Exception {
        ((StaggeredGridView) m_activity.findViewById(R.id.trending_gridview_2)).getChildAt(position).performClick();
        // The intent that the grid click started is taken from the launcher's queue and used to
        // build the vote screen for real.
        ActivityController<VoteActivity> screen = Robolectric.buildActivity(VoteActivity.class,
                shadowOf(m_activity).getNextStartedActivity()).setup();
        // The pager gets its adapter only once the feed is loaded, so the buttons and pages are
        // usable after this wait.
        waitFor(() -> ((ViewPager) screen.get().findViewById(R.id.vote_pager)).getAdapter() != null);
        return screen;
    }

    /** A picture from the camera tab, edited: the editor returns it with the sharing mode "all friends"; the edited file. */
    private File shootAndEdit(String caption) throws Exception {
        // The camera tab starts ImageUploadActivity as a separate activity, read from the
        // launcher's queue of started intents.
        tab(2);
        Intent upload = shadowOf(m_activity).getNextStartedActivity();
        // Cleared so that later reads of the launcher's queue only see intents started after this
        // point.
        shadowOf(m_activity).clearNextStartedActivities();
        ImageUploadActivity camera = Robolectric.buildActivity(ImageUploadActivity.class, upload).setup().get();
        Intent capture = shadowOf(camera).getNextStartedActivityForResult().intent;
        // The app asks the camera to write to the EXTRA_OUTPUT uri, so the test writes the photo
        // file at that path.
        jpeg(new File(((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
        // No result data is passed; the app has to use the file it named in EXTRA_OUTPUT.
        shadowOf(camera).receiveResult(capture, Activity.RESULT_OK, null);
        // The editor is started later, not within receiveResult, and peek leaves the intent in the
        // queue for the next line to take.
        waitFor(() -> shadowOf(camera).peekNextStartedActivityForResult() != null);
        Intent editor = shadowOf(camera).getNextStartedActivityForResult().intent;
        Intent result = edited(editor, caption);
        shadowOf(camera).receiveResult(editor, Activity.RESULT_OK, result);
        // The caller gets the edited file, so a test can delete it before the queued upload is
        // sent.
        return new File(result.getStringExtra("result_path_image_full"));
    }

    /** Makes the uploaders' network checkers look now instead of after their 10 s sleep. */
    private static void tick() throws Exception {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            // Matched by class name, since the checker thread class is nested inside DataUploader
            // and is not referenced directly here.
            if (t.getClass().getName().endsWith("DataUploader$NetworkStatusChecker")) {
                // The interrupt breaks the checker out of its sleep so it checks the network right
                // away.
                t.interrupt();
            }
        }
        // Gives the woken checkers time to check the network and start any upload before the
        // caller checks the site.
        Thread.sleep(300);
    }

    /** The launcher's menu, Settings, and a tap on its switch: voice voting on. */
    private void voiceVotingOn() {
        // The PopupMenu only supplies an empty Menu that the launcher's onCreateOptionsMenu can
        // fill.
        Menu menu = new PopupMenu(m_activity, m_activity.getWindow().getDecorView()).getMenu();
        m_activity.onCreateOptionsMenu(menu);
        // The first menu item is taken to be Settings, and its intent starts the settings screen
        // read on the next line.
        m_activity.onOptionsItemSelected(menu.getItem(0));
        ListView settings = Robolectric.buildActivity(SettingsActivity.class,
                shadowOf(m_activity).getNextStartedActivity()).setup().get().getListView();
        // The first row of the settings list is the voice voting switch, and a tap stores true
        // under "pref_rec_accept".
        settings.performItemClick(settings.getChildAt(0), 0, 0);
        assertTrue(prefs().getBoolean("pref_rec_accept", false));
    }

    /** Voice voting on, then two photos uploaded and shown in the feed: the user's token. */
    private String twoPhotosWithVoiceVoting() throws Exception {
        // Switched on before sign-in, so the vote screen opened later starts listening for speech.
        voiceVotingOn();
        String me = login();
        upload(me, "first", "false");
        upload(me, "second", "false");
        // The uploads went straight to the site, so the feed shows them only after a reload.
        click(R.id.social_fragment_reload);
        // Newest first: "second" was uploaded after "first".
        waitForGrid("second 0 just now, first 0 just now");
        return me;
    }

    @Test
    public void facebookLoginStoresTheTokenAndLastsARestart() throws Exception {
        setOnline(false);
        // While offline the click only shows a toast and stores nothing.
        click(R.id.social_start_facebook_login);
        assertEquals("No internet access", ShadowToast.getTextOfLatestToast());
        setOnline(true);
        String me = login();
        // The site's tokens have three dot-separated parts; the middle one is the user id used in
        // friends.txt and in the "User" text.
        assertEquals(3, me.split("\\.").length);
        assertTrue(prefs().getBoolean("fbok", false));
        // Checks that no log message contains "fbok", the key the sign-in state is stored under.
        assertTrue(ShadowLog.getLogs().stream().noneMatch(log -> log.msg.contains("fbok")));

        // in the next run, Like votes
        upload(me, "later", "false");
        // The launcher is torn down fully and the session cleared, so the next launch only has
        // what was stored in preferences.
        m_launcher.pause().stop().destroy();
        Session.setActiveSession(null);
        launch();
        click(R.id.social_fragment_reload);
        waitForGrid("later 0 just now");
        vote(0).findViewById(R.id.vote_btn_1_like).performClick();
        // A Like from the relaunched app reaches the site as one like on "later".
        waitFor(() -> likes(me, "later") == 1);
    }

    @Test
    public void instagramLoginAtTheCallbackStoresTheTokenAndItsUserLikes() throws Exception {
        setOnline(false);
        click(R.id.social_start_instagram_login);
        assertEquals("No internet access", ShadowToast.getTextOfLatestToast());
        // The offline attempt leaves no token behind.
        assertFalse(prefs().contains("token"));
        setOnline(true);
        click(R.id.social_start_instagram_login);
        // "inst1" is only the Instagram token; signedIn returns the site's own three-part token.
        instagram("inst1");
        String me = signedIn();
        assertEquals(3, me.split("\\.").length);
        assertTrue(prefs().getBoolean("instok", false));

        // with no Facebook session, the Like button still likes and asks to unlike
        upload(me, "insta", "false");
        click(R.id.social_fragment_reload);
        waitForGrid("insta 0 just now");
        VoteActivity vote = vote(0);
        // voice voting is off
        assertNull(shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).getLastRecognizerIntent());
        vote.findViewById(R.id.vote_btn_1_like).performClick();
        waitFor(() -> likes(me, "insta") == 1);
        vote.findViewById(R.id.vote_btn_1_like).performClick();
        // A second click on an already liked photo asks for confirmation instead of voting again.
        assertEquals("Unlike it?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void aLoginAnsweredAfterTheLauncherWasMadeAnewIsKept() throws Exception {
        click(R.id.social_start_facebook_login);
        // the screen turns before the site answers
        m_launcher.recreate();
        // The old instance is destroyed; the preferences are read through the new one.
        m_activity = m_launcher.get();
        waitFor(() -> prefs().contains("token"));
    }

    @Test
    public void exploreShowsTheFeedItsModesAndSources() throws Exception {
        String me = login();
        // mauth.php replies with pipe-separated fields, and the second field is the friend's
        // token: a reply "x|a.b.c" gives "a.b.c".
        String friend = get("/mauth.php?token=fbFriend").split("\\|")[1];
        // Links the two users by the middle parts of their tokens, separated by a space.
        Files.writeString(m_folder.getRoot().toPath().resolve("site/friends.txt"),
                me.split("\\.")[1] + " " + friend.split("\\.")[1]);
        upload(me, "my first", "false");
        upload(me, "my second", "false");
        // The friend's photos are uploaded with share=true, and they are the ones listed once the
        // switcher is clicked.
        upload(friend, "liked", "true");
        upload(friend, "newer", "true");
        get("/mvote.php?vote=1&object=1&token=" + friend);
        get("/mvote.php?vote=1&object=3&token=" + friend);
        // Newest first, with the single like on "my first".
        String mine = "my second 0 just now, my first 1 just now";

        click(R.id.social_fragment_reload);
        waitForGrid(mine);
        // The switcher toggles between the two feeds, so a second click brings back the user's own
        // photos.
        click(R.id.social_fragment_switcher);
        waitForGrid("liked 1 just now, newer 0 just now");
        click(R.id.social_fragment_switcher);
        waitForGrid(mine);

        click(R.id.social_fragment_insta_ind);
        // The first Instagram indicator click opens the sign-in dialog, answered here with another
        // token.
        instagram("inst2");
        // Instagram on, Facebook on, Facebook off: each reloads
        for (int id : new int[] { R.id.social_fragment_insta_ind, R.id.social_fragment_fb_ind, R.id.social_fragment_fb_ind }) {
            click(id);
            waitForGrid(mine);
        }
        // After Facebook was switched on and off, both the stored flag and the indicator show it
        // off while Instagram stays selected.
        assertFalse(prefs().getBoolean("fb_on", true));
        assertFalse(m_activity.findViewById(R.id.social_fragment_fb_ind).isSelected());
        assertTrue(m_activity.findViewById(R.id.social_fragment_insta_ind).isSelected());
        click(R.id.social_fragment_insta_ind);
        assertTrue(prefs().getBoolean("insta_on", false));
    }

    @Test
    public void closingTheLauncherEndsTheFeedThumbnailThreads() throws Exception {
        login();
        // The explore tab fragment holds the social panel as a child, and the panel's private
        // m_priorExecutor field runs the thumbnail loads.
        ExecutorService thumbs = ReflectionHelpers.getField(m_activity.getSupportFragmentManager().findFragmentByTag(
                "tab_explore").getChildFragmentManager().findFragmentById(R.id.social_panel_main), "m_priorExecutor");
        m_launcher.pause().stop().destroy();
        // Passes only if destroying the launcher shuts the executor down and every thumbnail task
        // has ended.
        waitFor(thumbs::isTerminated);
    }

    @Test
    public void votePagerLikesUnlikesSharesAndEdits() throws Exception {
        String me = twoPhotosWithVoiceVoting();
        // Position 1 of the newest-first grid is "first", the photo the site numbers 1.
        VoteActivity vote = vote(1);
        View screen = vote.getWindow().getDecorView();
        // the photo shows once it is in the cache the editor opens
        File photo = new File(vote.getExternalFilesDir(".temp"), Utils.takeHash(SITE + "/p/1"));
        // The page counts as shown once the cached file exists and its progress bar is hidden.
        waitFor(() -> photo.exists() && screen.findViewWithTag(photo.getName()).findViewById(R.id.pager_item_bar)
                .getVisibility() != View.VISIBLE);
        // The pager opens at the position that was clicked in the grid.
        assertEquals(1, ((ViewPager) vote.findViewById(R.id.vote_pager)).getCurrentItem());
        // the pager fills the screen above the ad row
        assertEquals(vote.findViewById(R.id.adLayout).getTop(), vote.findViewById(R.id.vote_frame).getBottom());
        assertTrue(vote.findViewById(R.id.vote_frame).getHeight() > 0);
        // The four texts are joined with single spaces: the uploader's user id, caption, likes
        // count and time.
        assertEquals("User " + me.split("\\.")[1] + " first 0 likes just now, ", text(screen, R.id.vote_fb_info_tv1)
                + " " + text(screen, R.id.vote_fb_info_tv2) + " " + text(screen, R.id.vote_likes_count)
                + " " + text(screen, R.id.vote_when));

        vote.findViewById(R.id.vote_btn_1_like).performClick();
        waitFor(() -> likes(me, "first") == 1);
        vote.findViewById(R.id.vote_btn_1_like).performClick();
        AlertDialog unlike = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Unlike it?", shadowOf(unlike).getMessage());
        // The positive button confirms the unlike, which the site then counts as 0 likes.
        unlike.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> likes(me, "first") == 0);
        // Voice voting is on, so the recognizer has been started by the vote screen.
        assertNotNull(shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).getLastRecognizerIntent());
        Bundle words = new Bundle();
        words.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList("like it")));
        // The spoken "like it" result likes the photo again, without a button click.
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(words);
        waitFor(() -> likes(me, "first") == 1);

        vote.findViewById(R.id.vote_btn_2_share).performClick();
        // Share opens a dialog whose content is a GridView.
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView() instanceof GridView);

        vote.findViewById(R.id.vote_btn_3_edit).performClick();
        Intent editor = shadowOf(vote).getNextStartedActivityForResult().intent;
        assertEquals(PhotoEditorActivity.class.getName(), editor.getComponent().getClassName());
        // The editor is given the cached file of the current page as its source.
        assertEquals(photo.getPath(), editor.getStringExtra("key_source"));
        shadowOf(vote).receiveResult(editor, Activity.RESULT_OK, edited(editor, "edited"));
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        // The edited copy goes to the public Pictures folder as the cache name plus
        // "_edited_100.jpg".
        assertTrue(new File(pictures, photo.getName() + "_edited_100.jpg").exists());
        // The edit is also uploaded, showing on the site with the caption "edited" and no likes.
        waitFor(() -> likes(me, "edited") == 0);

        // edited again, the photo gets a copy of its own
        vote.findViewById(R.id.vote_btn_3_edit).performClick();
        editor = shadowOf(vote).getNextStartedActivityForResult().intent;
        shadowOf(vote).receiveResult(editor, Activity.RESULT_OK, edited(editor, "again"));
        // The second edit of the same photo is saved under the next number, 101, so the first copy
        // is kept.
        assertTrue(new File(pictures, photo.getName() + "_edited_101.jpg").exists());
        // an edit that cannot be copied is not told as saved
        vote.findViewById(R.id.vote_btn_3_edit).performClick();
        editor = shadowOf(vote).getNextStartedActivityForResult().intent;
        Intent lost = edited(editor, "lost");
        // Deleting the returned file before the result arrives leaves nothing to copy.
        new File(lost.getStringExtra("result_path_image_full")).delete();
        shadowOf(vote).receiveResult(editor, Activity.RESULT_OK, lost);
        // The toast reports the failure instead of a saved photo.
        assertEquals("Photo has not been saved.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anUnlikedPhotoShowsUnlikedWhenTheVoteScreenOpensAgain() throws Exception {
        String me = login();
        upload(me, "once", "false");
        click(R.id.social_fragment_reload);
        waitForGrid("once 0 just now");
        VoteActivity vote = vote(0);
        vote.findViewById(R.id.vote_btn_1_like).performClick();
        waitFor(() -> likes(me, "once") == 1);
        vote.findViewById(R.id.vote_btn_1_like).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> likes(me, "once") == 0);
        // Finishing the vote screen and opening it again from the grid makes it read the like
        // state anew.
        vote.finish();
        assertFalse(vote(0).findViewById(R.id.vote_btn_1_like).isSelected());
    }

    @Test
    public void aSpokenSkipTurnsThePageAndLeavingTheVoteScreenUnmutesTheSystemSounds() throws Exception {
        twoPhotosWithVoiceVoting();
        // The controller is kept so the test can pause and stop this screen itself.
        ActivityController<VoteActivity> screen = voteScreen(0);
        Bundle words = new Bundle();
        words.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList("skip")));
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(words);
        // "skip" turns from page 0 to page 1, the second photo.
        assertEquals(1, ((ViewPager) screen.get().findViewById(R.id.vote_pager)).getCurrentItem());
        // listening mutes them until the recognizer is ready, and the screen stops before that
        AudioManager audio = RuntimeEnvironment.getApplication().getSystemService(AudioManager.class);
        // The system stream is muted while the recognizer is getting ready.
        assertTrue(audio.isStreamMute(AudioManager.STREAM_SYSTEM));
        screen.pause().stop();
        // Stopping the screen before the recognizer is ready must unmute the stream again.
        assertFalse(audio.isStreamMute(AudioManager.STREAM_SYSTEM));
    }

    @Test
    public void friendsAvatarsThatCannotBeFetchedAreTriedAtAPace() throws Exception {
        String me = login();
        upload(me, "a", "false");
        click(R.id.social_fragment_reload);
        waitForGrid("a 0 just now");
        // with no feed kept, the vote screen shows the avatars while it loads the feed, which takes a second
        MainContext.s_jsonFile.delete();
        CountDownLatch feed = new CountDownLatch(1);
        // This handler holds every feed reply until the latch is counted down, so the load lasts
        // as long as the test needs.
        m_site.createContext("/mphoto_2.php", ex -> {
            try {
                feed.await();
            } catch (InterruptedException e) {
            }
            // The declared length 2 matches the "[]" body, an empty feed.
            ex.sendResponseHeaders(200, 2);
            ex.getResponseBody().write("[]".getBytes());
            ex.close();
        });
        // and the avatars' host fails
        AtomicInteger fetches = new AtomicInteger();
        // Port 0 lets the system pick a free port for the avatar server.
        HttpServer avatars = HttpServer.create(new InetSocketAddress(0), 0);
        avatars.createContext("/", ex -> {
            fetches.incrementAndGet();
            // 503 with length -1 sends no body, so every avatar fetch fails.
            ex.sendResponseHeaders(503, -1);
            ex.close();
        });
        avatars.start();
        // Avatar fetches go through the proxy and now reach the failing server; site reads in
        // get() bypass the proxy.
        System.setProperty("http.proxyPort", String.valueOf(avatars.getAddress().getPort()));
        ((StaggeredGridView) m_activity.findViewById(R.id.trending_gridview_2)).getChildAt(0).performClick();
        VoteActivity vote = Robolectric.buildActivity(VoteActivity.class,
                shadowOf(m_activity).getNextStartedActivity()).setup().get();
        waitFor(() -> vote.getSupportFragmentManager().findFragmentByTag("progress_dialog") != null);
        // One second of loading is the window in which avatar retries are counted.
        Thread.sleep(1000);
        int tries = fetches.get();
        feed.countDown();
        waitFor(() -> vote.getSupportFragmentManager().findFragmentByTag("progress_dialog") == null);
        avatars.stop(0);
        // Fewer than 10 fetches in that second shows failed avatars are not retried without pause.
        assertTrue(tries < 10);
    }

    @Test
    public void editedPhotosFromTheGalleryAndCameraTabsAreUploadedEvenAfterBeingOfflineOrARestart() throws Exception {
        String me = login();
        ContentValues row = new ContentValues();
        row.put(MediaStore.Images.Media.DATA, jpeg(new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES), "gallery.jpg")).getPath());
        // The MediaStore row makes the gallery tab list the JPEG written into Pictures.
        m_activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
        // Tab 0 holds the gallery grid with the inserted picture.
        tab(0);
        ((StaggeredGridView) m_activity.findViewById(R.id.sdcard_2)).getChildAt(0).performClick();
        Intent editor = shadowOf(m_activity).getNextStartedActivityForResult().intent;
        // The edited gallery picture is handed back to the launcher, which uploads it with no
        // likes.
        shadowOf(m_activity).receiveResult(editor, Activity.RESULT_OK, edited(editor, "from the gallery"));
        waitFor(() -> likes(me, "from the gallery") == 0);

        setOnline(false);
        shootAndEdit("from the camera");
        // The checker runs while still offline, so the photo must not have reached the site yet.
        tick();
        assertEquals(-1, likes(me, "from the camera"));
        setOnline(true);
        waitFor(() -> {
            // Each poll wakes the checkers again, so the upload does not wait for their sleep.
            tick();
            return likes(me, "from the camera") == 0;
        });

        // queued offline when the launcher finishes (Back, the app wall returns): sent at the next start
        setOnline(false);
        shootAndEdit("before the restart");
        // Back starts another activity for result; the canceled result lets the launcher finish.
        m_activity.onBackPressed();
        shadowOf(m_activity).receiveResult(shadowOf(m_activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_CANCELED, null);
        // Kept to check that the relaunch uses a new uploader.
        DataUploader ended = DataUploader.getInstance();
        m_launcher.pause().stop().destroy();
        setOnline(true);
        launch();
        waitFor(() -> likes(me, "before the restart") == 0);
        // as in a new process, another uploader sent it
        assertNotSame(ended, DataUploader.getInstance());
        click(R.id.social_fragment_reload);
        waitForGrid("before the restart 0 just now, from the camera 0 just now, from the gallery 0 just now");
    }

    @Test
    public void aQueuedPhotoDeletedBeforeARestartLeavesTheNextOneQueued() throws Exception {
        String me = login();
        setOnline(false);
        File deleted = shootAndEdit("deleted");
        // Both photos are queued while offline, the deleted one first.
        shootAndEdit("kept");
        m_activity.onBackPressed();
        shadowOf(m_activity).receiveResult(shadowOf(m_activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_CANCELED, null);
        m_launcher.pause().stop().destroy();
        // The first queued file is gone before relaunch, and the uploader must go on to "kept".
        assertTrue(deleted.delete());
        setOnline(true);
        launch();
        waitFor(() -> likes(me, "kept") == 0);
    }

    @Test
    public void aCaptionOutsideLatinIsUploadedAsWritten() throws Exception {
        String me = login();
        // A non-Latin caption must arrive at the site and in the grid exactly as typed.
        shootAndEdit("Привет");
        waitFor(() -> likes(me, "Привет") == 0);
        tab(1);
        click(R.id.social_fragment_reload);
        waitForGrid("Привет 0 just now");
    }

    @Test
    public void aPictureTakenWhileTheProcessDiedOpensTheEditor() throws Exception {
        tab(2);
        Intent upload = shadowOf(m_activity).getNextStartedActivity();
        shadowOf(m_activity).clearNextStartedActivities();
        ImageUploadActivity camera = Robolectric.buildActivity(ImageUploadActivity.class, upload).setup().get();
        Intent capture = shadowOf(camera).getNextStartedActivityForResult().intent;
        File photo = jpeg(new File(((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
        // a new process has no static image reference
        ReflectionHelpers.setStaticField(ImageUploadActivity.class, "m_tmpImage", null);
        shadowOf(camera).receiveResult(capture, Activity.RESULT_OK, null);
        waitFor(() -> shadowOf(camera).peekNextStartedActivityForResult() != null);
        Intent editor = shadowOf(camera).getNextStartedActivityForResult().intent;
        // The editor still gets the captured file as its source.
        assertEquals(photo.getPath(), editor.getStringExtra("key_source"));
    }

    @Test
    public void aFailingServerIsTriedFiveTimes() throws Exception {
        login();
        m_site.stop(0);
        AtomicInteger tries = new AtomicInteger();
        // A new server is bound to the same port after the first is stopped, so uploads now meet
        // this handler.
        m_site = HttpServer.create(new InetSocketAddress(8089), 0);
        m_site.createContext("/upload-m", ex -> {
            tries.incrementAndGet();
            // The request body is read before replying, so each try is fully received and counted.
            ex.getRequestBody().readAllBytes();
            // 500 with length -1 answers every upload with an error and no body.
            ex.sendResponseHeaders(500, -1);
            ex.close();
        });
        m_site.start();
        shootAndEdit("refused");
        waitFor(() -> {
            tick();
            return tries.get() == 5;
        });
        // Five more wake-ups with no new tries show the uploader stops after five.
        for (int i = 0; i < 5; i++) {
            tick();
        }
        assertEquals(5, tries.get());
    }

    @Test
    public void aFeedCutOffMidReplyShowsTheEmptyFeed() throws Exception {
        login();
        m_site.stop(0);
        // A raw socket on the site's port lets the test send a partial HTTP reply.
        try (ServerSocket site = new ServerSocket(8089)) {
            new Thread(() -> {
                try (Socket feed = site.accept()) {
                    feed.getInputStream().read(new byte[8192]);
                    // Content-Length says 100 but only "[" is sent, so the app is left waiting for
                    // the rest of the body.
                    feed.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 100\r\n\r\n[".getBytes());
                    Thread.sleep(1000);
                    // the connection is reset, not closed, while the app reads the body
                    feed.setSoLinger(true, 0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }).start();
            click(R.id.social_fragment_reload);
            // A cut-off feed must end with the empty feed message showing.
            waitFor(() -> m_activity.findViewById(R.id.trending_empty_tv_2).getVisibility() == View.VISIBLE);
        }
    }

    @Test
    public void voteRepliesReachTheHintAndAdListenersPastAnUnfinishedAppRequest() throws Exception {
        m_site.createContext("/mvote.php", ex -> {
            // A fixed reply string that both listeners below must receive.
            byte[] reply = "OK apprequest x1H ADS_ENABLE2".getBytes();
            ex.sendResponseHeaders(200, reply.length);
            ex.getResponseBody().write(reply);
            ex.close();
        });
        AtomicInteger hints = new AtomicInteger();
        AtomicInteger ads = new AtomicInteger();
        ServerWorker.getInstance().setIShowPhotoHint(hints::incrementAndGet);
        // The int the ad listener receives is stored, and the wait expects 1.
        ServerWorker.getInstance().setIControlAdView(ads::set);
        // The vote goes through ServerWorker directly; no screen is involved.
        ServerWorker.getInstance().sendVote(SITE + "/mvote.php?vote=1");
        waitFor(() -> hints.get() == 1 && ads.get() == 1);
    }

    @Test
    public void theThirdLikesReplyShowsTheRatingDialogOnTheLauncher() throws Exception {
        String me = login();
        for (String caption : new String[] { "a", "b", "c" }) {
            upload(me, caption, "false");
        }
        click(R.id.social_fragment_reload);
        waitForGrid("c 0 just now, b 0 just now, a 0 just now");
        VoteActivity vote = vote(0);
        // The launcher is stopped while voting, so the rating dialog is added while it is not in
        // the foreground.
        m_launcher.pause().stop();
        for (int i = 0; i < 3; i++) {
            ((ViewPager) vote.findViewById(R.id.vote_pager)).setCurrentItem(i);
            vote.findViewById(R.id.vote_btn_1_like).performClick();
            // The grid lists newest first, so pages 0, 1 and 2 are "c", "b" and "a".
            String caption = new String[] { "c", "b", "a" }[i];
            waitFor(() -> likes(me, caption) == 1);
        }
        // The rating fragment is added once the third like reply has come back.
        waitFor(() -> m_activity.getSupportFragmentManager().findFragmentByTag("rating") != null);
        vote.finish();
        // The dialog must be showing once the launcher comes back to the foreground.
        m_launcher.restart().resume();
        AlertDialog rating = (AlertDialog) ((DialogFragment) m_activity.getSupportFragmentManager()
                .findFragmentByTag("rating")).getDialog();
        assertTrue(rating.isShowing());
        // rat_yes sits in the negative slot
        rating.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        waitFor(() -> true);
        // A click on that button starts an intent whose data is this market uri.
        assertEquals("market://details?id=com.caltefen.lovephoto",
                shadowOf(m_activity).getNextStartedActivity().getDataString());
    }
}
