/*
 * Scales green down and blue up, adds red and blue offsets, and caps each channel at 1.
 */
package com.caltefen.photoeditor_filters;

import android.content.Context;

/**
 * Purple cast.
 */
public class PurpleFilter extends BaseFilter
{
    private static final int FILTER_ID = 30019;
    private static final String FILTER_NAME = "purple";

    public PurpleFilter(Context context)
    {
        super(context, FILTER_ID, FILTER_NAME, R.drawable.photoeditor_purple_filter);
    }

    @Override
    protected String getFragmentShader()
    {
        // All gains and offsets are non-negative, so only the top needs capping; grey 0.5 becomes
        // (0.56, 0.41, 0.64) and white becomes (1.0, 0.82, 1.0).
        return HEADER +
            "void main()" +
            "{" +
            "vec4 c = texture2D(inputImageTexture, textureCoordinate);" +
            "vec3 s = c.rgb * vec3(1.0, 0.82, 1.12) + vec3(0.06, 0.0, 0.08);" +
            "gl_FragColor = vec4(min(s, 1.0), c.a);" +
            "}";
    }
}
