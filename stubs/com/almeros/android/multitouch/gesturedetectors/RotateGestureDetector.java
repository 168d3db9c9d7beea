// Stand-in for the almeros Android multitouch library class RotateGestureDetector: while two
// pointers are down, reports the change of the angle of the line through the first two since the
// last onRotate, in degrees, positive when they turn counter-clockwise on screen.
package com.almeros.android.multitouch.gesturedetectors;

import android.content.Context;
import android.view.MotionEvent;

public class RotateGestureDetector {
    public interface OnRotateGestureListener {
        boolean onRotate(RotateGestureDetector detector);
    }

    public static class SimpleOnRotateGestureListener implements OnRotateGestureListener {
        public boolean onRotate(RotateGestureDetector detector) {
            return false;
        }
    }

    private final OnRotateGestureListener m_listener;
    private float m_angle;
    private float m_delta;
    private boolean m_rotating;

    public RotateGestureDetector(Context context, OnRotateGestureListener listener) {
        m_listener = listener;
    }

    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
        case MotionEvent.ACTION_POINTER_DOWN:
            if (!m_rotating && event.getPointerCount() >= 2) {
                m_angle = angle(event);
                m_rotating = true;
            }
            break;
        case MotionEvent.ACTION_MOVE:
            if (m_rotating && event.getPointerCount() >= 2) {
                float angle = angle(event);
                m_delta = (angle - m_angle + 540f) % 360f - 180f;
                if (m_listener.onRotate(this)) {
                    m_angle = angle;
                }
            }
            break;
        case MotionEvent.ACTION_POINTER_UP:
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            m_rotating = false;
            break;
        }
        return true;
    }

    public float getRotationDegreesDelta() {
        return m_delta;
    }

    private static float angle(MotionEvent event) {
        return (float) Math.toDegrees(Math.atan2(event.getY(0) - event.getY(1),
                event.getX(1) - event.getX(0)));
    }
}
