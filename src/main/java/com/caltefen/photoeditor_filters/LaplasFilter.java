/*
 * Paints edges white on black: each pixel becomes the absolute 3x3 Laplacian of its colour,
 * doubled and clamped, with alpha set to 1. The texelSize it samples with is set by
 * NeighbourhoodFilter.setUniforms.
 */
package com.caltefen.photoeditor_filters;

import android.content.Context;

/**
 * Edges: magnitude of the 3x3 Laplacian (8 x centre minus the 8 neighbours).
 */
public class LaplasFilter extends NeighbourhoodFilter
{
    private static final int FILTER_ID = 30004;
    private static final String FILTER_NAME = "laplas";

    public LaplasFilter(Context context)
    {
        super(context, FILTER_ID, FILTER_NAME, R.drawable.photoeditor_laplas_filter_btn);
    }

    @Override
    protected String getFragmentShader()
    {
        // Flat areas give 0, so they turn black; a lone 0.1 spot on black gives 8 x 0.1 x 2 = 1.6,
        // which is clamped to full white.
        return NEIGHBOURHOOD_HEADER +
            "void main()" +
            "{" +
            "vec3 s = vec3(0.0);" +
            "for (int i = -1; i <= 1; i++) for (int j = -1; j <= 1; j++) s += P(float(i), float(j));" +
            "gl_FragColor = vec4(clamp(abs(9.0 * P(0.0, 0.0) - s) * 2.0, 0.0, 1.0), 1.0);" +
            "}";
    }
}
