/*
 * Sharpens the picture on the GPU with an unsharp mask whose strength comes from a seek bar. The
 * fragment shader averages the 3x3 neighbourhood of each texel and pushes the centre colour away
 * from that average. setUniforms gives the shader the texel step and the strength each time the
 * filter runs. The seek bar writes m_value on the UI thread and asks for a repaint, and the GL
 * thread reads it in setUniforms. getFilterOptions and setFilterOptions carry the same integer
 * into and out of saved history.
 */
package com.caltefen.photoedit_touch_enhance;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.opengl.GLES20;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SeekBar;

import com.caltefen.photoeditor.filters.IGLBasePictureFilter;
import com.caltefen.photoeditor.filters.customizable.PictureEnhance;
import com.caltefen.photoeditor_filters.R;

/**
 * Unsharp mask over a 3x3 box blur: result = c + amount * (c - blur), amount = value / 25 for the
 * int option value 0..100 (0 = unchanged).
 */
public class SharpEnhance extends PictureEnhance
{
    private static final int FILTER_ID = 11002;
    private static final String FILTER_NAME = "sharp";
    private static final String PARAM_VALUE = "value";

    /**
     * sum adds nine samples including the centre, so sum / 9.0 is their mean. clamp keeps each
     * channel in 0..1 and alpha is copied unchanged. Example with amount 2: c = 0.6 and a mean of
     * 0.5 give 0.6 + 2 * 0.1 = 0.8.
     */
    private static final String fragmentShader =
        "precision mediump float;" +
        "varying highp vec2 textureCoordinate;" +
        "uniform sampler2D inputImageTexture;" +
        "uniform highp vec2 texelSize;" +
        "uniform float amount;" +
        "void main()" +
        "{" +
        "vec4 c = texture2D(inputImageTexture, textureCoordinate);" +
        "vec3 sum = vec3(0.0);" +
        "for (int i = -1; i <= 1; i++)" +
        "for (int j = -1; j <= 1; j++)" +
        "sum += texture2D(inputImageTexture, textureCoordinate + vec2(float(i), float(j)) * texelSize).rgb;" +
        "gl_FragColor = vec4(clamp(c.rgb + amount * (c.rgb - sum / 9.0), 0.0, 1.0), c.a);" +
        "}";

    /**
     * Volatile because the seek bar callback writes it on the UI thread while setUniforms reads it
     * on the GL thread.
     */
    private volatile int m_value = 0;

    public SharpEnhance(Context context)
    {
        super(context);
    }

    @Override
    protected String getFragmentShader()
    {
        return fragmentShader;
    }

    @Override
    protected void setUniforms(IGLBasePictureFilter.FilterParams params)
    {
        // One texel is 1/width by 1/height in texture coordinates, e.g. 1/1024 for a
        // 1024-pixel-wide texture, so the shader's offsets of -1..1 step exactly one pixel.
        GLES20.glUniform2f(GLES20.glGetUniformLocation(m_glProgram, "texelSize"), 1.0f / params.texWidth, 1.0f / params.texHeight);
        // Dividing by 25 maps the 0..100 range to 0..4: value 50 gives amount 2.0, and 100 gives
        // 4.0.
        GLES20.glUniform1f(GLES20.glGetUniformLocation(m_glProgram, "amount"), m_value / 25.0f);
    }

    @Override
    public View getToolbar()
    {
        LayoutInflater inflater = (LayoutInflater) m_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A new toolbar view is inflated on each call and kept in m_toolbar.
        m_toolbar = inflater.inflate(R.layout.photoeditor_sharpen_enhance_view, null, false);

        SeekBar seek = (SeekBar) m_toolbar.findViewById(R.id.phedt_sharpness_seek);
        // The progress is set before the listener is attached, so restoring the stored value does
        // not trigger a repaint.
        seek.setProgress(m_value);
        seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                m_value = progress;
                m_updater.repaint();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar)
            {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {
            }
        });
        m_toolbar.findViewById(R.id.phedt_lesssharpness_btn).setOnClickListener(BrightnessContrastEnhance.STEP_LISTENER);
        m_toolbar.findViewById(R.id.phedt_moreharpness_btn).setOnClickListener(BrightnessContrastEnhance.STEP_LISTENER);
        return m_toolbar;
    }

    @SuppressWarnings("unchecked")
    @Override
    public Pair<String, Object>[] getFilterOptions()
    {
        Pair<String, Object>[] res = new Pair[1];
        res[0] = new Pair<String, Object>(PARAM_VALUE, m_value);
        return res;
    }

    /**
     * The value may be an Integer (as getFilterOptions and the history parser give it) or its
     * string. Null resets it to 0.
     */
    @Override
    public void setFilterOptions(Pair<String, Object>[] options)
    {
        // The reset comes first, so options without a "value" pair leave 0, and with duplicate
        // pairs the last one wins. A string that is not an integer makes parseInt throw
        // NumberFormatException.
        m_value = 0;
        if (options == null)
            return;
        for (Pair<String, Object> option : options)
        {
            if (option.first.equals(PARAM_VALUE))
                m_value = Integer.parseInt(option.second.toString());
        }
    }

    @Override
    public String getFilterName()
    {
        return FILTER_NAME;
    }

    @Override
    public int getToolID()
    {
        return FILTER_ID;
    }

    @SuppressWarnings("deprecation")
    @Override
    public Drawable getButtonImage()
    {
        return m_context.getResources().getDrawable(R.drawable.photoeditor_sharpen_enhance);
    }
}
