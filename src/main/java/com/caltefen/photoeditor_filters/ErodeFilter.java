/*
 * Per-channel minimum over a 3x3 block of values, which spreads dark areas.
 */
package com.caltefen.photoeditor_filters;

import android.content.Context;

/**
 * Erosion: darkest value of the 3x3 neighbourhood per channel.
 */
public class ErodeFilter extends NeighbourhoodFilter
{
    private static final int FILTER_ID = 30006;
    private static final String FILTER_NAME = "erode";

    public ErodeFilter(Context context)
    {
        super(context, FILTER_ID, FILTER_NAME, R.drawable.photoeditor_erode_filter_btn);
    }

    @Override
    protected String getFragmentShader()
    {
        // The loop takes the smallest of the nine results of P for i and j from -1 to 1; starting
        // at 1 lets any value in range replace it, and alpha is always written as 1.
        return NEIGHBOURHOOD_HEADER +
            "void main()" +
            "{" +
            "vec3 m = vec3(1.0);" +
            "for (int i = -1; i <= 1; i++) for (int j = -1; j <= 1; j++) m = min(m, P(float(i), float(j)));" +
            "gl_FragColor = vec4(m, 1.0);" +
            "}";
    }
}
