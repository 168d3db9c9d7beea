/*
 * Curves red with smoothstep, compresses green and blue into raised ranges, then darkens the
 * corners slightly.
 */
package com.caltefen.photoeditor_filters;

import android.content.Context;

/**
 * Cross-processed: S-curved red, faded green, flat yellowish blue, light vignette.
 */
public class RetroFilter extends BaseFilter
{
    private static final int FILTER_ID = 30020;
    private static final String FILTER_NAME = "retro";

    public RetroFilter(Context context)
    {
        super(context, FILTER_ID, FILTER_NAME, R.drawable.photoeditor_retro_filter);
    }

    @Override
    protected String getFragmentShader()
    {
        // Red 0.25 falls to about 0.16 and red 0.75 rises to about 0.84; green lands in 0.08..0.98
        // and blue in 0.15..0.75, so nothing needs clamping. At a corner the vignette leaves about
        // 65% of the brightness.
        return HEADER +
            "void main()" +
            "{" +
            "vec4 c = texture2D(inputImageTexture, textureCoordinate);" +
            "vec3 s = vec3(smoothstep(0.0, 1.0, c.r), c.g * 0.9 + 0.08, c.b * 0.6 + 0.15);" +
            "s *= 1.0 - 0.4 * smoothstep(0.4, 0.8, distance(textureCoordinate, vec2(0.5)));" +
            "gl_FragColor = vec4(s, c.a);" +
            "}";
    }
}
