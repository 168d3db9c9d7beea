/*
 * Extends touch-managed filters with a switch for whether the focus area is drawn and a
 * per-picture record whose setCoordinates builds a centred quad in GL units. getWinZ maps a window
 * point into the scene by unprojecting it against the image viewport held in the base class, so
 * setImageParams must have run first.
 */
package com.caltefen.photoeditor.filters.touchmanaged;

import android.content.Context;
import android.opengl.GLU;

public abstract class FocusableEnhance extends TouchManagedEnhance implements IFocusableEnhance
{
	protected static final int PICTURE_COORDS_SIZE = 12;
	
	/**
	 * True by default; changed only by permitDrawingFocus and forbidDrawingFocus.
	 */
	protected boolean m_isFocusDrawing = true;
	
	public class AnAppliedPictire
	{

		public int id = -1;
		public int textureID = -1;
		public float[] mainCoords;
		public float offsetX = 0.0f;
		public float offsetY = 0.0f;
		public float scale = 1.0f;
		public float angle = 0.0f;
		public float width;
		public float height;
		
		/**
		 * Divisor for pixel sizes; for example w 200, h 100 and coordsScale 400 give corners at x
		 * ±0.5 and y ±0.25.
		 */
		protected float m_coordsScale; // for fit to GL coordinates
		
		public AnAppliedPictire(float coordsScale)
		{
			m_coordsScale = coordsScale;
		}
		
		/**
		 * Allocates a new 12-float array on each call: four xyz vertices ordered (-w,-h), (-w,h),
		 * (w,-h), (w,h), which suits a triangle-strip draw. mainCoords stays null until this runs.
		 */
		public void setCoordinates(float w, float h, float depth)
		{	 
			width = w;
			height = h;
			
			mainCoords = new float[PICTURE_COORDS_SIZE];
			
			mainCoords[2] = depth;
			mainCoords[5] = depth;
			mainCoords[8] = depth;
			mainCoords[11] = depth;
			
			mainCoords[0] = -w / m_coordsScale;
			mainCoords[1] = -h / m_coordsScale;
			mainCoords[3] = -w / m_coordsScale;
			mainCoords[4] = h / m_coordsScale;
			mainCoords[6] = w / m_coordsScale;
			mainCoords[7] = -h / m_coordsScale;
			mainCoords[9] = w / m_coordsScale;
			mainCoords[10] = h / m_coordsScale;
		}
	}
	
	public FocusableEnhance(Context context) 
	{
		super(context);
	}

	@Override
	public void permitDrawingFocus() 
	{
		m_isFocusDrawing = true;
	}
	
	@Override
	public void forbidDrawingFocus() 
	{
		m_isFocusDrawing = false;
	}

	@Override
	public boolean isFocusDrawing() 
	{
		return m_isFocusDrawing;
	}
	
	@Override
	public void initialize() 
	{
		super.initialize();
	}
	
	 // intersects the ray through the window point with the plane z = 0
	 protected float getWinZ(float winX, float winY, float[] projMatrix, float[] mvMatrix) 
	 {

		    float[] posnear = new float[4];
		    float[] posfar = new float[4];

		    int[] viewParam = new int[] {
		    		imgX0,
		    		imgY0,
		    		viewPortW,
		    		viewPortH
		    		};
		    
		    // Unprojects at window depths -10 and 10 to get two points on the ray; MR, their
		    // difference, is the ray direction.
		    GLU.gluUnProject(winX, winY, -10.0f, mvMatrix, 0, projMatrix, 0, viewParam, 0, posnear, 0);
		    GLU.gluUnProject(winX, winY, 10.0f, mvMatrix, 0, projMatrix, 0, viewParam, 0, posfar, 0);

		    float[] MR = new float[4];

		    for (int j = 0; j < 4; j++) 
			MR[j] = posfar[j] - posnear[j];

		    float[] v0 = new float[3];

		    v0[0] = 0.0f;
		    v0[1] = 0.0f;
		    v0[2] = 1.0f;

		    float[] Rf0 = new float[3];

		    float sum = 0.0f;
		    for (int k = 0; k < 3; k++) 
			{
			sum = sum + v0[k]*(-posnear[k]);
			}
		    Rf0[0] = sum;

		    float[] MR0 = new float[3];
			sum = 0.0f;
			for (int l = 0; l < 3; l++) 
			{
			sum = sum + v0[l]*MR[l];
			}	
			MR0[0] = sum;	


		    // fi is the ray parameter at which z reaches zero, the negated near z divided by the
		    // direction's z; if the ray has no z change, the float division gives an infinity or
		    // NaN.
		    float fi = Rf0[0]/MR0[0];

		    float[] P = new float[3];
		    for (int m = 0; m < 3; m++) 
			{
			P[m] = posnear[m] + fi*MR[m];
			}

		    return P[2];
		}
}
