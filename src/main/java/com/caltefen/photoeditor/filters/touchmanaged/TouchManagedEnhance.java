/*
 * Turns multi-touch gestures into a movable, rotatable and zoomable rectangle state for a filter.
 * setMouseParams passes every event to the move, scale and rotate detectors in that order. Their
 * listeners update the volatile offset, angle and scale fields and notify an optional
 * IUserActionsListener. The updater is then asked to repaint, so setUpdeter must be called before
 * any touch arrives. setImageParams and setBaseRectParams seed the viewport geometry and the
 * starting rectangle.
 */
package com.caltefen.photoeditor.filters.touchmanaged;

import android.content.Context;
import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import com.almeros.android.multitouch.gesturedetectors.MoveGestureDetector;
import com.almeros.android.multitouch.gesturedetectors.RotateGestureDetector;
import com.caltefen.photoeditor.filters.customizable.PictureEnhance;

public abstract class TouchManagedEnhance extends PictureEnhance implements ITouchManagedEnhance
{
	protected float MAX_SCALE = 3.0f;
	protected float MIN_SCALE = 0.3f;
	
	/**
	 * Volatile so that writes from the gesture callbacks are visible to other threads that read
	 * them.
	 */
	protected volatile float m_offsetX; // diff with GL coords
	protected volatile float m_offsetY; // diff with GL coords
	protected volatile float m_angle;
	protected volatile float m_scale = 1.0f;

	protected volatile float m_width;
	protected volatile float m_height;

	protected float m_glX0;
	protected float m_glY0;
	
	protected int imgX0;
	protected int imgY0;
	protected int viewPortW;
	protected int viewPortH;
	protected int imgW;
	protected int imgH;
	
	/**
	 * Converts screen-pixel finger deltas into GL units in onMove; at the default 0, a drag leaves
	 * the offset unchanged.
	 */
	protected volatile float m_gl2ScrWidthFactor;
	protected volatile float m_gl2ScrHeightFactor;
	
	protected boolean m_selectionMode = false;
	protected boolean m_resizingMode = false;
	
	protected final float MIN_HEIGTH = 0.03f;
	protected final float MIN_WIDTH = 0.03f;
	
	protected IUserActionsListener m_userActionListener;
	
	private ScaleGestureDetector m_scaleDetector;
    private RotateGestureDetector m_rotateDetector;
    private MoveGestureDetector m_moveDetector;
    
    public TouchManagedEnhance(Context context) 
	{
		super(context);
		
		m_scaleDetector = new ScaleGestureDetector(m_context, new ScaleListener());
        m_rotateDetector = new RotateGestureDetector(m_context, new RotateListener());
        m_moveDetector = new MoveGestureDetector(m_context, new MoveListener());
	}

    /**
     * m_glX0 and m_glY0 are the viewport centre in window pixels; the halving is integer division,
     * so x0 10 with width 101 gives 60.
     */
    protected void setImageParams(int x0, int y0, int vpW, int vpH, int wdth, int hgth)
    {
    	imgX0 = x0;
    	imgY0 = y0;
    	viewPortW = vpW;
    	viewPortH = vpH;
    	imgW = wdth;
    	imgH = hgth; 
    	m_glX0 = imgX0 + viewPortW / 2;
    	m_glY0 = imgY0 + viewPortH / 2;
    }
    
    protected void setBaseRectParams(float ofstX, float ofstY, float angl, float wdth, float hgth)
    {
		m_offsetX = ofstX;
		m_offsetY = ofstY;
    	m_angle = angl;
    	m_width = wdth;
    	m_height = hgth;
    }
    
    @Override
	public void setMouseParams(MotionEvent params, int viewHeight) 
	{
    	m_moveDetector.onTouchEvent(params);
    	m_scaleDetector.onTouchEvent(params);
    	m_rotateDetector.onTouchEvent(params);
    	
    	m_updater.repaint();
	}
	
	@Override
	public void initialize()
	{
		m_isInit = true;
		m_needInit = true;
	}
	
	private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener
	{		
	    @Override
	    public boolean onScale(ScaleGestureDetector detector) 
	    {
	    	// Multiplies the current scale by the gesture factor and clamps the result to [0.3,
	    	// 3]; for example 2.5 with factor 1.5 gives 3.75, which is stored as 3.0.
	    	m_scale = Math.max(MIN_SCALE, Math.min(MAX_SCALE, m_scale * detector.getScaleFactor()));
	    	
	        if(m_userActionListener != null)
	        	m_userActionListener.onScaleChanged(m_scale);

	    	return true;
	    }
	}
	
	private class RotateListener extends RotateGestureDetector.SimpleOnRotateGestureListener 
	{
	    @Override
	    public boolean onRotate(RotateGestureDetector detector) 
	    {
	        // Accumulates the degree delta without wrapping, so the angle can grow past 360.
	        m_angle += detector.getRotationDegreesDelta();
	        
	        if(m_userActionListener != null)
	        	m_userActionListener.onRectAngleChanged(m_angle);

	        return true;
	    }
	}
	
	private class MoveListener extends MoveGestureDetector.SimpleOnMoveGestureListener
	{		
		@Override
	    public boolean onMoveBegin(MoveGestureDetector detector) 
		{
			// m_selectionMode stays true from the start of a drag until onMoveEnd.
			m_selectionMode = true;	        
	        
	        return super.onMoveBegin(detector);
	    }
		
		@Override
	    public void onMoveEnd(MoveGestureDetector detector) 
		{
			m_selectionMode = false;
	        
			super.onMoveEnd(detector);
	    }
		
		@Override
	    public boolean onMove(MoveGestureDetector detector) 
		{
	       PointF d = detector.getFocusDelta(); 

	       // Dividing by m_scale keeps a drag proportional to the zoomed view: 100 px at factor
	       // 0.01 and scale 2 moves the offset by 0.5. Y is subtracted because screen y grows
	       // downward while GL y grows upward.
	       m_offsetX += d.x * m_gl2ScrWidthFactor / m_scale;
	       m_offsetY -= d.y * m_gl2ScrHeightFactor / m_scale;

	       // The listener receives the raw pixel deltas, not the converted GL offset.
	       if(m_userActionListener != null)
	    	   m_userActionListener.onRectangleMove(d.x, d.y);
	       
	       return true;
	    }
		
	}
	
	/**
	 * Each callback fires after the matching field has been updated; the scale and angle callbacks
	 * receive the new value.
	 */
	public interface IUserActionsListener
	{
		void onRectangleMove(float offX, float offY);		
		void onRectAngleChanged(float angl);		
		void onScaleChanged(float scale);
	}
}
