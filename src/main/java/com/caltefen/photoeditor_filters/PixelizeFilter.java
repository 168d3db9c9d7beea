/*
 * Fills each block with the colour sampled at its centre. setUniforms turns the pixel size of a
 * square block into texture units for each axis, and the shader snaps each coordinate to its
 * block.
 */
package com.caltefen.photoeditor_filters;

import android.content.Context;
import android.opengl.GLES20;

import com.caltefen.photoeditor.filters.IGLBasePictureFilter;

/**
 * Square blocks of one colour, BLOCKS of them along the longer side.
 */
public class PixelizeFilter extends BaseFilter
{
    private static final int FILTER_ID = 30007;
    private static final String FILTER_NAME = "pixelize";
    private static final float BLOCKS = 50.0f;

    public PixelizeFilter(Context context)
    {
        super(context, FILTER_ID, FILTER_NAME, R.drawable.photoeditor_pixelize_filter_btn);
    }

    @Override
    protected String getFragmentShader()
    {
        // floor picks the block index and +0.5 moves to its middle, so every pixel in a block
        // reads the same sample.
        return HEADER +
            "uniform vec2 blockSize;" +
            "void main()" +
            "{" +
            "vec2 uv = (floor(textureCoordinate / blockSize) + 0.5) * blockSize;" +
            "gl_FragColor = texture2D(inputImageTexture, uv);" +
            "}";
    }

    @Override
    protected void setUniforms(IGLBasePictureFilter.FilterParams params)
    {
        // For a 1000x500 texture a block is 20 pixels, giving blockSize (0.02, 0.04): 50 blocks
        // across and 25 down.
        float block = Math.max(params.texWidth, params.texHeight) / BLOCKS;
        GLES20.glUniform2f(GLES20.glGetUniformLocation(m_glProgram, "blockSize"),
            block / params.texWidth, block / params.texHeight);
    }
}
