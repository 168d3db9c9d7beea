/*
 * Warm, faded look: keeps 70% of the colour, pulls down green and blue, then lifts every channel.
 */
package com.caltefen.photoeditor_filters;

import android.content.Context;

/**
 * Faded orange print.
 */
public class Filter70s extends BaseFilter
{
    private static final int FILTER_ID = 30013;
    private static final String FILTER_NAME = "70s";

    public Filter70s(Context context)
    {
        super(context, FILTER_ID, FILTER_NAME, R.drawable.photoeditor_70s_filter);
    }

    @Override
    protected String getFragmentShader()
    {
        // Mid grey 0.5 scales to (0.5, 0.44, 0.325) and is lifted to (0.6, 0.52, 0.365); white
        // reaches 1.1 in red, which min caps at 1.0.
        return HEADER +
            "void main()" +
            "{" +
            "vec4 c = texture2D(inputImageTexture, textureCoordinate);" +
            "vec3 g = vec3(dot(c.rgb, LUMA));" +
            "vec3 s = mix(g, c.rgb, 0.7) * vec3(1.0, 0.88, 0.65) + vec3(0.1, 0.08, 0.04);" +
            "gl_FragColor = vec4(min(s, 1.0), c.a);" +
            "}";
    }
}
