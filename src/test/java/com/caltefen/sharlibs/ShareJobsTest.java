/*
 * Drives the share chooser, the rating dialog, the Facebook permission dialog and the app wall
 * under Robolectric, against the site that TestHost.Site provides, with real tab host shadows.
 * Each test launches MainActivity in setUp with external storage mounted. The vote-screen tests
 * first write a one-photo feed and a cached full image, then wait for the owner's name to appear.
 * Sharing goes through the grid in the latest dialog, and results are read from the activities the
 * screens start and from the site's photos.tsv. Facebook is the local Session class, whose
 * s_refusePublish switch makes permission requests go ungranted.
 */
package com.caltefen.sharlibs;

import static com.caltefen.lovephoto.TestHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import com.caltefen.kernel.MainContext;
import com.caltefen.kernel.content.VoteActivity;
import com.caltefen.lovephoto.TestHost;
import com.caltefen.lovephoto.MainActivity;
import com.facebook.Session;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** The share chooser, the rating and Facebook-permission dialogs, and the app wall. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { TestHost.RealTabHost.class, TestHost.RealTabSpec.class })
public class ShareJobsTest {
    // Its url is passed to launch and is the base of every link the tests expect.
    @Rule
    public TestHost.Site m_site = new TestHost.Site();
    private MainActivity m_main;

    @Before
    public void setUp() {
        // Set before launching, so the activity sees mounted external storage from its first
        // start.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        m_main = TestHost.launch(null, m_site.url);
    }

    private static void idle() {
        // Runs the main looper's queued work, such as dialog posts and the Session callbacks,
        // before the next check.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The vote screen over a feed of one photo, whose full image is already in the cache. */
    private VoteActivity openVoteScreen() throws Exception {
        String full = m_site.url + "/p/1";
        JSONObject item = new JSONObject().put("object_id", "1").put("owner_id", "1").put("full", full)
                .put("small", full).put("caption", "c").put("likes_count", 0).put("when", "just now")
                .put("owner_name", "User 1").put("owner_pic", m_site.url + "/1/picture").put("voted", 0);
        // The one-item feed goes to MainContext.s_jsonFile, so position 0 in the intent below is
        // this photo.
        Files.write(MainContext.s_jsonFile.toPath(), new JSONArray().put(item).toString().getBytes("UTF-8"));
        // The cache entry is named by Utils.takeHash of the full-image URL, inside the .temp
        // external files folder.
        File cached = new File(m_main.getExternalFilesDir(".temp"), Utils.takeHash(full));
        cached.getParentFile().mkdirs();
        // An 80 x 60 JPEG is enough for a decodable image.
        ImageIO.write(new BufferedImage(80, 60, BufferedImage.TYPE_INT_RGB), "jpg", cached);
        TestHost.registerMainService();
        final VoteActivity v = Robolectric.buildActivity(VoteActivity.class,
                new Intent(m_main, VoteActivity.class).putExtra("pos", 0)).setup().get();
        final TextView owner = (TextView) v.findViewById(com.caltefen.kernel.R.id.vote_fb_info_tv1);
        // waitFor polls until the owner name from the feed is shown, which marks the screen as
        // loaded.
        waitFor(() -> "User 1".equals(owner.getText().toString()));
        return v;
    }

    /** An installed app with an activity taking ACTION_SEND of any type. */
    private void install(String pkg) throws Exception {
        ComponentName c = new ComponentName(pkg, pkg + ".Share");
        shadowOf(m_main.getPackageManager()).addActivityIfNotPresent(c);
        // Any MIME type with the default category, so the app answers an ACTION_SEND for either an
        // image or text.
        IntentFilter f = new IntentFilter(Intent.ACTION_SEND, "*/*");
        f.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(m_main.getPackageManager()).addIntentFilterForActivity(c, f);
    }

    /** Opens the chooser with the vote screen's Share: the two apps it knows; taps pkg. */
    private void share(VoteActivity v, String pkg) {
        v.findViewById(com.caltefen.kernel.R.id.vote_btn_2_share).performClick();
        GridView grid = (GridView) ((ViewGroup) ShadowAlertDialog.getLatestDialog()
                .findViewById(android.R.id.custom)).getChildAt(0);
        // The tests install three senders, but the grid must offer only the two packages the
        // chooser knows.
        assertEquals(2, grid.getAdapter().getCount());
        for (int i = 0; i < 2; i++) {
            if (((DirectLinkCreator2.ListItem) grid.getAdapter().getItem(i)).packageName.equals(pkg)) {
                // The position is passed both as the position and as the id of the click.
                grid.performItemClick(null, i, i);
            }
        }
    }

    @Test
    public void shareSendsMailTheImageAndTheSmsAppTheSiteLink() throws Exception {
        install("com.google.android.gm");
        install("com.android.mms");
        install("com.example.other");
        final VoteActivity v = openVoteScreen();
        share(v, "com.google.android.gm");
        Intent mail = shadowOf(v).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("com.google.android.gm", mail.getPackage());
        assertEquals("Posted using " + m_site.url + "/", mail.getStringExtra(Intent.EXTRA_TEXT));
        // The stream must be a non-empty copy whose name is a four-digit field and five two-digit
        // fields joined by underscores, ending in .jpg.
        File copy = new File(((Uri) mail.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        assertTrue(copy.getName().matches("\\d{4}(_\\d\\d){5}\\.jpg") && copy.length() > 0);

        share(v, "com.android.mms");
        // The SMS intent is started asynchronously, so the test waits for it before taking it.
        waitFor(() -> shadowOf(v).peekNextStartedActivity() != null);
        Intent sms = shadowOf(v).getNextStartedActivity();
        assertEquals("com.android.mms", sms.getPackage());
        // The SMS gets the photo page link instead of the image, and the site log gains a
        // tab-separated sms field.
        assertEquals("Check out new photo - " + m_site.url + "/p/1", sms.getStringExtra(Intent.EXTRA_TEXT));
        File photos = new File(m_site.folder.getRoot(), "photos.tsv");
        assertTrue(new String(Files.readAllBytes(photos.toPath())).contains("\tsms\t"));
    }

    @Test
    public void ratingYesOpensTheStoreAndNoCloses() throws Exception {
        m_main.onNeedRatingDialog();
        idle();
        // the buttons sit in crossed slots: "Rate now" is the negative one
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        // Rate now opens the store page of this app's own package.
        assertEquals("market://details?id=" + m_main.getPackageName(),
                shadowOf(m_main).getNextStartedActivity().getDataString());

        m_main.onNeedRatingDialog();
        idle();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // The positive button is the refusal: the dialog closes and no activity is started.
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(d.isShowing());
        assertNull(shadowOf(m_main).getNextStartedActivity());
    }

    /** A like that Facebook answers by refusing the publish permission; the dialog it brings. */
    private static AlertDialog likeRefused(VoteActivity v) {
        // The flag is set only around the click and the looper run, and Session reads it when the
        // permission request is made, so only this like is refused.
        Session.s_refusePublish = true;
        v.findViewById(com.caltefen.kernel.R.id.vote_btn_1_like).performClick();
        idle();
        Session.s_refusePublish = false;
        // The refusal dialog is a DialogFragment tagged fb_cancel_auth; its AlertDialog gives
        // access to the buttons.
        return (AlertDialog) ((DialogFragment) v.getSupportFragmentManager()
                .findFragmentByTag("fb_cancel_auth")).getDialog();
    }

    @Test
    public void refusedPublishPermissionOffersCancelAndTryAgain() throws Exception {
        VoteActivity v = openVoteScreen();
        // Session ignores permission requests on a session that is not open, so one is opened and
        // the looper is run to reach OPENED.
        Session.openActiveSession(v, true, null);
        idle();
        View like = v.findViewById(com.caltefen.kernel.R.id.vote_btn_1_like);
        Button cancel = likeRefused(v).getButton(AlertDialog.BUTTON_NEGATIVE);
        assertEquals("Cancel", cancel.getText().toString());
        cancel.performClick();
        idle();
        assertNull(v.getSupportFragmentManager().findFragmentByTag("fb_cancel_auth"));
        // Cancelling removes the dialog fragment and leaves the like unmade.
        assertFalse(like.isSelected());

        Button again = likeRefused(v).getButton(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Try again", again.getText().toString());
        // Try again repeats the request with s_refusePublish already reset, so the permission is
        // granted.
        again.performClick();
        idle();
        // asked again, the user grants it: the like is made
        assertTrue(like.isSelected());
    }

    @Test
    public void appWallSendsAFollowedLinkOutAndCloses() {
        OurAdActivity wall = Robolectric.buildActivity(OurAdActivity.class).setup().get();
        WebView wv = (WebView) wall.findViewById(R.id.ourad_webview);
        // Calls the page's WebViewClient as if the page followed a link; the wall is expected to
        // hand the link to a viewer and finish.
        shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, "https://apps.example/app");
        Intent viewer = shadowOf(wall).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals("https://apps.example/app", viewer.getDataString());
        assertTrue(wall.isFinishing());
    }
}
