/*
 * Applies a partial screen blend of each colour with itself, then reduces contrast by 0.85 around
 * mid-grey.
 */
package com.caltefen.photoeditor_filters;

import android.content.Context;

/**
 * Soft glow: brighter highlights, lower contrast.
 */
public class SoftFilter extends BaseFilter
{
    private static final int FILTER_ID = 30021;
    private static final String FILTER_NAME = "soft";

    public SoftFilter(Context context)
    {
        super(context, FILTER_ID, FILTER_NAME, R.drawable.photoeditor_soft_filter);
    }

    @Override
    protected String getFragmentShader()
    {
        // Grey 0.5 brightens to 0.5875 and then to about 0.574; black ends at 0.075 and white at
        // 0.925, so no clamp is needed.
        return HEADER +
            "void main()" +
            "{" +
            "vec4 c = texture2D(inputImageTexture, textureCoordinate);" +
            "vec3 s = 1.0 - (1.0 - c.rgb) * (1.0 - 0.35 * c.rgb);" +
            "gl_FragColor = vec4((s - 0.5) * 0.85 + 0.5, c.a);" +
            "}";
    }
}
