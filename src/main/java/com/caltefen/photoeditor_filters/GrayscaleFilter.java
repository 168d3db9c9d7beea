/*
 * Turns each pixel into the grey of its weighted luminance.
 */
package com.caltefen.photoeditor_filters;

import android.content.Context;

/**
 * Grey by luminance.
 */
public class GrayscaleFilter extends BaseFilter
{
    private static final int FILTER_ID = 30001;
    private static final String FILTER_NAME = "grayscale";

    public GrayscaleFilter(Context context)
    {
        super(context, FILTER_ID, FILTER_NAME, R.drawable.photoeditor_grayscale_filter_btn);
    }

    @Override
    protected String getFragmentShader()
    {
        // The weights add up to 1, so white stays white; pure red (1, 0, 0) becomes grey 0.299,
        // and alpha is kept.
        return HEADER +
            "void main()" +
            "{" +
            "vec4 c = texture2D(inputImageTexture, textureCoordinate);" +
            "gl_FragColor = vec4(vec3(dot(c.rgb, LUMA)), c.a);" +
            "}";
    }
}
