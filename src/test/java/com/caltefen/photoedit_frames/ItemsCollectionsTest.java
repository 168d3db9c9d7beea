package com.caltefen.photoedit_frames;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Application;
import android.content.Context;

import com.caltefen.photoedit_multistickers.MultiStickersCollection;
import com.caltefen.photoeditor.downloader.ResourcesDownloader;
import com.caltefen.photoeditor.frames.IPicturesFrame;
import com.caltefen.photoeditor.multistickers.ISticker;
import com.caltefen.photoeditor.multistickers.IStickersCollection;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ItemsCollectionsTest {

    private final Context m_context = RuntimeEnvironment.getApplication();

    @Test
    public void stickersHaveUniqueIdsAndLoadableImages() {
        IStickersCollection coll = MultiStickersCollection.getInstance(m_context, null);
        Set<Integer> ids = new HashSet<Integer>();
        for (int i = 0; i < coll.getToolCount(); i++) {
            ISticker sticker = coll.getStickerByNum(i);
            ids.add(sticker.getToolID());
            assertNotNull(sticker.getStickerName(), sticker.getSticker());
            assertNotNull(sticker.getStickerName(), sticker.getButtonImage());
        }
        assertEquals(56, coll.getToolCount());
        assertEquals(56, ids.size());
    }

    @Test
    public void framesListedOnceWithSquareOnesNotScalable() {
        ResourcesDownloader.initializeInstance(m_context);
        DownloadablePicturesFramesCollection coll = new DownloadablePicturesFramesCollection(m_context);
        coll.updateFrames();
        coll.updateFrames();
        assertEquals(41, coll.getToolCount());
        List<Integer> square = Arrays.asList(3, 8, 9, 10, 11, 13, 14);
        for (int i = 0; i < coll.getToolCount(); i++) {
            IPicturesFrame frame = coll.getFrameByNum(i);
            assertEquals("frame " + frame.getToolID(), !square.contains(frame.getToolID()), frame.isScalable());
            assertNotNull(coll.getFrameByID(frame.getToolID()).getButtonImage());
        }
    }
}
