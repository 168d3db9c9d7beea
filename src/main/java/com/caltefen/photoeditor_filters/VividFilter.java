/*
 * Pushes each colour 1.6 times as far from its grey, raises contrast by 1.1 around mid-grey and
 * clamps to 0..1.
 */
package com.caltefen.photoeditor_filters;

import android.content.Context;

/**
 * More saturation and a little more contrast.
 */
public class VividFilter extends BaseFilter
{
    private static final int FILTER_ID = 30012;
    private static final String FILTER_NAME = "vivid";

    public VividFilter(Context context)
    {
        super(context, FILTER_ID, FILTER_NAME, R.drawable.photoeditor_vivid_filter_btn);
    }

    @Override
    protected String getFragmentShader()
    {
        // A channel of 0.6 in a pixel whose luminance is 0.45 moves to 0.69, then to 0.709; the
        // clamp catches values pushed past either end.
        return HEADER +
            "void main()" +
            "{" +
            "vec4 c = texture2D(inputImageTexture, textureCoordinate);" +
            "vec3 g = vec3(dot(c.rgb, LUMA));" +
            "vec3 s = (mix(g, c.rgb, 1.6) - 0.5) * 1.1 + 0.5;" +
            "gl_FragColor = vec4(clamp(s, 0.0, 1.0), c.a);" +
            "}";
    }
}
