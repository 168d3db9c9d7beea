/*
 * Stretches contrast by 1.15 around mid-grey, then boosts red, cuts blue and adds a small warm
 * offset, clamping each channel to 0..1.
 */
package com.caltefen.photoeditor_filters;

import android.content.Context;

/**
 * Dry desert light: warm, yellow, more contrast.
 */
public class NevadaFilter extends BaseFilter
{
    private static final int FILTER_ID = 30017;
    private static final String FILTER_NAME = "nevada";

    public NevadaFilter(Context context)
    {
        super(context, FILTER_ID, FILTER_NAME, R.drawable.photoeditor_nevada_filter);
    }

    @Override
    protected String getFragmentShader()
    {
        // Mid-grey 0.5 is unchanged by the contrast step and ends as (0.56, 0.51, 0.39).
        return HEADER +
            "void main()" +
            "{" +
            "vec4 c = texture2D(inputImageTexture, textureCoordinate);" +
            "vec3 s = ((c.rgb - 0.5) * 1.15 + 0.5) * vec3(1.08, 1.0, 0.78) + vec3(0.02, 0.01, 0.0);" +
            "gl_FragColor = vec4(clamp(s, 0.0, 1.0), c.a);" +
            "}";
    }
}
