/*
 * Replaces each pixel's colour with a fixed mix of its channels, caps each channel at 1 and keeps
 * alpha.
 */
package com.caltefen.photoeditor_filters;

import android.content.Context;

/**
 * The classic sepia colour matrix.
 */
public class SepiaFilter extends BaseFilter
{
    private static final int FILTER_ID = 30002;
    private static final String FILTER_NAME = "sepia";

    public SepiaFilter(Context context)
    {
        super(context, FILTER_ID, FILTER_NAME, R.drawable.photoeditor_sepia_filter_btn2);
    }

    @Override
    protected String getFragmentShader()
    {
        // mat3 is filled column by column and the vector is on the left, so each output channel is
        // the dot product with one group of three values; white becomes (1.351, 1.203, 0.937),
        // capped to (1, 1, 0.937).
        return HEADER +
            "void main()" +
            "{" +
            "vec4 c = texture2D(inputImageTexture, textureCoordinate);" +
            "vec3 s = c.rgb * mat3(0.393, 0.769, 0.189, 0.349, 0.686, 0.168, 0.272, 0.534, 0.131);" +
            "gl_FragColor = vec4(min(s, 1.0), c.a);" +
            "}";
    }
}
