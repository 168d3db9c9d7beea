package com.caltefen.photoeditor_filters;

import android.content.Context;
import android.opengl.GLES20;

import com.caltefen.photoeditor.filters.IGLBasePictureFilter;

/**
 * A filter that reads the 3x3 neighbourhood of each pixel.
 */
public abstract class NeighbourhoodFilter extends BaseFilter
{
    /**
     * HEADER plus texelSize (one pixel in texture units), P(x, y): the colour x, y pixels away,
     * and edge(): the Sobel gradient magnitude of the luminance.
     */
    protected static final String NEIGHBOURHOOD_HEADER = HEADER +
        "uniform vec2 texelSize;\n" +
        "#define P(x, y) texture2D(inputImageTexture, textureCoordinate + vec2(x, y) * texelSize).rgb\n" +
        "float L(float x, float y) { return dot(P(x, y), LUMA); }" +
        "float edge()" +
        "{" +
        "float h = L(1.0, -1.0) + 2.0 * L(1.0, 0.0) + L(1.0, 1.0) - L(-1.0, -1.0) - 2.0 * L(-1.0, 0.0) - L(-1.0, 1.0);" +
        "float v = L(-1.0, 1.0) + 2.0 * L(0.0, 1.0) + L(1.0, 1.0) - L(-1.0, -1.0) - 2.0 * L(0.0, -1.0) - L(1.0, -1.0);" +
        "return length(vec2(h, v));" +
        "}";

    public NeighbourhoodFilter(Context context, int id, String name, int btnImgID)
    {
        super(context, id, name, btnImgID);
    }

    @Override
    protected void setUniforms(IGLBasePictureFilter.FilterParams params)
    {
        GLES20.glUniform2f(GLES20.glGetUniformLocation(m_glProgram, "texelSize"),
            1.0f / params.texWidth, 1.0f / params.texHeight);
    }
}
