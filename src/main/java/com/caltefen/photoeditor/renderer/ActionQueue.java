/*
 * Keeps the editing history as a list of operations with a cursor for undo and redo. m_currentPos
 * is the index of the last applied operation, -1 when none; getNextOperation steps it forward for
 * replay, and addOperation drops everything past the cursor before appending, so a new edit after
 * an undo loses the redo entries. createOperation turns a type code from 0 to 7 into an empty
 * operation that callers fill through its setters and hand to addOperation.
 */
package com.caltefen.photoeditor.renderer;

import android.graphics.PointF;
import android.graphics.RectF;
import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

public class ActionQueue implements IActionQueue {

    private List<IOperation> m_operations = new ArrayList<IOperation>();
    /**
     * Starts at -1 and returns to -1 on clear; addOperation and delLastOperation keep it at most
     * size - 1, while setCurrentPos stores any value as given.
     */
    private int m_currentPos = -1;

    @Override
    public int getCurrentPos() {
        return m_currentPos;
    }

    @Override
    public void setCurrentPos(int pos) {
        m_currentPos = pos;
    }

    @Override
    public IOperation getOperation(int num) {
        // Index from 0 to count - 1; any other value throws IndexOutOfBoundsException.
        return m_operations.get(num);
    }

    @Override
    public int getOperationsCount() {
        return m_operations.size();
    }

    @Override
    public IOperation getNextOperation() {
        // Returns null, cursor unchanged, when the cursor sits on the last entry or the list is
        // empty; otherwise it advances before reading, so from -1 the first call yields operation
        // 0.
        if (m_currentPos >= m_operations.size() - 1) {
            return null;
        }
        m_currentPos++;
        return m_operations.get(m_currentPos);
    }

    @Override
    public IOperation createOperation(int type) {
        // Each code gives an operation whose getType returns the same code, e.g. 6 gives an
        // enhance operation built on the filter one; other codes give null.
        switch (type) {
        case 0:
            return new RotationOperation();
        case 1:
            return new VertFlipOperation();
        case 2:
            return new HorizFlipOperation();
        case 3:
            return new CropOperation();
        case 4:
            return new FilterOperation(4);
        case 5:
            return new FrameOperation();
        case 6:
            return new EnhanceOperation();
        case 7:
            return new StickerOperation();
        default:
            return null;
        }
    }

    @Override
    public void addOperation(IOperation operation) {
        // Cuts the redo tail: with 5 entries and the cursor at 2, entries 4 and 3 go, the new one
        // lands at index 3 and the cursor moves there; with the cursor at -1 the whole list is
        // dropped.
        while (m_operations.size() > m_currentPos + 1) {
            m_operations.remove(m_operations.size() - 1);
        }
        m_operations.add(operation);
        m_currentPos = m_operations.size() - 1;
    }

    @Override
    public void delLastOperation() {
        // Removes the last entry even when it lies beyond the cursor, and throws on an empty list;
        // the cursor is pulled back only if it now points past the end, e.g. 3 entries with the
        // cursor at 2 leave 2 and the cursor at 1.
        m_operations.remove(m_operations.size() - 1);
        if (m_currentPos > m_operations.size() - 1) {
            m_currentPos = m_operations.size() - 1;
        }
    }

    @Override
    public void clear() {
        m_operations.clear();
        m_currentPos = -1;
    }

    /**
     * The type code is fixed at construction by each subclass, matching createOperation's codes.
     */
    private static class Operation implements IOperation {
        private final int m_type;

        Operation(int type) {
            m_type = type;
        }

        @Override
        public int getType() {
            return m_type;
        }
    }

    private static class RotationOperation extends Operation implements IRotationOperation {
        private float m_angle;

        RotationOperation() {
            super(0);
        }

        @Override
        public void setAngle(float angle) {
            m_angle = angle;
        }

        @Override
        public float getAngle() {
            return m_angle;
        }
    }

    private static class VertFlipOperation extends Operation implements IVertFlipOperation {
        VertFlipOperation() {
            super(1);
        }
    }

    private static class HorizFlipOperation extends Operation implements IHorizFlipOperation {
        HorizFlipOperation() {
            super(2);
        }
    }

    private static class CropOperation extends Operation implements ICropOperation {
        private ICropPicture.CropRect m_rect;

        CropOperation() {
            super(3);
        }

        @Override
        public void setCurCropRect(ICropPicture.CropRect rect) {
            // Kept by reference, as are the option array and the PointF and RectF values below:
            // changing the object afterwards changes the recorded operation.
            m_rect = rect;
        }

        @Override
        public ICropPicture.CropRect getCurCropRect() {
            return m_rect;
        }
    }

    /**
     * Shared by the filter (4), enhance (6) and sticker (7) operations, which differ only in type
     * code.
     */
    private static class FilterOperation extends Operation implements IFilterOperation {
        private int m_filterID;
        private String m_filterName;
        private Pair<String, Object>[] m_options;

        FilterOperation(int type) {
            super(type);
        }

        @Override
        public void setFilterID(int id) {
            m_filterID = id;
        }

        @Override
        public void setFilterName(String name) {
            m_filterName = name;
        }

        @Override
        public String getFilterName() {
            return m_filterName;
        }

        @Override
        public void setFilterOptionStr(Pair<String, Object>[] options) {
            m_options = options;
        }

        @Override
        public Pair<String, Object>[] getFilterOptionStr() {
            return m_options;
        }
    }

    private static class EnhanceOperation extends FilterOperation implements IEnhanceOperation {
        EnhanceOperation() {
            super(6);
        }
    }

    private static class StickerOperation extends FilterOperation implements IStickerOperation {
        StickerOperation() {
            super(7);
        }
    }

    private static class FrameOperation extends Operation implements IFrameOperation {
        private int m_frameID;
        private float m_angle;
        private float m_scale;
        private PointF m_offset;
        private RectF m_prevPictureSize;
        private RectF m_curPictureSize;
        private boolean m_square;

        FrameOperation() {
            super(5);
        }

        @Override
        public void setFrameID(int id) {
            m_frameID = id;
        }

        @Override
        public int getFrameID() {
            return m_frameID;
        }

        @Override
        public void setAngle(float angle) {
            m_angle = angle;
        }

        @Override
        public float getAngle() {
            return m_angle;
        }

        @Override
        public void setScale(float scale) {
            m_scale = scale;
        }

        @Override
        public float getScale() {
            return m_scale;
        }

        @Override
        public void setPictureOffset(PointF offset) {
            m_offset = offset;
        }

        @Override
        public PointF getPictureOffset() {
            return m_offset;
        }

        @Override
        public void setPrevPictureSize(RectF size) {
            m_prevPictureSize = size;
        }

        @Override
        public RectF getPrevPictureSize() {
            return m_prevPictureSize;
        }

        @Override
        public void setCurPictureSize(RectF size) {
            m_curPictureSize = size;
        }

        @Override
        public RectF getCurPictureSize() {
            return m_curPictureSize;
        }

        @Override
        public void setFrameType(boolean square) {
            m_square = square;
        }

        @Override
        public boolean getFrameType() {
            return m_square;
        }
    }
}
