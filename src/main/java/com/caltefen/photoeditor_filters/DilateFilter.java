/*
 * Per-channel maximum over a 3x3 block of values, which spreads bright areas.
 */
package com.caltefen.photoeditor_filters;

import android.content.Context;

/**
 * Dilation: brightest value of the 3x3 neighbourhood per channel.
 */
public class DilateFilter extends NeighbourhoodFilter
{
    private static final int FILTER_ID = 30005;
    private static final String FILTER_NAME = "dilate";

    public DilateFilter(Context context)
    {
        super(context, FILTER_ID, FILTER_NAME, R.drawable.photoeditor_dilate_filter_btn);
    }

    @Override
    protected String getFragmentShader()
    {
        // The loop takes the largest of the nine results of P for i and j from -1 to 1; starting
        // at 0 keeps any value as a candidate, and alpha is always written as 1.
        return NEIGHBOURHOOD_HEADER +
            "void main()" +
            "{" +
            "vec3 m = vec3(0.0);" +
            "for (int i = -1; i <= 1; i++) for (int j = -1; j <= 1; j++) m = max(m, P(float(i), float(j)));" +
            "gl_FragColor = vec4(m, 1.0);" +
            "}";
    }
}
