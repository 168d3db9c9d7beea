package com.caltefen.photoeditor.renderer;

/**
 * Asks the picture view to draw itself again.
 */
public interface IPictureUpdater {
    void repaint();
}
