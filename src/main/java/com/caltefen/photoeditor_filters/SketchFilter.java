/*
 * Draws the Sobel edge strength from NeighbourhoodFilter's edge() as darkness on white, ignoring
 * the input's colour and alpha.
 */
package com.caltefen.photoeditor_filters;

import android.content.Context;

/**
 * Pencil sketch: dark Sobel edges on white.
 */
public class SketchFilter extends NeighbourhoodFilter
{
    private static final int FILTER_ID = 30010;
    private static final String FILTER_NAME = "sketch";

    public SketchFilter(Context context)
    {
        super(context, FILTER_ID, FILTER_NAME, R.drawable.photoeditor_sketch_filter_btn);
    }

    @Override
    protected String getFragmentShader()
    {
        // A luminance step of only 0.25 across the columns already gives a horizontal gradient of
        // 1.0, which is full black.
        return NEIGHBOURHOOD_HEADER +
            "void main()" +
            "{" +
            "gl_FragColor = vec4(vec3(1.0 - clamp(edge(), 0.0, 1.0)), 1.0);" +
            "}";
    }
}
