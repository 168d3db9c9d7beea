package com.caltefen.photoeditor.filters;

import android.content.Context;
import android.opengl.GLES20;
import android.util.Log;
import android.util.Pair;

/**
 * Base of the GL filters. By default a filter is a single pass: applyFilter draws the source
 * texture into the destination texture through the fragment shader from getFragmentShader(),
 * which reads inputImageTexture at textureCoordinate. A filter without options keeps the default
 * option handling.
 */
public abstract class SimplePictureFilter implements IGLPictureFilter
{
    private static final String TAG = "SimplePictureFilter";

    protected static final String simpleVertexShader =
        "attribute vec4 position;" +
        "attribute vec4 inputTextureCoordinate;" +
        "uniform mat4 uMVPMatrix;" +
        "varying vec2 textureCoordinate;" +
        "void main()" +
        "{" +
        "gl_Position = position * uMVPMatrix;" +
        "textureCoordinate = inputTextureCoordinate.xy;" +
        "}";

    protected static final String simpleFragmentShader =
        "varying highp vec2 textureCoordinate;" +
        "uniform sampler2D inputImageTexture;" +
        "void main()" +
        "{" +
        "gl_FragColor = texture2D(inputImageTexture, textureCoordinate);" +
        "}";

    /** For quads drawn over the picture: uMVPMatrix as android.opengl.Matrix builds it. */
    protected static final String normalDrawingVertexShader =
        "attribute vec4 position;" +
        "attribute vec4 inputTextureCoordinate;" +
        "uniform mat4 uMVPMatrix;" +
        "varying vec2 textureCoordinate;" +
        "void main()" +
        "{" +
        "gl_Position =  uMVPMatrix * position;" +
        "textureCoordinate = inputTextureCoordinate.xy;" +
        "}";

    protected Context m_context;
    protected boolean m_isInit = false;
    protected int m_vertexShader;
    protected int m_fragmentShader;
    protected int m_glProgram;

    private int[] m_depthFrameBuffer;
    private int[] m_depthRenderBuffer;

    public SimplePictureFilter(Context context)
    {
        m_context = context;
    }

    /**
     * The fragment shader of the single pass; the default one copies the picture unchanged.
     */
    protected String getFragmentShader()
    {
        return simpleFragmentShader;
    }

    /**
     * Called by applyFilter with the program in use, just before drawing: the place to set a
     * filter's own uniforms and extra textures.
     */
    protected void setUniforms(IGLBasePictureFilter.FilterParams params)
    {
    }

    @Override
    public Pair<String, Object>[] getFilterOptions()
    {
        return null;
    }

    @Override
    public void setFilterOptions(Pair<String, Object>[] options)
    {
    }

    @Override
    public void initialize()
    {
        m_glProgram = createProgram(simpleVertexShader, getFragmentShader());
        m_isInit = true;
    }

    @Override
    public void applyFilter(IGLBasePictureFilter.FilterParams params)
    {
        if (!m_isInit)
            initialize();

        int[] fb = createFrameBufer(params.texArray.get(params.destTexture).intValue());

        GLES20.glUseProgram(m_glProgram);
        int positionHandle = GLES20.glGetAttribLocation(m_glProgram, "position");
        GLES20.glEnableVertexAttribArray(positionHandle);
        GLES20.glVertexAttribPointer(positionHandle, 3, GLES20.GL_FLOAT, false, 12, params.canvasCoords);

        int textureHandle = GLES20.glGetUniformLocation(m_glProgram, "inputImageTexture");
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + params.srcTexture);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, params.texArray.get(params.srcTexture).intValue());
        GLES20.glUniform1i(textureHandle, params.srcTexture);

        int texCoordHandle = GLES20.glGetAttribLocation(m_glProgram, "inputTextureCoordinate");
        GLES20.glEnableVertexAttribArray(texCoordHandle);
        GLES20.glVertexAttribPointer(texCoordHandle, 2, GLES20.GL_FLOAT, false, 0, params.texCoords);

        int mvpMatrixHandle = GLES20.glGetUniformLocation(m_glProgram, "uMVPMatrix");
        GLES20.glUniformMatrix4fv(mvpMatrixHandle, 1, false, params.mvpMatrix, 0);

        setUniforms(params);

        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glFinish();

        GLES20.glDisableVertexAttribArray(texCoordHandle);
        GLES20.glDisableVertexAttribArray(positionHandle);
        GLES20.glUseProgram(0);

        GLES20.glDeleteFramebuffers(1, fb, 0);
    }

    protected int createProgram(String vertexShader, String fragmentShader)
    {
        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, loadShader(GLES20.GL_VERTEX_SHADER, vertexShader));
        GLES20.glAttachShader(program, loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentShader));
        GLES20.glLinkProgram(program);
        return program;
    }

    protected int loadShader(int type, String src)
    {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, src);
        GLES20.glCompileShader(shader);

        int[] compiled = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
        if (compiled[0] == 0)
            Log.e(TAG, "shader compilation failed: " + GLES20.glGetShaderInfoLog(shader));

        return shader;
    }

    /**
     * Makes a framebuffer that draws into the texture texId and binds it. The caller deletes the
     * returned framebuffer with glDeleteFramebuffers, which also makes the screen the target
     * again.
     */
    protected int[] createFrameBufer(int texId)
    {
        int[] fb = new int[1];
        GLES20.glGenFramebuffers(1, fb, 0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, fb[0]);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, texId, 0);
        return fb;
    }

    /**
     * Like createFrameBufer, with a cleared 16-bit depth buffer of width x height added, for
     * drawing at different depths. Whether the depth test is on stays the renderer's choice.
     * Release with deleteFrameBufferWithDepth().
     */
    protected void createFrameBuferWithDepth(int texId, int width, int height)
    {
        m_depthFrameBuffer = createFrameBufer(texId);

        m_depthRenderBuffer = new int[1];
        GLES20.glGenRenderbuffers(1, m_depthRenderBuffer, 0);
        GLES20.glBindRenderbuffer(GLES20.GL_RENDERBUFFER, m_depthRenderBuffer[0]);
        GLES20.glRenderbufferStorage(GLES20.GL_RENDERBUFFER, GLES20.GL_DEPTH_COMPONENT16, width, height);
        GLES20.glFramebufferRenderbuffer(GLES20.GL_FRAMEBUFFER, GLES20.GL_DEPTH_ATTACHMENT, GLES20.GL_RENDERBUFFER, m_depthRenderBuffer[0]);

        GLES20.glClear(GLES20.GL_DEPTH_BUFFER_BIT);
    }

    protected void deleteFrameBufferWithDepth()
    {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        GLES20.glDeleteRenderbuffers(1, m_depthRenderBuffer, 0);
        GLES20.glDeleteFramebuffers(1, m_depthFrameBuffer, 0);
    }
}
