/*
 * Keeps 45% of each pixel's saturation, then compresses and lifts the range, leaving alpha
 * unchanged.
 */
package com.caltefen.photoeditor_filters;

import android.content.Context;

/**
 * Washed out: little colour, low contrast, bright.
 */
public class PaleFilter extends BaseFilter
{
    private static final int FILTER_ID = 30018;
    private static final String FILTER_NAME = "pale";

    public PaleFilter(Context context)
    {
        super(context, FILTER_ID, FILTER_NAME, R.drawable.photoeditor_pale_filter);
    }

    @Override
    protected String getFragmentShader()
    {
        // The scale 0.75 and offset 0.22 map black to 0.22 and white to 0.97, so the result needs
        // no clamp.
        return HEADER +
            "void main()" +
            "{" +
            "vec4 c = texture2D(inputImageTexture, textureCoordinate);" +
            "vec3 g = vec3(dot(c.rgb, LUMA));" +
            "gl_FragColor = vec4(mix(g, c.rgb, 0.45) * 0.75 + 0.22, c.a);" +
            "}";
    }
}
