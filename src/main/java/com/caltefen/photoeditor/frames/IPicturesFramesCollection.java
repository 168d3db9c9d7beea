package com.caltefen.photoeditor.frames;

import com.caltefen.photoeditor.renderer.IPicturesToolsCollection;

public interface IPicturesFramesCollection extends IPicturesToolsCollection {
    IPicturesFrame getFrameByNum(int num);
    IPicturesFrame getFrameByID(int id);
    /**
     * Rebuilds the frames list, for example after frames were bought or downloaded.
     */
    void updateFrames();
}
