package com.caltefen.photoeditor.downloader;

import com.caltefen.photoeditor.frames.IPicturesFrame;

/**
 * Frames downloaded from the server and stored on the device.
 */
public interface IDownloadedFrames
{
    int getResourcesCount();
    IPicturesFrame getFrameByNum(int num);
}
