package com.caltefen.lovephoto;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.TabHost;

import com.caltefen.kernel.MainService;
import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.net.URL;
import java.util.Scanner;
import java.util.concurrent.Callable;

import org.junit.rules.ExternalResource;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowViewGroup;

import site.SiteServer;

/** What the tests that start the app share: a working TabHost, the site, the media store, MainService, waiting. */
public final class TestHost {

    /** Robolectric's own TabHost shadows keep tabs without their views; these let TabHost run. */
    @Implements(TabHost.class)
    public static class RealTabHost extends ShadowViewGroup {
    }

    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }

    /** The device's media store: image rows with _data and date_added. */
    public static class MediaProvider extends ContentProvider {
        private SQLiteDatabase m_db;

        @Override
        public boolean onCreate() {
            m_db = SQLiteDatabase.create(null);
            m_db.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY, _data TEXT, date_added INTEGER)");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            if (uri.getPathSegments().size() > 3) {
                selection = "_id = ?";
                args = new String[] { String.valueOf(ContentUris.parseId(uri)) };
            }
            return m_db.query("images", projection, selection, args, null, null, order);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return ContentUris.withAppendedId(uri, m_db.insert("images", null, values));
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * The site stand-in in a temporary folder, with a user logged in whose token the app keeps.
     * Afterwards the site stops and the app's process ends.
     */
    public static class Site extends ExternalResource {
        public final TemporaryFolder folder = new TemporaryFolder();
        public HttpServer server;
        public String url;

        @Override
        protected void before() throws Throwable {
            folder.create();
            server = SiteServer.start(0, folder.getRoot().toPath());
            url = "http://localhost:" + server.getAddress().getPort();
            String reply = new Scanner(new URL(url + "/mauth.php?token=fb1").openStream()).nextLine();
            RuntimeEnvironment.getApplication().getSharedPreferences("default_pref", Context.MODE_PRIVATE)
                    .edit().putString("token", reply.split("\\|")[1]).commit();
        }

        @Override
        protected void after() {
            server.stop(0);
            folder.delete();
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
            newProcess();
        }
    }

    /** The app's singletons keep the context that made them; a new process starts without them. */
    private static void newProcess() {
        for (String name : new String[] { "com.caltefen.photoeditor.downloader.ResourcesDownloader.m_Instance",
                "com.caltefen.photoeditor.downloader.DatabaseManager.m_Instance",
                "com.caltefen.kernel.service.NotificationUtils.instance" }) {
            try {
                int dot = name.lastIndexOf('.');
                Field f = Class.forName(name.substring(0, dot)).getDeclaredField(name.substring(dot + 1));
                f.setAccessible(true);
                f.set(null, null);
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The launcher as the system starts it in a new process; then the app talks to site, if given. */
    public static MainActivity launch(Intent intent, String site) {
        return launcher(intent, site).get();
    }

    /** The same, with the controller that takes the launcher through its lifecycle. */
    public static ActivityController<MainActivity> launcher(Intent intent, String site) {
        newProcess();
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, intent).setup();
        if (site != null) {
            c.get().getSharedPreferences("default_pref", Context.MODE_PRIVATE).edit()
                    .putString("default_main_site", site).commit();
        }
        return c;
    }

    /** Mounts external storage with an empty media store. */
    public static void mountMedia() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Robolectric.setupContentProvider(MediaProvider.class, "media");
    }

    /** Robolectric binds only services a test registers: lets the screens bind MainService. */
    public static void registerMainService() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MainService.class),
                Robolectric.buildService(MainService.class).create().get().onBind(null));
    }

    /** Runs the main looper until the condition holds, while background threads work; fails after 20 s. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }
}
