/*
 * Renders a linear tilt-shift: a straight band of the image stays sharp, and pixels farther from
 * the band blend toward a blurred copy. The band is placed by a center offset, an angle and a
 * height. initialize compiles two GL programs and must run before applyFilter. When selection mode
 * is on, applyFilter draws a preview that fades everything outside the band to white. Otherwise it
 * blurs the source and mixes it with the original into a fresh texture that replaces the
 * destination slot. Offsets, angle and height are shared fields that setFilterOptions and
 * getFilterOptions exchange with Y flipped and angle negated, and each path rebuilds the
 * rotate-then-translate shader matrix from them.
 */
package com.caltefen.photoedit_touch_enhance;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.util.Pair;
import android.view.View;

import com.caltefen.photoeditor.filters.IGLBasePictureFilter;
import com.caltefen.photoeditor.filters.touchmanaged.BaseTiltShiftEnhance;
import com.caltefen.photoeditor.filters.touchmanaged.ITouchManagedEnhance;
import com.caltefen.photoeditor_filters.R;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;

public class LineTiltShift extends BaseTiltShiftEnhance implements ITouchManagedEnhance {
	private static final int FILTER_ID = 11004;
	protected static final String FILTER_NAME = "tiltline";
	
	private static final String SERV_PARAM_X = "x";
	private static final String SERV_PARAM_Y = "y";
	private static final String SERV_PARAM_ANGLE = "angle";
	private static final String SERV_PARAM_H = "h";
	private static final String SERV_PARAM_GRADIENT = "gradient";
	
			  /**
			   * Preview shader: transformMatrix moves each texture coordinate into the band's
			   * frame, and the original is mixed toward plain white as the transformed y leaves
			   * the band. With focusWidth 0.2 the band is sharp for |y| up to 0.1 and fully white
			   * from 0.3, because each falloff zone is one whole focusWidth wide beyond its edge.
			   */
			  private static final String selectionModeFragmentShader = 
					  "varying highp vec2 textureCoordinate;"
					 + "uniform sampler2D inputImageTexture;"
					 + "uniform highp float focusWidth;"
					 + "uniform highp mat4 transformMatrix;"
					 
					 + "void main(){"
					 		// Focus area value calculation and shader processing
					           + "lowp vec4 sharpImageColor = texture2D(inputImageTexture, textureCoordinate);"
					           + "lowp vec4 blurredImageColor = vec4(1.0, 1.0, 1.0, 1.0);"
					           
					           + "highp vec4 transformedCoordinate =  " + "transformMatrix" + "*vec4(textureCoordinate.x, textureCoordinate.y, 1.0, 1.0);"
					           
					           + "highp float top = -focusWidth*0.5;"
					           + "highp float bottom = focusWidth*0.5;"
					           + "highp float topFall = top-focusWidth;"
					           + "highp float bottomFall = bottom+focusWidth;"
					           
					           // Calculate blur intensity
					           + "lowp float blurIntensity = 1.0 - smoothstep(topFall, top, transformedCoordinate.y);"
					           + "blurIntensity+= smoothstep(bottom, bottomFall, transformedCoordinate.y);"
					           
					           
					           + "gl_FragColor = mix(sharpImageColor, blurredImageColor, blurIntensity);"
					       + "}";
			  
			/**
			 * Vertex stage of the preview program: it forwards the texture coordinate unchanged
			 * and places the quad with uMVPMatrix.
			 */
			private static final String selectionModeShader= 
					"attribute vec4 position;"
						+ "attribute vec4 inputTextureCoordinate;"
						+ "uniform mat4 uMVPMatrix;"
						+ "varying vec2 textureCoordinate;" 
					    + "void main(){"
					        + "gl_Position = position* uMVPMatrix;"
					        + "textureCoordinate = inputTextureCoordinate.xy;"
					+ "}";

	/**
	 * Vertex stage of the merging program; both samplers in tiltShiftFragmentShader read at the
	 * textureCoordinate forwarded here.
	 */
	protected static final String tiltShiftVertexShader =
			"attribute vec4 position;"
			+ "attribute vec4 inputTextureCoordinate;"
			+ "attribute vec4 inputTextureCoordinate2;"
			+ "uniform mat4 uMVPMatrix;"
			+ "varying highp vec2 textureCoordinate;"
			+ "void main(){"
				+ "gl_Position = position * uMVPMatrix;"
				+ "textureCoordinate = inputTextureCoordinate.xy;"
			+ "}";

	/**
	 * Merging shader with the same band test as the preview, but the falloff ends at twice the
	 * half-width. With focusWidth 0.2, pixels are sharp for |y| up to 0.1 and fully blurred from
	 * 0.2, and smoothstep mixes between, giving 0.5 at |y| 0.15.
	 */
	protected static final String tiltShiftFragmentShader =
			"varying highp vec2 textureCoordinate;" 
			+ "varying highp vec2 textureCoordinate2;"
			+ "uniform sampler2D inputImageTexture;"
			+ "uniform sampler2D inputImageTexture2;"
			+ "uniform highp float focusWidth;"
			+ "uniform highp mat4 transformMatrix;"
			+ "void main(){"
			
			// Sample original full focused image
			 + "lowp vec4 sharpImageColor = texture2D(inputImageTexture, textureCoordinate);"
			 
			 // Sample filtered full blured image
			 + "lowp vec4 blurredImageColor = texture2D(inputImageTexture2, textureCoordinate);"
			 
			 // Focus area value calculation and shader processing
	           + "highp vec4 transformedCoordinate =  " + "transformMatrix" + "*vec4(textureCoordinate.x, textureCoordinate.y, 1.0, 1.0);"
	           
	           + "highp float top = -focusWidth*0.5;"
	           + "highp float bottom = focusWidth*0.5;"
	           + "highp float topFall = 2.0*top;"
	           + "highp float bottomFall = 2.0*bottom;"
	           
	           // Calculate blur intensity
			 + "lowp float blurIntensity = 1.0 - smoothstep(topFall, top, transformedCoordinate.y);"
			 + "blurIntensity+= smoothstep(bottom, bottomFall, transformedCoordinate.y);"
			 
			 // Results mixing
			 + "gl_FragColor = mix(sharpImageColor, blurredImageColor, blurIntensity);"
		+ "}";
	
	/**
	 * Handle of the merging program; it stays -1 until initialize links it, while the preview
	 * program lives in the inherited m_glProgram.
	 */
	protected int m_tiltShiftFilterProgram = -1;
	int m_tfVertexShaderID = -1, m_tfFragmentShaderID = -1;
	
	protected final String TS_BLURED_IMAGE				= "inputImageTexture2";
	protected final String TS_BLURED_IMAGE_COORDS		= "inputTextureCoordinate2";
	protected final String TS_IN_FOCUS_AREA 			= "focusWidth";
	protected final String TS_ANGLE_FACTOR 				= "transformMatrix";
	
	protected final String TS_MODE 						= "mode";
	protected final float MODE_SELECTION				= 0.5f;
	protected final float MODE_MERGING					= 1.5f;
	
	protected final float MIN_HEIGTH 					= 0.03f;
	
	/**
	 * Column-major 4x4 matrix from android.opengl.Matrix, uploaded untransposed as
	 * transformMatrix. It is identity times a rotation by m_angle degrees about z times a
	 * translation by (-m_offsetX, m_offsetY - 1), so a coordinate is shifted first and rotated
	 * second.
	 */
	private float[] m_transformMatrix = new float[16];
	
	public LineTiltShift(Context context)
	{
		super(context);
		setBaseRectParams(0.5f, 0.5f, 0.0f, 0.0f, 0.2f);
	}
	
	/**
	 * Needs a current GL context, since it compiles shaders and links programs. Setting m_needInit
	 * at the end makes the next applyFilter read viewport and texture sizes again.
	 */
	public void initialize() {
		super.initialize();
		m_tfVertexShaderID = loadShader(GLES20.GL_VERTEX_SHADER, tiltShiftVertexShader);
		m_tfFragmentShaderID = loadShader(GLES20.GL_FRAGMENT_SHADER, tiltShiftFragmentShader);
		m_tiltShiftFilterProgram = GLES20.glCreateProgram();             // create empty OpenGL ES Program
        GLES20.glAttachShader(m_tiltShiftFilterProgram, m_tfVertexShaderID);     
        GLES20.glAttachShader(m_tiltShiftFilterProgram, m_tfFragmentShaderID);    
        GLES20.glLinkProgram(m_tiltShiftFilterProgram);
        
        
        // These inherited handles hold the preview program, which applyFilter uses while
        // m_selectionMode is true.
        m_vertexShader = loadShader(GLES20.GL_VERTEX_SHADER, selectionModeShader);
        m_fragmentShader = loadShader(GLES20.GL_FRAGMENT_SHADER, selectionModeFragmentShader);
        m_glProgram = GLES20.glCreateProgram();             // create empty OpenGL ES Program
        GLES20.glAttachShader(m_glProgram, m_vertexShader);   // add the vertex shader to program
        GLES20.glAttachShader(m_glProgram, m_fragmentShader); // add the fragment shader to program
        GLES20.glLinkProgram(m_glProgram);                  // creates OpenGL ES program executables
        
        // A fresh matrix stays all zero until setFilterOptions or the first applyFilter after this
        // call fills it.
        m_transformMatrix = new float[16];
        m_needInit = true;
	}
	
	public View getToolbar()
	{
		return null;
	}
	
	@Override
	public String getFilterName() { return FILTER_NAME; }
	
	public Pair<String,Object>[] getFilterOptions()
	{
		Pair<String,Object>[] resParams = new Pair[5];
		
		resParams[0] = new Pair<String, Object>(SERV_PARAM_X, m_offsetX);
		// y is reported as 1 - m_offsetY and the angle negated, the inverse of what
		// setFilterOptions applies, so these pairs can be fed back unchanged.
		resParams[1] = new Pair<String, Object>(SERV_PARAM_Y, 1f - m_offsetY);
		resParams[2] = new Pair<String, Object>(SERV_PARAM_ANGLE, -m_angle);
		resParams[3] = new Pair<String, Object>(SERV_PARAM_H, m_height);
		// gradient carries the same m_height value as h; setFilterOptions does not read this key.
		resParams[4] = new Pair<String, Object>(SERV_PARAM_GRADIENT, m_height);
		
		return resParams;
	}
	
	public void setFilterOptions(Pair<String,Object>[] options)
	{
		// Null restores the default position, angle and height, and has the next applyFilter
		// rebuild the transform matrix from them.
		if (options == null) {
			m_height = 0.2f;
			m_offsetX = 0.5f;
			m_offsetY = 0.5f;
			m_angle = 0;
			m_needInit = true;
			return;
		}
		
		// Keys are matched with equals, unknown ones are skipped, and a repeated key keeps its
		// last value. Each value is cast to Float, so any other type throws ClassCastException.
		// For example, y 0.3 sets m_offsetY to 0.7, and angle 30 sets m_angle to -30.
		for (int i = 0; i < options.length; ++i) {
			if (options[i].first.equals(SERV_PARAM_X))
				m_offsetX = (Float)options[i].second;
			if (options[i].first.equals(SERV_PARAM_Y))
				m_offsetY = 1f - (Float)options[i].second;
			if (options[i].first.equals(SERV_PARAM_ANGLE))
				m_angle = (-1f) * (Float)options[i].second;
			if (options[i].first.equals(SERV_PARAM_H))
				m_height = (Float)options[i].second;
		}
		
		// Rebuilding here keeps transformMatrix in step with the new values; the null path instead
		// relies on m_needInit to have applyFilter rebuild it.
		Matrix.setIdentityM(m_transformMatrix, 0);
		Matrix.rotateM(m_transformMatrix, 0, m_angle, 0f, 0f, 1f);
		Matrix.translateM(m_transformMatrix, 0, -m_offsetX, m_offsetY - 1f, 0f);
	}
	
	public Drawable getButtonImage()
	{
		return m_context.getResources().getDrawable(R.drawable.photoeditor_linetilt_enhance);
	}
	
	public int getToolID()
	{
		return FILTER_ID;
	}
	
	
	/**
	 * Picks the preview or the merge path by m_selectionMode. In both paths, the framebuffer made
	 * from the destination texture is deleted before returning.
	 */
	public void applyFilter(IGLBasePictureFilter.FilterParams filterParams) {
		// If its first call of this function we need to initialize filter own params with incoming filter params		
		if (m_needInit) {
			
			// The matrix is allocated anew on the first call after initialize.
			m_transformMatrix = new float[16];
			
			// Image and scale parameters are captured only here, once after initialize or a null
			// options reset. A later viewport or texture size change therefore needs m_needInit
			// set again to take effect.
			setImageParams(filterParams.viewPortX0, filterParams.viewPortY0, filterParams.viewPortWidth,
					filterParams.viewPortHeight, filterParams.texWidth, filterParams.texHeight);
			
			m_gl2ScrWidthFactor = filterParams.glWidth / filterParams.texWidth;
			m_gl2ScrHeightFactor = filterParams.glHeight / filterParams.texHeight;
			
			Matrix.setIdentityM(m_transformMatrix, 0);
			Matrix.rotateM(m_transformMatrix, 0, m_angle, 0f, 0f, 1f);
			Matrix.translateM(m_transformMatrix, 0, -m_offsetX, m_offsetY - 1f, 0f);
						
			m_needInit = false;
		 } 

        // Create texture and bindfame buffer
        int[] fb = createFrameBufer(filterParams.texArray.get(filterParams.destTexture).intValue());
        
		// Preview path: renders the source with the band sharp and its surroundings faded to
		// white.
		if ( m_selectionMode == true )
		{
	        // apply the filter
	        GLES20.glUseProgram(m_glProgram);
	        int positionHandle = GLES20.glGetAttribLocation(m_glProgram, "position");
	        GLES20.glEnableVertexAttribArray(positionHandle);	   
	        GLES20.glVertexAttribPointer(positionHandle, 3, GLES20.GL_FLOAT, false, 12, filterParams.canvasCoords);

	        int textureHandle = GLES20.glGetUniformLocation(m_glProgram, "inputImageTexture");
	        int textureCoordinateHandle = GLES20.glGetAttribLocation(m_glProgram, "inputTextureCoordinate");

	        
	        // The texture unit number equals the srcTexture index, and the same index is given to
	        // the sampler uniform, so the two must change together.
	        GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + filterParams.srcTexture);
	        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, filterParams.texArray.get(filterParams.srcTexture).intValue());
	        GLES20.glUniform1i(textureHandle, filterParams.srcTexture);

	        GLES20.glEnableVertexAttribArray(textureCoordinateHandle);
	        GLES20.glVertexAttribPointer(textureCoordinateHandle, 2, GLES20.GL_FLOAT, false, 0, filterParams.texCoords);
	     
	        // Rebuilt on every call from the current offsets and angle, so the preview follows
	        // them as they change between calls.
	        Matrix.setIdentityM(m_transformMatrix, 0);
	    	Matrix.rotateM(m_transformMatrix, 0, m_angle, 0f, 0f, 1f);
	    	Matrix.translateM(m_transformMatrix, 0, -m_offsetX, m_offsetY - 1f, 0f);
	    	
	        int angleFactorHandle = GLES20.glGetUniformLocation(m_glProgram, TS_ANGLE_FACTOR);
	        GLES20.glUniformMatrix4fv(angleFactorHandle, 1, false, m_transformMatrix, 0);
	     
	        int focusAreaHandle = GLES20.glGetUniformLocation(m_glProgram, TS_IN_FOCUS_AREA);
	        // The preview band height is scaled by m_scale, while the merge path below passes
	        // m_height alone.
	        GLES20.glUniform1f(focusAreaHandle, m_height * m_scale);
		        
	        int MVPMatrixHandle = GLES20.glGetUniformLocation(m_glProgram, "uMVPMatrix");
	        GLES20.glUniformMatrix4fv(MVPMatrixHandle, 1, false, filterParams.mvpMatrix, 0);

	        // Four vertices drawn as a triangle strip cover the quad given by canvasCoords.
	        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
	        
	        GLES20.glFinish();
	        GLES20.glDisableVertexAttribArray(textureCoordinateHandle);
	        GLES20.glDisableVertexAttribArray(positionHandle);
	        GLES20.glUseProgram(0);
		}
        else // Merging mode
        {
    		// Create blured image and store it in some free texture (dest texture is used now)
    		makeBluredImage(filterParams.mvpMatrix, filterParams.texArray, filterParams.srcTexture, filterParams.canvasCoords, filterParams.texCoords,
    				filterParams.glWidth / filterParams.texWidth, filterParams.glHeight / filterParams.texHeight);
    		
    		// Merge path: a new texture receives the output, because the destination texture now
    		// holds the blurred image that the merge shader reads.
    		IntBuffer tmp_textures = IntBuffer.allocate(1);
    		GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + 6);
    		// The direct buffer is sized to the full texture: 4 bytes per pixel for RGBA or 2 for
    		// RGB 5-6-5. A 1000 by 800 texture gives 3,200,000 or 1,600,000 bytes, and the format
    		// chosen here must match the glTexImage2D branch below.
    		Buffer texBuf = (filterParams.useFullColor) ? ByteBuffer.allocateDirect(filterParams.texWidth * filterParams.texHeight * 4).order(
   				 ByteOrder.nativeOrder()).asIntBuffer() : ByteBuffer.allocateDirect(filterParams.texWidth * filterParams.texHeight * 2).order(
				 ByteOrder.nativeOrder()).asShortBuffer();
    		
    		 // The new texture clamps at its edges and filters linearly, and its storage is
    		 // texWidth by texHeight in the chosen format.
    		 GLES20.glGenTextures(1, tmp_textures);
    		 GLES20.glBindTexture(GLES20.GL_TEXTURE_2D,tmp_textures.get(0));
    		 GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,GLES20.GL_TEXTURE_WRAP_S,GLES20.GL_CLAMP_TO_EDGE);
    		 GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,GLES20.GL_TEXTURE_WRAP_T,GLES20.GL_CLAMP_TO_EDGE);
    		 GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,GLES20.GL_TEXTURE_MAG_FILTER,GLES20.GL_LINEAR);
    		 GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,GLES20.GL_TEXTURE_MIN_FILTER,GLES20.GL_LINEAR);
    		 if (filterParams.useFullColor)
    		 	GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, filterParams.texWidth , filterParams.texHeight, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, texBuf);
    		 else
    			GLES20.glTexImage2D( GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGB, filterParams.texWidth , filterParams.texHeight, 0, GLES20.GL_RGB, GLES20.GL_UNSIGNED_SHORT_5_6_5, texBuf);	
    		 
    		 GLES20.glFinish();
    		 
    		// Points fb[0], made around the destination texture, at the new texture instead, so
    		// the draw never writes into the blurred texture it samples.
    		GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, fb[0]);	// Set GL offscreen mode
    		GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, tmp_textures.get(0) , 0);

    		// Clears the new attachment before the merge draw.
    		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
    		GLES20.glFinish();
    		
    		// finally - use tiltShift..
    		// apply the filter;
            GLES20.glUseProgram(m_tiltShiftFilterProgram);
	        int positionHandle = GLES20.glGetAttribLocation(m_tiltShiftFilterProgram, "position");
	        GLES20.glEnableVertexAttribArray(positionHandle);	   
	        GLES20.glVertexAttribPointer(positionHandle, 3, GLES20.GL_FLOAT, false, 12, filterParams.canvasCoords);

	        int textureHandle = GLES20.glGetUniformLocation(m_tiltShiftFilterProgram, "inputImageTexture");
	        int textureCoordinateHandle = GLES20.glGetAttribLocation(m_tiltShiftFilterProgram, "inputTextureCoordinate");

	        
	        // The original goes on the unit numbered srcTexture as inputImageTexture, and the
	        // blurred destination texture goes on the unit numbered destTexture as
	        // inputImageTexture2.
	        GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + filterParams.srcTexture);
	        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, filterParams.texArray.get(filterParams.srcTexture).intValue());
	        GLES20.glUniform1i(textureHandle, filterParams.srcTexture);

	        GLES20.glEnableVertexAttribArray(textureCoordinateHandle);
	        GLES20.glVertexAttribPointer(textureCoordinateHandle, 2, GLES20.GL_FLOAT, false, 0, filterParams.texCoords);
	    	
	        int blurredDestHandle =  GLES20.glGetUniformLocation(m_tiltShiftFilterProgram, TS_BLURED_IMAGE);
	        GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + filterParams.destTexture);
	        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, filterParams.texArray.get(filterParams.destTexture).intValue());
	        GLES20.glUniform1i(blurredDestHandle, filterParams.destTexture);
	        
	        int angleFactorHandle = GLES20.glGetUniformLocation(m_tiltShiftFilterProgram, TS_ANGLE_FACTOR);
	        GLES20.glUniformMatrix4fv(angleFactorHandle, 1, false, m_transformMatrix, 0);
	     
	        int focusAreaHandle = GLES20.glGetUniformLocation(m_tiltShiftFilterProgram, TS_IN_FOCUS_AREA);
	        // Unscaled height, so the merged band can differ in width from the preview when
	        // m_scale is not 1.
	        GLES20.glUniform1f(focusAreaHandle, m_height);

	        int MVPMatrixHandle = GLES20.glGetUniformLocation(m_tiltShiftFilterProgram, "uMVPMatrix");
	        GLES20.glUniformMatrix4fv(MVPMatrixHandle, 1, false, filterParams.mvpMatrix, 0);
		        
	        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
	        
	        GLES20.glFinish();
	        GLES20.glDisableVertexAttribArray(textureCoordinateHandle);
	        GLES20.glDisableVertexAttribArray(positionHandle);
	        GLES20.glUseProgram(0);
	        
				// dispose temporary texture and change them with original
	        GLES20.glFinish();
	        // The glFinish calls above complete the draw before the blurred texture is released.
	        // Its id is saved here so it can be deleted after the slot is reassigned.
	        int blurTexture = filterParams.texArray.get(filterParams.destTexture).intValue();
	         
	        // From now on, readers of texArray at destTexture get the merged result.
	        filterParams.texArray.set(filterParams.destTexture,tmp_textures.get(0));
	       
			// The single-element buffer is reused to delete the old blurred texture instead of the
			// new one.
			tmp_textures.put(0, blurTexture);
			GLES20.glDeleteTextures(1, tmp_textures);
	        
	        // Requests a garbage collection once the large direct pixel buffer is no longer
	        // referenced.
	        Runtime.getRuntime().gc();
        }
        
		// Deleted after either path, so each applyFilter call creates and frees its own
		// framebuffer.
		GLES20.glDeleteFramebuffers(1, fb, 0);
		GLES20.glFinish();
}
	
}
