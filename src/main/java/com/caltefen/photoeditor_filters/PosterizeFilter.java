/*
 * Rounds every colour channel to the nearest quarter and keeps alpha.
 */
package com.caltefen.photoeditor_filters;

import android.content.Context;

/**
 * Five levels per channel.
 */
public class PosterizeFilter extends BaseFilter
{
    private static final int FILTER_ID = 30009;
    private static final String FILTER_NAME = "posterize";

    public PosterizeFilter(Context context)
    {
        super(context, FILTER_ID, FILTER_NAME, R.drawable.photoeditor_posterize_filter_btn);
    }

    @Override
    protected String getFragmentShader()
    {
        // Adding 0.5 before floor rounds instead of truncating: 0.6 gives floor(2.9) = 2, so 0.5,
        // while 0.65 gives floor(3.1) = 3, so 0.75.
        return HEADER +
            "void main()" +
            "{" +
            "vec4 c = texture2D(inputImageTexture, textureCoordinate);" +
            "gl_FragColor = vec4(floor(c.rgb * 4.0 + 0.5) / 4.0, c.a);" +
            "}";
    }
}
