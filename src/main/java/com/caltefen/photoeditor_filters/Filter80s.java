/*
 * Boosts colour and contrast, then tints by brightness.
 */
package com.caltefen.photoeditor_filters;

import android.content.Context;

/**
 * Strong colour and contrast, teal shadows and magenta highlights.
 */
public class Filter80s extends BaseFilter
{
    private static final int FILTER_ID = 30014;
    private static final String FILTER_NAME = "80s";

    public Filter80s(Context context)
    {
        super(context, FILTER_ID, FILTER_NAME, R.drawable.photoeditor_80s_filter);
    }

    @Override
    protected String getFragmentShader()
    {
        // Mixing with factor 1.4 pushes colour past the original, and (s - 0.5) * 1.25 + 0.5
        // stretches contrast around mid grey; the tint runs from (0.85, 1.0, 1.1) in darks to
        // (1.1, 0.9, 1.05) in lights. Mid grey stays 0.5, gets tint (0.975, 0.95, 1.075) and ends
        // at (0.4875, 0.475, 0.5375); clamp is needed because both steps can leave the 0 to 1
        // range.
        return HEADER +
            "void main()" +
            "{" +
            "vec4 c = texture2D(inputImageTexture, textureCoordinate);" +
            "vec3 g = vec3(dot(c.rgb, LUMA));" +
            "vec3 s = (mix(g, c.rgb, 1.4) - 0.5) * 1.25 + 0.5;" +
            "s *= mix(vec3(0.85, 1.0, 1.1), vec3(1.1, 0.9, 1.05), g.r);" +
            "gl_FragColor = vec4(clamp(s, 0.0, 1.0), c.a);" +
            "}";
    }
}
