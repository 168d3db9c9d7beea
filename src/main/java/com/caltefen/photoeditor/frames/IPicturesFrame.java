package com.caltefen.photoeditor.frames;

import android.os.Handler;

import com.caltefen.photoeditor.renderer.IPicturesToolsCollection;

public interface IPicturesFrame extends IPicturesToolsCollection.IPicturesTool {

    /**
     * Told about the progress of downloading frames; percent runs from 0 to 100.
     */
    public static interface IDownloadingInformer {
        void infoChange(String stepName, int percent);
    }

    /**
     * false: the picture is fitted into a square frame; true: the frame is stretched over the
     * picture.
     */
    boolean isScalable();
    boolean isPremium();
    void setDownloadingInformer(IDownloadingInformer informer);
    /**
     * The handler gets the download progress messages of the frame images.
     */
    void setDownloadingInformer(Handler informer);
}
