/*
 * Starts the app. onCreate writes the site, ad and Instagram settings to the shared preferences,
 * reopens an earlier Facebook session, starts the upload queue and GCM registration, and builds
 * the tab host. Facebook and Instagram sign-ins both end in a TokenGetterAsync exchange that
 * reports to onGetSnoxterToken, which stores the token and tells the waiting login screen.
 * ServerWorker calls in through onNeedRatingDialog and onShowFBRequest. Back goes through
 * OurAdActivity, whose result finishes the activity, and onDestroy saves the upload queue only
 * when finishing.
 */
package com.caltefen.lovephoto;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTabHost;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TabHost;

import com.caltefen.kernel.DataUploader;
import com.caltefen.kernel.MainContext;
import com.caltefen.kernel.OnLoginMethod;
import com.caltefen.kernel.content.IMainActivity;
import com.caltefen.kernel.content.ImageUploadActivity;
import com.caltefen.kernel.content.LocalGalleryFragment;
import com.caltefen.kernel.content.PhotosFragment;
import com.caltefen.kernel.content.SocialFragment;
import com.caltefen.kernel.content.VoteActivity;
import com.caltefen.kernel.service.GCMIntentService;
import com.caltefen.kernel.service.GCMRegisteringTask;
import com.caltefen.kernel.service.ServerWorker;
import com.caltefen.sharlibs.Const;
import com.caltefen.sharlibs.OurAdActivity;
import com.caltefen.sharlibs.SetRatingDialog;
import com.caltefen.sharlibs.TokenGetterAsync;
import com.caltefen.sharlibs.UIInteractionHandler;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.widget.WebDialog;
import com.google.android.gcm.GCMRegistrar;

/**
 * The launcher: three tabs (local gallery, social feed, camera), the logins the social screens ask
 * for, and the server's rating and app-request prompts.
 */
public class MainActivity extends IMainActivity implements OnLoginMethod,
        PhotosFragment.OnPhotoItemClickListener, ServerWorker.IShowRatingDialog,
        ServerWorker.IShowFBRequestDialog, SetRatingDialog.SetRatingDialogListener,
        TokenGetterAsync.TokenGetterCallback {

    @Override
    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // settings the shared code reads and nothing else writes
        getSharedPreferences(Const.DEFAULT_PREF_NAME, MODE_PRIVATE).edit()
                .putString(Const.DEFAULT_SITENAME_KEY, getString(R.string.main_site))
                .putString(Const.DEFAULT_ADMOB_ID, getString(R.string.admob_id))
                .putString(Const.DEFAULT_INST_ID, getString(R.string.instagram_id))
                .putString(Const.DEFAULT_INST_CALLBACK, getString(R.string.callbackurl)).commit();
        setAdUID(getString(R.string.admob_id));
        // A Facebook sign-in of an earlier run opens its session again, without UI: Like needs it.
        if (getSharedPreferences(Const.DEFAULT_PREF_NAME, MODE_PRIVATE).contains("fbok") && Session.getActiveSession() == null) {
            Session.openActiveSession(this, false, null);
        }
        // Stored as a class name, not an instance, so moving or renaming
        // ResourcesCollectionsFactory changes the value the shared code reads here.
        MainContext.resourcesClassName = ResourcesCollectionsFactory.class.getName();
        // initUploader gets this context before the first getInstance call on the next line;
        // onDestroy also goes through getInstance when it saves the queue.
        DataUploader.initUploader(this);
        // made now, so that the uploads queued when the launcher last finished go on
        DataUploader.getInstance();

        String regId = GCMRegistrar.getRegistrationId(this);
        if (regId.isEmpty()) {
            // GCMRegistrar gives an empty string when the device holds no id. In that case
            // registration with the sender id runs asynchronously, and nothing is sent to the site
            // from here.
            GCMRegistrar.register(this, GCMIntentService.SENDER_ID);
        } else if (!GCMRegistrar.isRegisteredOnServer(this)) {
            // An id exists but the registered-on-server flag is false, so the id is sent again.
            // ServerUtilities.register sets that flag after a 200 reply. With both an id and the
            // flag, nothing is done.
            new GCMRegisteringTask(regId, false).execute();
        }
        // The ServerWorker singleton reaches this activity through onNeedRatingDialog and
        // onShowFBRequest below.
        ServerWorker.getInstance().setIShowRatingDialog(this);
        ServerWorker.getInstance().setIShowFBRequestDialog(this);

        setContentView(R.layout.tab_view);
        final FragmentTabHost tabHost = (FragmentTabHost) findViewById(R.id.tabhost);
        // setup must run before any addTab; the fragment of the selected tab is placed in
        // realtabcontent.
        tabHost.setup(this, getSupportFragmentManager(), R.id.realtabcontent);
        tabHost.addTab(tabHost.newTabSpec("tab_photo").setIndicator(getString(R.string.title_section1)),
                LocalGalleryFragment.class, null);
        tabHost.addTab(tabHost.newTabSpec("tab_explore").setIndicator(getString(R.string.title_section2)),
                SocialFragment.class, null);
        // This is index 2, which getChildTabViewAt(2) below depends on, so adding or reordering
        // tabs means changing that index too. The bare Fragment class only fills the slot.
        tabHost.addTab(tabHost.newTabSpec("tab_addphoto").setIndicator(getString(R.string.title_section3)),
                Fragment.class, null);
        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged (String tabId) {
                // The tab index is added to TAB_1, so selecting tab_explore (index 1) tracks TAB_1
                // + 1. The camera tab's click is tracked separately as TAB_3.
                track(UIInteractionHandler.TAB_1 + tabHost.getCurrentTab());
            }
        });
        // The camera tab is never selected: a tap asks ImageUploadActivity for a camera picture.
        tabHost.getTabWidget().getChildTabViewAt(2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick (View v) {
                track(UIInteractionHandler.TAB_3);
                // The mode reaches ImageUploadActivity through the shared preferences, since the
                // Intent below carries no extras; commit has written it before the activity
                // starts.
                getSharedPreferences(Const.DEFAULT_PREF_NAME, MODE_PRIVATE).edit().putString("img_mode", "camera").commit();
                startActivity(new Intent(MainActivity.this, ImageUploadActivity.class));
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu (Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    /** The menu's one item, Settings. */
    @Override
    public boolean onOptionsItemSelected (MenuItem item) {
        // The item id is not checked, so any item added to R.menu.main would also open the
        // settings.
        startActivity(new Intent(this, SettingsActivity.class));
        return true;
    }

    @Override
    protected void onDestroy () {
        // The app's last screen ends: offline uploads are kept for the next start.
        if (isFinishing()) {
            // A destroy for a configuration change is not finishing, so it skips the save.
            DataUploader.getInstance().saveQueue();
        }
        super.onDestroy();
    }

    private void track (int uiType) {
        // Each event gets a new thread, which keeps the handler's work off the main thread;
        // nothing waits for it.
        new Thread(new UIInteractionHandler(this, uiType)).start();
    }

    @Override
    public void onBackPressed () {
        track(UIInteractionHandler.AWW_EXIT);
        // Back does not finish here. onActivityResult finishes on this request code whatever the
        // result code, even RESULT_CANCELED.
        startActivityForResult(new Intent(this, OurAdActivity.class), OurAdActivity.REQUEST_CODE);
    }

    @Override
    protected void onActivityResult (int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == OurAdActivity.REQUEST_CODE) {
            finish();
        } else if (requestCode == VoteActivity.PHOTOEDITOR_REQUEST && resultCode == RESULT_OK) {
            // Editor results are passed on only when RESULT_OK; a cancelled edit is dropped.
            VoteActivity.onEditorResult(this, data);
        }
    }

    @Override
    public void onFacebookLogin () {
        // true lets the SDK show its login UI. The callback can run for several states, but only
        // OPENED starts the token exchange, so a failed login leaves the waiting screen as it is.
        Session.openActiveSession(this, true, new Session.StatusCallback() {
            @Override
            public void call (Session session, SessionState state, Exception exception) {
                if (state == SessionState.OPENED) {
                    // The Facebook token goes in the third argument with null in the fourth;
                    // onInstaLogin uses the opposite order.
                    new TokenGetterAsync(MainActivity.this, MainActivity.this, session.getAccessToken(), null).execute();
                }
            }
        });
    }

    /**
     * Instagram's sign-in page in a dialog; the callback URL it is sent to carries the access
     * token after "#access_token=".
     */
    @Override
    public void onInstaLogin () {
        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.insta_login_dialog);
        final String callback = getSharedPreferences(Const.DEFAULT_PREF_NAME, MODE_PRIVATE).getString(Const.DEFAULT_INST_CALLBACK, "");
        WebView wv = (WebView) dialog.findViewById(R.id.insta_login_webview);
        wv.getSettings().setJavaScriptEnabled(true);
        wv.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading (WebView view, String url) {
                if (!url.startsWith(callback)) {
                    return false;
                }
                dialog.dismiss();
                if (url.contains("#access_token=")) {
                    // 14 is the length of "#access_token=", so the rest of the URL is kept: a URL
                    // ending in "#access_token=abc" gives "abc".
                    String token = url.substring(url.indexOf("#access_token=") + 14);
                    // The token is kept in its own preferences file, InstaSessionStore, not in the
                    // default preferences.
                    getSharedPreferences("InstaSessionStore", MODE_PRIVATE).edit().putString("Api_access_token", token).commit();
                    new TokenGetterAsync(MainActivity.this, MainActivity.this, null, token).execute();
                }
                // Pages other than the callback load as usual, since the method returned false for
                // them. Returning true keeps the WebView from loading the callback URL, and a
                // callback without the token marker only closes the dialog.
                return true;
            }
        });
        // response_type=token asks for the token in the redirect's fragment, which is what the
        // callback check above reads. redirect_uri is encoded so it stays one query value.
        wv.loadUrl("https://api.instagram.com/oauth/authorize/?client_id="
                + getSharedPreferences(Const.DEFAULT_PREF_NAME, MODE_PRIVATE).getString(Const.DEFAULT_INST_ID, "")
                + "&redirect_uri=" + Uri.encode(callback) + "&response_type=token");
        dialog.show();
    }

    @Override
    public void onGetSnoxterToken (String token, String socialKey, String friendsIDs) {
        // A failed exchange stores nothing and leaves m_iAuthIndicator set, so that screen still
        // waits for a later success.
        if (token == null) {
            return;
        }
        // SocialFragment takes a stored "fbok" or "instok" key as that source signed in.
        getSharedPreferences(Const.DEFAULT_PREF_NAME, MODE_PRIVATE).edit().putString("token", token)
                .putString("friends", friendsIDs).putBoolean(socialKey, true).commit();
        // The login screen that registered itself is replaced after this, so it is told once.
        if (m_iAuthIndicator != null) {
            m_iAuthIndicator.onAuthComplete();
            m_iAuthIndicator = null;
        }
    }

    @Override
    public void onItemClicked (int position) {
        startActivity(new Intent(this, VoteActivity.class).putExtra("pos", position));
    }

    @Override
    public void onNeedRatingDialog () {
        // The vote that asks for it comes while VoteActivity covers this stopped activity; the
        // dialog shows when the user comes back.
        getSupportFragmentManager().beginTransaction().add(new SetRatingDialog(), "rating").commitAllowingStateLoss();
    }

    @Override
    public void onDialogPositiveClick (DialogFragment dialog) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
    }

    @Override
    public void onDialogNegativeClick (DialogFragment dialog) {
        dialog.dismiss();
    }

    @Override
    public void onShowFBRequest (String appID) {
        Bundle params = new Bundle();
        params.putString("message", "Try " + getString(R.string.app_name));
        // The request text is "Try " plus the app name; the app id is the one ServerWorker passes
        // in.
        new WebDialog.Builder(this, appID, "apprequests", params).build().show();
    }
}
