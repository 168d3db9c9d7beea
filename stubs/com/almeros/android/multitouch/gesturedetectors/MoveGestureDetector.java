// Stand-in for the almeros Android multitouch library class MoveGestureDetector: follows the focus
// (average position of the pointers down) and reports how far it moved since the last onMove.
package com.almeros.android.multitouch.gesturedetectors;

import android.content.Context;
import android.graphics.PointF;
import android.view.MotionEvent;

public class MoveGestureDetector {
    public interface OnMoveGestureListener {
        boolean onMove(MoveGestureDetector detector);

        boolean onMoveBegin(MoveGestureDetector detector);

        void onMoveEnd(MoveGestureDetector detector);
    }

    public static class SimpleOnMoveGestureListener implements OnMoveGestureListener {
        public boolean onMove(MoveGestureDetector detector) {
            return false;
        }

        public boolean onMoveBegin(MoveGestureDetector detector) {
            return true;
        }

        public void onMoveEnd(MoveGestureDetector detector) {
        }
    }

    private final OnMoveGestureListener m_listener;
    private final PointF m_focus = new PointF();
    private final PointF m_delta = new PointF();
    private boolean m_moving;

    public MoveGestureDetector(Context context, OnMoveGestureListener listener) {
        m_listener = listener;
    }

    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            setFocus(event, -1, m_focus);
            m_moving = m_listener.onMoveBegin(this);
            break;
        case MotionEvent.ACTION_POINTER_DOWN:
            setFocus(event, -1, m_focus);
            break;
        case MotionEvent.ACTION_POINTER_UP:
            setFocus(event, event.getActionIndex(), m_focus);
            break;
        case MotionEvent.ACTION_MOVE:
            if (m_moving) {
                PointF focus = new PointF();
                setFocus(event, -1, focus);
                m_delta.set(focus.x - m_focus.x, focus.y - m_focus.y);
                // Each move while moving reaches onMove in this stub, whatever the touch pressure;
                // the almeros library skips onMove when the pressure drops too far below that of
                // the previous event.
                if (m_listener.onMove(this)) {
                    m_focus.set(focus);
                }
            }
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            if (m_moving) {
                m_listener.onMoveEnd(this);
            }
            m_moving = false;
            break;
        }
        return true;
    }

    public PointF getFocusDelta() {
        return m_delta;
    }

    /** Average of the pointers, leaving out the one at index skip. */
    private static void setFocus(MotionEvent event, int skip, PointF out) {
        float x = 0, y = 0;
        int n = 0;
        for (int i = 0; i < event.getPointerCount(); i++) {
            if (i != skip) {
                x += event.getX(i);
                y += event.getY(i);
                n++;
            }
        }
        out.set(x / n, y / n);
    }
}
