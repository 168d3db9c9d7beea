/*
 * Tints each pixel 60% of the way towards its colour multiplied by a warm gradient, then caps each
 * channel at 1.
 */
package com.caltefen.photoeditor_filters;

import android.content.Context;

/**
 * Warm light from red-orange at one edge to golden at the other.
 */
public class SunsetFilter extends BaseFilter
{
    private static final int FILTER_ID = 30022;
    private static final String FILTER_NAME = "sunset";

    public SunsetFilter(Context context)
    {
        super(context, FILTER_ID, FILTER_NAME, R.drawable.photoeditor_sunset_filter);
    }

    @Override
    protected String getFragmentShader()
    {
        // The gradient runs along textureCoordinate.y; white at y = 0 scales to (1.25, 0.56,
        // 0.25), and the 60% mix gives (1.15, 0.74, 0.55), capped to (1, 0.74, 0.55).
        return HEADER +
            "void main()" +
            "{" +
            "vec4 c = texture2D(inputImageTexture, textureCoordinate);" +
            "vec3 glow = mix(vec3(1.0, 0.45, 0.2), vec3(1.0, 0.8, 0.4), textureCoordinate.y);" +
            "vec3 s = mix(c.rgb, c.rgb * glow * 1.25, 0.6);" +
            "gl_FragColor = vec4(min(s, 1.0), c.a);" +
            "}";
    }
}
