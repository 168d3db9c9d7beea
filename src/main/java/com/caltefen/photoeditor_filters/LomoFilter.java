/*
 * Raises saturation and contrast by 1.3 each, then darkens towards the corners. The result is
 * clamped to 0..1 because the extrapolating mix can leave that range.
 */
package com.caltefen.photoeditor_filters;

import android.content.Context;

/**
 * Saturated and contrasty with dark corners.
 */
public class LomoFilter extends BaseFilter
{
    private static final int FILTER_ID = 30016;
    private static final String FILTER_NAME = "lomo";

    public LomoFilter(Context context)
    {
        super(context, FILTER_ID, FILTER_NAME, R.drawable.photoeditor_lomo_filter);
    }

    @Override
    protected String getFragmentShader()
    {
        // The vignette has no effect within 0.3 texture units of the centre; at a corner, about
        // 0.707 away, smoothstep gives about 0.97, so only about 22% of the brightness stays.
        return HEADER +
            "void main()" +
            "{" +
            "vec4 c = texture2D(inputImageTexture, textureCoordinate);" +
            "vec3 g = vec3(dot(c.rgb, LUMA));" +
            "vec3 s = (mix(g, c.rgb, 1.3) - 0.5) * 1.3 + 0.5;" +
            "s *= 1.0 - 0.8 * smoothstep(0.3, 0.75, distance(textureCoordinate, vec2(0.5)));" +
            "gl_FragColor = vec4(clamp(s, 0.0, 1.0), c.a);" +
            "}";
    }
}
