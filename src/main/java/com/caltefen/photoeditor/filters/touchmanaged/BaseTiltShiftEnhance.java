/*
 * Provides a one-direction Gaussian blur pass on the GPU. initialize compiles and links the two
 * shader strings into m_blurFilterProgram, and makeBluredImage then draws a textured quad with
 * that program, reading one texture from the caller's list and writing into whatever framebuffer
 * is currently bound. The texel factors passed on each call set the blur direction: only a width
 * factor blurs horizontally, only a height factor vertically. initialize must run with a current
 * GL context before any draw.
 */
package com.caltefen.photoeditor.filters.touchmanaged;

import android.content.Context;
import android.opengl.GLES20;

import java.nio.FloatBuffer;
import java.util.List;

public abstract class BaseTiltShiftEnhance extends TouchManagedEnhance implements ITouchManagedEnhance
{	
	/*================= SHADERS FOR BLURING THE IMAGE ======================*/
	protected static final String blurVertexShader = "" +
	"attribute vec4 position;" +
	"attribute vec4 inputTextureCoordinate;" + 
	"uniform mat4 uMVPMatrix;" + 
	"const lowp int GAUSSIAN_SAMPLES = 9;" +
	"uniform highp float texelWidthOffset;" +
	"uniform highp float texelHeightOffset;" +
	"uniform highp float blurSize;" +
	"varying highp vec2 textureCoordinate;" +
	"varying highp vec2 blurCoordinates[GAUSSIAN_SAMPLES];" + 
	"void main()" +
	"{" +
		"gl_Position = position * uMVPMatrix;" +
		"textureCoordinate = inputTextureCoordinate.xy;" +
		"int multiplier = 0;" +
		"highp vec2 blurStep;" +
		"highp vec2 singleStepOffset = vec2(texelWidthOffset, texelHeightOffset) * blurSize;" +
		"for (lowp int i = 0; i < GAUSSIAN_SAMPLES; i++)" +
		"{" +
			"multiplier = (i - ((GAUSSIAN_SAMPLES - 1) / 2));" +
			"blurStep = float(multiplier) * singleStepOffset;" +
			"blurCoordinates[i] = inputTextureCoordinate.xy + blurStep;" +
		"}" +
	"}";
	/**
	 * The nine weights are symmetric and sum to exactly 1.00
	 * (0.05+0.09+0.12+0.15+0.18+0.15+0.12+0.09+0.05), so a flat area keeps its brightness; the
	 * centre sample at index 4 weighs most.
	 */
	protected static final String blurFragmentShader = "" +
	"uniform sampler2D inputImageTexture;" +
	"const lowp int GAUSSIAN_SAMPLES = 9;" +
	"varying highp vec2 textureCoordinate;" +
	"varying highp vec2 blurCoordinates[GAUSSIAN_SAMPLES];" + 
	"void main()" +
	"{" +
		"lowp vec4 sum = vec4(0.0);" +
		"sum += texture2D(inputImageTexture, blurCoordinates[0]) * 0.05;" +
		"sum += texture2D(inputImageTexture, blurCoordinates[1]) * 0.09;" +
		"sum += texture2D(inputImageTexture, blurCoordinates[2]) * 0.12;" +
		"sum += texture2D(inputImageTexture, blurCoordinates[3]) * 0.15;" +
		"sum += texture2D(inputImageTexture, blurCoordinates[4]) * 0.18;" +
		"sum += texture2D(inputImageTexture, blurCoordinates[5]) * 0.15;" +
		"sum += texture2D(inputImageTexture, blurCoordinates[6]) * 0.12;" +
		"sum += texture2D(inputImageTexture, blurCoordinates[7]) * 0.09;" +
		"sum += texture2D(inputImageTexture, blurCoordinates[8]) * 0.05;" +
		"gl_FragColor = sum;" +
	"}";
		
	/**
	 * Zero until initialize links the program.
	 */
	protected int m_blurFilterProgram = 0;
	protected final String BLUR_PARAM_TEXEL_WIDTH_OFFSET = "texelWidthOffset";
	protected final String BLUR_PARAM_TEXEL_HEIGHT_OFFSET = "texelHeightOffset";
	protected final String BLUR_PARAM_BLUR_SIZE = "blurSize";
	/**
	 * Multiplies the texel step in the vertex shader, spacing samples two texels apart instead of
	 * one.
	 */
	protected final float BLUR_PARAM_BLUR_SIZE_VALUE = 2.0f;
	
	public BaseTiltShiftEnhance(Context context) 
	{
		super(context);
	}

	/**
	 * currTex is both the texture unit and the index into bufTexList, so the texture at position n
	 * is bound to GL_TEXTURE0 + n and the sampler is given n. vertexBuffer must hold four xyz
	 * vertices and textueBuffer four uv pairs for the strip.
	 */
	protected void makeBluredImage(float[] mvpMat, List<Integer> bufTexList, int currTex, FloatBuffer vertexBuffer, FloatBuffer textueBuffer, float texelWFactor, float texelHFactor)
	{
		 
		GLES20.glUseProgram(m_blurFilterProgram);

		// get handle to vertex shader's position member
		int vertPositionHandle = GLES20.glGetAttribLocation(m_blurFilterProgram, "position");

		// Enable a handle to the triangle vertices
		GLES20.glEnableVertexAttribArray(vertPositionHandle);

		// Prepare the triangle coordinate data (3 floats per vertex)
		GLES20.glVertexAttribPointer(vertPositionHandle, 3, GLES20.GL_FLOAT, false, 12, vertexBuffer);

		// get handle to fragment shader's inputImageTexture member
		int sourceImageUniform = GLES20.glGetUniformLocation(m_blurFilterProgram, "inputImageTexture");
		int sourceTextureAttribute = GLES20.glGetAttribLocation(m_blurFilterProgram, "inputTextureCoordinate");

		// bind the source texture
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + currTex);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, bufTexList.get(currTex));

		// ============= D R A W ==================
		GLES20.glUniform1i(sourceImageUniform, currTex);
		GLES20.glEnableVertexAttribArray(sourceTextureAttribute);
		// A stride of 0 means the uv pairs are tightly packed, two floats each.
		GLES20.glVertexAttribPointer(sourceTextureAttribute, 2, GLES20.GL_FLOAT, false, 0, textueBuffer);

		// texel width and height are required for the blur shader
		int texelWidthUniform = GLES20.glGetUniformLocation(m_blurFilterProgram, BLUR_PARAM_TEXEL_WIDTH_OFFSET);
		GLES20.glUniform1f(texelWidthUniform, texelWFactor);

		int texelHeightUniform = GLES20.glGetUniformLocation(m_blurFilterProgram, BLUR_PARAM_TEXEL_HEIGHT_OFFSET);
		GLES20.glUniform1f(texelHeightUniform, texelHFactor);

		int blurSizeUniform = GLES20.glGetUniformLocation(m_blurFilterProgram, BLUR_PARAM_BLUR_SIZE);
		GLES20.glUniform1f(blurSizeUniform, BLUR_PARAM_BLUR_SIZE_VALUE);

		int texMatrixHandle = GLES20.glGetUniformLocation(m_blurFilterProgram, "uMVPMatrix");
		// The shader computes position * uMVPMatrix with the vector on the left, so the matrix
		// passed here acts transposed compared with the usual matrix * vector order.
		GLES20.glUniformMatrix4fv(texMatrixHandle, 1, false, mvpMat, 0);
		
        // Draw the square
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        
        // Blocks until the blur draw completes, so the result is in the bound target before the
        // caller reads or samples it.
        GLES20.glFinish();
        
		// Disable vertex arrays
		GLES20.glDisableVertexAttribArray(sourceTextureAttribute);
		GLES20.glDisableVertexAttribArray(vertPositionHandle);
		// Unbinds the program so later draws by other filters do not run with the blur shader.
		GLES20.glUseProgram(0);
	}
	
	/**
	 * Each call creates a new program object and replaces m_blurFilterProgram, then marks the
	 * filter as initialised.
	 */
	@Override
	public void initialize()
	{
		// LOAD THE BLUR SHADERS HERE 
		int blurVertexShaderID = loadShader(GLES20.GL_VERTEX_SHADER, blurVertexShader);		
		int blurFragmentShaderID = loadShader(GLES20.GL_FRAGMENT_SHADER, blurFragmentShader);

		// create empty OpenGL ES Program
		m_blurFilterProgram = GLES20.glCreateProgram();
		// add the vertex shader to program
		GLES20.glAttachShader(m_blurFilterProgram, blurVertexShaderID);
		// add the fragment shader to program
		GLES20.glAttachShader(m_blurFilterProgram, blurFragmentShaderID);
		// creates OpenGL ES program executables
		GLES20.glLinkProgram(m_blurFilterProgram);
		
		m_isInit = true;
	}

}
