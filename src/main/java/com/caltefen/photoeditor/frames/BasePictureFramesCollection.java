/*
 * Holds the picture frames of one collection, filled from the frames that the ResourcesDownloader
 * singleton reports. Subclasses construct it with a Context and then call initFrames to copy those
 * frames into m_framesArray in index order.
 */
package com.caltefen.photoeditor.frames;

import android.content.Context;

import com.caltefen.photoeditor.downloader.IDownloadedFrames;
import com.caltefen.photoeditor.downloader.ResourcesDownloader;

import java.util.ArrayList;
import java.util.List;

public abstract class BasePictureFramesCollection implements IPicturesFramesCollection {
    
    protected boolean m_frmsBought = false;
    protected List<IPicturesFrame> m_framesArray;
    
    protected Context m_context;
    
    public BasePictureFramesCollection(Context context) {
        m_framesArray = new ArrayList<IPicturesFrame>();
        m_context = context;
    }
    
    /**
     * Each call appends, so a second call lists every frame twice; with no downloaded frames the
     * list is left as it was.
     */
    protected void initFrames() {
        IDownloadedFrames downloadedFrames = ResourcesDownloader.getInstance().getFrames();
        if (downloadedFrames == null) return;
        
        for (int i = 0; i < downloadedFrames.getResourcesCount(); i++) {
            m_framesArray.add(downloadedFrames.getFrameByNum(i));
        }
    }

}
