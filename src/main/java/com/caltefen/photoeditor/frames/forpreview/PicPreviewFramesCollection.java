/*
 * Holds a fixed, ordered list of small preview frames and serves it to the preview gallery by
 * position or by tool id. The constructor builds the list once, and nothing changes it afterwards.
 * getToolCount reports the 17 entries, and getFrameByNum indexes them in the order they were
 * added.
 */
package com.caltefen.photoeditor.frames.forpreview;

import android.content.Context;

import com.caltefen.photoeditor.frames.IPicturesFrame;
import com.caltefen.photoeditor.frames.IPicturesFramesCollection;

import java.util.ArrayList;
import java.util.List;

/**
 * Small built-in copies of frames, used to draw the preview gallery's thumbnails.
 */
public class PicPreviewFramesCollection implements IPicturesFramesCollection {

    /**
     * Positions in this list are the numbers that getFrameByNum and getToolCount work with.
     */
    private List<IPicturesFrame> m_framesArray = new ArrayList<IPicturesFrame>();

    /**
     * The order of the adds fixes each frame's number: PreviewFrame2 is 0, PreviewFrame3 is 1 and
     * PreviewFrame36 is 15, so reordering these lines renumbers the gallery.
     */
    public PicPreviewFramesCollection(Context context) {
        m_framesArray.add(new PreviewFrame2(context));
        m_framesArray.add(new PreviewFrame3(context));
        m_framesArray.add(new PreviewFrame4(context));
        m_framesArray.add(new PreviewFrame5(context));
        m_framesArray.add(new PreviewFrame6(context));
        m_framesArray.add(new PreviewFrame9(context));
        m_framesArray.add(new PreviewFrame11(context));
        m_framesArray.add(new PreviewFrame12(context));
        m_framesArray.add(new PreviewFrame15(context));
        m_framesArray.add(new PreviewFrame16(context));
        m_framesArray.add(new PreviewFrame17(context));
        m_framesArray.add(new PreviewFrame26(context));
        m_framesArray.add(new PreviewFrame33(context));
        m_framesArray.add(new PreviewFrame34(context));
        m_framesArray.add(new PreviewFrame35(context));
        m_framesArray.add(new PreviewFrame36(context));
        m_framesArray.add(new PreviewFrame37(context));
    }

    @Override
    public int getToolCount() {
        return m_framesArray.size();
    }

    @Override
    public IPicturesFrame getFrameByNum(int num) {
        // There is no range check: a num outside 0 to getToolCount()-1 throws the list's
        // IndexOutOfBoundsException.
        return m_framesArray.get(num);
    }

    /**
     * Returns null when no frame has that id.
     */
    @Override
    public IPicturesFrame getFrameByID(int id) {
        // Linear scan in list order; if two frames shared an id, the one added first would be
        // returned.
        for (IPicturesFrame frame : m_framesArray) {
            if (frame.getToolID() == id) {
                return frame;
            }
        }
        return null;
    }

    /**
     * The preview frames are fixed: nothing to rebuild.
     */
    @Override
    public void updateFrames() {
    }
}
