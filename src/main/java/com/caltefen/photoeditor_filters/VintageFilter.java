/*
 * Blends 60% of the sepia matrix result into the colour, scales it down with a warm lift, then
 * darkens the corners and caps each channel at 1.
 */
package com.caltefen.photoeditor_filters;

import android.content.Context;

/**
 * Old print: part sepia, faded, darker corners.
 */
public class VintageFilter extends BaseFilter
{
    private static final int FILTER_ID = 30023;
    private static final String FILTER_NAME = "vintage";

    public VintageFilter(Context context)
    {
        super(context, FILTER_ID, FILTER_NAME, R.drawable.photoeditor_vintage_filter);
    }

    @Override
    protected String getFragmentShader()
    {
        // Black at the centre becomes (0.1, 0.08, 0.05). The vignette starts 0.35 texture units
        // out and, at a corner about 0.707 away, leaves about 56% of the brightness.
        return HEADER +
            "void main()" +
            "{" +
            "vec4 c = texture2D(inputImageTexture, textureCoordinate);" +
            "vec3 sep = c.rgb * mat3(0.393, 0.769, 0.189, 0.349, 0.686, 0.168, 0.272, 0.534, 0.131);" +
            "vec3 s = mix(c.rgb, sep, 0.6) * 0.85 + vec3(0.1, 0.08, 0.05);" +
            "s *= 1.0 - 0.5 * smoothstep(0.35, 0.8, distance(textureCoordinate, vec2(0.5)));" +
            "gl_FragColor = vec4(min(s, 1.0), c.a);" +
            "}";
    }
}
