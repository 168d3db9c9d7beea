package com.caltefen.photoeditor.renderer;

import android.graphics.Bitmap;

/**
 * Crop frame over the picture. Borders are in GL units: x from -1 to 1, y from -1/ratio to
 * 1/ratio.
 */
public interface ICropPicture {

    public static class CropRect {
        public float topBorder;
        public float bottomBorder;
        public float leftBorder;
        public float rightBorder;
    }

    void setCropRect(CropRect rect);
    CropRect getCropRect();
    void cropPicture();
    void showCropFrame();
    void hideCropFrame();
    void setCornerIcon(Bitmap icon);
    void setSquareFraming();
    void set3x4RectangleFraming();
    void set9x16RectangleFraming();
    void set4x3RectangleFraming();
    void set16x9RectangleFraming();
    void setFreeFraming();
}
