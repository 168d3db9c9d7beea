/*
 * Replaces each colour channel with its complement.
 */
package com.caltefen.photoeditor_filters;

import android.content.Context;

/**
 * Negative.
 */
public class InvertFilter extends BaseFilter
{
    private static final int FILTER_ID = 30003;
    private static final String FILTER_NAME = "invert";

    public InvertFilter(Context context)
    {
        super(context, FILTER_ID, FILTER_NAME, R.drawable.photoeditor_invert_filter_btn);
    }

    @Override
    protected String getFragmentShader()
    {
        // (0.2, 0.5, 1.0) becomes (0.8, 0.5, 0.0); alpha is kept, and applying the filter twice
        // gives back the input.
        return HEADER +
            "void main()" +
            "{" +
            "vec4 c = texture2D(inputImageTexture, textureCoordinate);" +
            "gl_FragColor = vec4(1.0 - c.rgb, c.a);" +
            "}";
    }
}
