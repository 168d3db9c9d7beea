/*
 * Starts MainActivity under Robolectric with native graphics and checks the launcher. It covers
 * the three tabs, the gallery grid filled from the media store, and its thumbnail executor ending
 * with the activity. It also covers the no-photos text when storage is missing, the camera tab
 * leading to ImageUploadActivity's capture request, and back opening the app wall. putImages
 * mounts storage with TestHost's media provider and adds two image rows for the gallery to query.
 */
package com.caltefen.lovephoto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TabWidget;

import com.caltefen.kernel.content.ImageUploadActivity;
import com.caltefen.photoeditor.PhotoEditorActivity;
import com.caltefen.sharlibs.OurAdActivity;
import com.origamilabs.library.views.StaggeredGridView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.ExecutorService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * Native graphics mode makes drawing produce real pixels, which the screenshot needs; the TabHost
 * shadows let the tabs be built and clicked.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = { TestHost.RealTabHost.class, TestHost.RealTabSpec.class })
public class MainActivityTest {

    private static MainActivity launch() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Two JPEGs in Pictures, inserted in the media store; the second is the newer. */
    private static File[] putImages() throws Exception {
        // Storage is mounted and the provider registered under the authority "media", so
        // MediaStore image URIs reach it.
        TestHost.mountMedia();
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        dir.mkdirs();
        File[] files = { new File(dir, "red.jpg"), new File(dir, "blue.jpg") };
        for (int i = 0; i < 2; i++) {
            Bitmap bitmap = Bitmap.createBitmap(120, 90, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(i == 0 ? Color.RED : Color.BLUE);
            FileOutputStream out = new FileOutputStream(files[i]);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.close();
            ContentValues row = new ContentValues();
            row.put(MediaStore.Images.Media.DATA, files[i].getPath());
            // DATE_ADDED is 1000 for red.jpg and 1001 for blue.jpg, making blue.jpg the newer
            // image.
            row.put(MediaStore.Images.Media.DATE_ADDED, 1000 + i);
            RuntimeEnvironment.getApplication().getContentResolver()
                    .insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
        }
        return files;
    }

    @Test
    public void startShowsThreeTabsAndTheMediaStoreImages() throws Exception {
        File[] files = putImages();
        MainActivity activity = launch();
        assertEquals(3, ((TabWidget) activity.findViewById(android.R.id.tabs)).getTabCount());
        StaggeredGridView grid = (StaggeredGridView) activity.findViewById(R.id.sdcard_2);
        // One grid child for each media store row.
        assertEquals(2, grid.getChildCount());

        View screen = activity.getWindow().getDecorView();
        // The whole window is drawn into target/start.png so that the start screen can be looked
        // at after the run.
        Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(shot));
        new File("target").mkdirs();
        FileOutputStream out = new FileOutputStream("target/start.png");
        shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();

        grid.getChildAt(0).performClick();
        Intent editor = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(PhotoEditorActivity.class.getName(), editor.getComponent().getClassName());
        // The first grid cell opens blue.jpg, the newer file, so the gallery lists images newest
        // first.
        assertEquals(files[1].getAbsolutePath(), editor.getStringExtra("key_source"));
    }

    @Test
    public void theGalleryShowsEachImageOnceAfterTheExploreTab() throws Exception {
        putImages();
        MainActivity activity = launch();
        TabWidget tabs = (TabWidget) activity.findViewById(android.R.id.tabs);
        // Switching to the second tab and back must not load the gallery again on top of its rows.
        tabs.getChildTabViewAt(1).performClick();
        tabs.getChildTabViewAt(0).performClick();
        // A condition that is already true idles the main looper once, running the work the tab
        // switch posted.
        TestHost.waitFor(() -> true);
        assertEquals(2, ((StaggeredGridView) activity.findViewById(R.id.sdcard_2)).getChildCount());
    }

    @Test
    public void closingTheLauncherEndsTheGalleryThumbnailThreads() throws Exception {
        putImages();
        ActivityController<MainActivity> launcher = Robolectric.buildActivity(MainActivity.class).setup();
        // The executor is read from the "tab_photo" fragment before the launcher is destroyed; it
        // must terminate afterwards.
        ExecutorService thumbs = ReflectionHelpers.getField(
                launcher.get().getSupportFragmentManager().findFragmentByTag("tab_photo"), "m_priorExecutor");
        launcher.pause().stop().destroy();
        TestHost.waitFor(thumbs::isTerminated);
    }

    @Test
    public void withoutStorageTheGalleryShowsTheNoPhotosText() {
        // With storage removed, the gallery cannot query the media store and must show its
        // no-photos text.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        MainActivity activity = launch();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.sdcard_nophotos_2).getVisibility());
    }

    @Test
    public void cameraTabAsksTheCameraForAPicture() {
        MainActivity activity = launch();
        ((TabWidget) activity.findViewById(android.R.id.tabs)).getChildTabViewAt(2).performClick();
        Intent upload = shadowOf(activity).getNextStartedActivity();
        assertEquals(ImageUploadActivity.class.getName(), upload.getComponent().getClassName());

        // ImageUploadActivity binds MainService, and Robolectric binds only registered services,
        // so the service is registered before the activity is built.
        TestHost.registerMainService();
        ImageUploadActivity camera = Robolectric.buildActivity(ImageUploadActivity.class, upload).setup().get();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE,
                shadowOf(camera).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void backOpensTheAppWallAndItsReturnClosesTheLauncher() {
        MainActivity activity = launch();
        // Back starts the app wall for a result; a cancelled result from it must finish the
        // launcher.
        activity.onBackPressed();
        assertEquals(OurAdActivity.REQUEST_CODE, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        shadowOf(activity).receiveResult(new Intent(activity, OurAdActivity.class), Activity.RESULT_CANCELED, null);
        assertTrue(activity.isFinishing());
    }
}
