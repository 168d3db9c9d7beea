/*
 * Keeps 80% of the saturation, then scales each channel down and adds a per-channel offset,
 * leaving alpha unchanged.
 */
package com.caltefen.photoeditor_filters;

import android.content.Context;

/**
 * Instant print: a little less colour, bluish lifted blacks, warm whites.
 */
public class PolaroidFilter extends BaseFilter
{
    private static final int FILTER_ID = 30008;
    private static final String FILTER_NAME = "polaroid";

    public PolaroidFilter(Context context)
    {
        super(context, FILTER_ID, FILTER_NAME, R.drawable.photoeditor_polaroid_filter_btn);
    }

    @Override
    protected String getFragmentShader()
    {
        // Black becomes (0.05, 0.07, 0.1) and white (1.0, 0.99, 0.92); gain plus offset is at most
        // 1 in each channel, so no clamp is applied.
        return HEADER +
            "void main()" +
            "{" +
            "vec4 c = texture2D(inputImageTexture, textureCoordinate);" +
            "vec3 g = vec3(dot(c.rgb, LUMA));" +
            "vec3 s = mix(g, c.rgb, 0.8) * vec3(0.95, 0.92, 0.82) + vec3(0.05, 0.07, 0.1);" +
            "gl_FragColor = vec4(s, c.a);" +
            "}";
    }
}
