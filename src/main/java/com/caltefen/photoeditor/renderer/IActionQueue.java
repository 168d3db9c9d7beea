package com.caltefen.photoeditor.renderer;

import android.graphics.PointF;
import android.graphics.RectF;
import android.util.Pair;

/**
 * The editing history. Operations 0..getCurrentPos() are applied; those after it can be redone.
 * An empty queue has position -1.
 */
public interface IActionQueue {

    /**
     * getType() is the type passed to createOperation: 0 rotation, 1 vertical flip, 2 horizontal
     * flip, 3 crop, 4 filter, 5 frame, 6 enhance, 7 stickers.
     */
    public static interface IOperation {
        int getType();
    }

    public static interface IRotationOperation extends IOperation {
        void setAngle(float angle);
        float getAngle();
    }

    public static interface IVertFlipOperation extends IOperation {
    }

    public static interface IHorizFlipOperation extends IOperation {
    }

    public static interface ICropOperation extends IOperation {
        void setCurCropRect(ICropPicture.CropRect rect);
        ICropPicture.CropRect getCurCropRect();
    }

    public static interface IFilterOperation extends IOperation {
        void setFilterID(int id);
        void setFilterName(String name);
        String getFilterName();
        void setFilterOptionStr(Pair<String, Object>[] options);
        Pair<String, Object>[] getFilterOptionStr();
    }

    public static interface IEnhanceOperation extends IFilterOperation {
    }

    public static interface IStickerOperation extends IFilterOperation {
    }

    public static interface IFrameOperation extends IOperation {
        void setFrameID(int id);
        int getFrameID();
        void setAngle(float angle);
        float getAngle();
        void setScale(float scale);
        float getScale();
        void setPictureOffset(PointF offset);
        PointF getPictureOffset();
        void setPrevPictureSize(RectF size);
        RectF getPrevPictureSize();
        void setCurPictureSize(RectF size);
        RectF getCurPictureSize();
        /**
         * @param square true for a square frame, false for a frame stretched over the picture.
         */
        void setFrameType(boolean square);
        boolean getFrameType();
    }

    int getCurrentPos();
    void setCurrentPos(int pos);
    IOperation getOperation(int num);
    int getOperationsCount();
    /**
     * Moves the position one step forward and returns the operation there, or null at the end.
     */
    IOperation getNextOperation();
    IOperation createOperation(int type);
    /**
     * Drops the operations after the current position, appends the new one and makes it current.
     */
    void addOperation(IOperation operation);
    void delLastOperation();
    void clear();
}
