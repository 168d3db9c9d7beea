/*
 * Cold look: keeps 60% of the colour, scales the channels towards blue and lifts them by a small
 * offset.
 */
package com.caltefen.photoeditor_filters;

import android.content.Context;

/**
 * Cold: less colour, blue cast, lifted blacks.
 */
public class ArcticFilter extends BaseFilter
{
    private static final int FILTER_ID = 30015;
    private static final String FILTER_NAME = "arctic";

    public ArcticFilter(Context context)
    {
        super(context, FILTER_ID, FILTER_NAME, R.drawable.photoeditor_arctic_filter);
    }

    @Override
    protected String getFragmentShader()
    {
        // For mid grey 0.5 the mix stays 0.5, scaling gives (0.425, 0.485, 0.55) and the offset
        // gives (0.445, 0.545, 0.65); white would reach 1.2 in blue, so min caps each channel at
        // 1.0 while alpha passes through.
        return HEADER +
            "void main()" +
            "{" +
            "vec4 c = texture2D(inputImageTexture, textureCoordinate);" +
            "vec3 g = vec3(dot(c.rgb, LUMA));" +
            "vec3 s = mix(g, c.rgb, 0.6) * vec3(0.85, 0.97, 1.1) + vec3(0.02, 0.06, 0.1);" +
            "gl_FragColor = vec4(min(s, 1.0), c.a);" +
            "}";
    }
}
