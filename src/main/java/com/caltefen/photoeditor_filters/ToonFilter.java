/*
 * Rounds the centre pixel's colour to eighths and blacks it out where the Sobel edge strength from
 * NeighbourhoodFilter reaches 0.3, with alpha set to 1.
 */
package com.caltefen.photoeditor_filters;

import android.content.Context;

/**
 * Cartoon: colours in nine levels, black where the Sobel edge is strong.
 */
public class ToonFilter extends NeighbourhoodFilter
{
    private static final int FILTER_ID = 30011;
    private static final String FILTER_NAME = "toon";

    public ToonFilter(Context context)
    {
        super(context, FILTER_ID, FILTER_NAME, R.drawable.photoeditor_toon_filter_btn);
    }

    @Override
    protected String getFragmentShader()
    {
        // Multiplying by 8 and rounding gives the nine levels 0, 1/8 ... 1; step returns 1 once
        // edge() is at least 0.3, which makes the colour factor 0.
        return NEIGHBOURHOOD_HEADER +
            "void main()" +
            "{" +
            "vec3 q = floor(P(0.0, 0.0) * 8.0 + 0.5) / 8.0;" +
            "gl_FragColor = vec4(q * (1.0 - step(0.3, edge())), 1.0);" +
            "}";
    }
}
