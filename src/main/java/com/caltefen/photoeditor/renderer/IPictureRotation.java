package com.caltefen.photoeditor.renderer;

/**
 * Rotation and flips shown on the picture until applyRotation or discardRotation.
 */
public interface IPictureRotation {
    void rotataPictureClockwise();
    void rotatePictureAnticlockwise();
    void vFlipPicture();
    void hFlipPicture();
    boolean isRitationChanged();
    void discardRotation();
}
