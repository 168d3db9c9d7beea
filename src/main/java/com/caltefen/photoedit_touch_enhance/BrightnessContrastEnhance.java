/*
 * Adjusts picture brightness and contrast in a GLSL fragment shader whose two uniforms come from
 * two integer settings. Both settings start at 50, and they change in three ways: the toolbar's
 * seek bars, the step buttons, or setFilterOptions. Each seek-bar change stores the new value and
 * asks for a repaint. On the next draw, setUniforms converts the stored ints into shader floats.
 * getFilterOptions and setFilterOptions carry the same two values out of and back into the filter
 * as name/value pairs.
 */
package com.caltefen.photoedit_touch_enhance;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.opengl.GLES20;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import com.caltefen.photoeditor.filters.IGLBasePictureFilter;
import com.caltefen.photoeditor.filters.customizable.PictureEnhance;
import com.caltefen.photoeditor_filters.R;

/**
 * Brightness and contrast. Both options are ints 0..100 with 50 = unchanged: brightness adds
 * (value - 50) / 200 to each channel, contrast scales around mid-grey by (value + 50) / 100.
 */
public class BrightnessContrastEnhance extends PictureEnhance
{
    private static final int FILTER_ID = 11001;
    private static final String FILTER_NAME = "brightness_contrast";
    private static final String PARAM_BRIGHTNESS = "value_brightness";
    private static final String PARAM_CONTRAST = "value_contrast";
    private static final int DEFAULT_VALUE = 50;

    /**
     * Worked example: a channel of 0.6 with brightness 70 (offset 0.1) and contrast 50 (factor
     * 1.0) gives (0.6 + 0.1 - 0.5) * 1.0 + 0.5 = 0.7. Only rgb is clamped to 0..1, and alpha
     * passes through unchanged.
     */
    private static final String fragmentShader =
        "precision mediump float;" +
        "varying highp vec2 textureCoordinate;" +
        "uniform sampler2D inputImageTexture;" +
        "uniform float brightness;" +
        "uniform float contrast;" +
        "void main()" +
        "{" +
        "vec4 c = texture2D(inputImageTexture, textureCoordinate);" +
        "gl_FragColor = vec4(clamp((c.rgb + brightness - 0.5) * contrast + 0.5, 0.0, 1.0), c.a);" +
        "}";

    /**
     * For the buttons beside a bar: moves the bar (the second child of the button's row) by the
     * button's tag.
     */
    static final View.OnClickListener STEP_LISTENER = new View.OnClickListener()
    {
        @Override
        public void onClick(View btn)
        {
            // The button's parent must be a ViewGroup whose child at index 1 is a SeekBar; any
            // other layout throws ClassCastException here.
            SeekBar seek = (SeekBar) ((ViewGroup) btn.getParent()).getChildAt(1);
            // The tag must be a String holding an integer, such as "-1" or "5", or parseInt
            // throws. The new progress goes through setProgress, which keeps it within the bar's
            // range and fires the bar's change listener.
            seek.setProgress(seek.getProgress() + Integer.parseInt((String) btn.getTag()));
        }
    };

    /**
     * These fields are volatile so that values written by the seek-bar listener or
     * setFilterOptions are visible to the thread that later reads them in setUniforms or
     * getFilterOptions.
     */
    private volatile int m_brightness = DEFAULT_VALUE;
    private volatile int m_contrast = DEFAULT_VALUE;

    public BrightnessContrastEnhance(Context context)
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
        // The uniform location is looked up on each call, so m_glProgram must be the program in
        // use. Over the range 0..100, brightness maps to -0.25..0.25 and contrast maps to
        // 0.5..1.5; a value of 50 gives 0.0 and 1.0, which leaves the picture unchanged.
        GLES20.glUniform1f(GLES20.glGetUniformLocation(m_glProgram, "brightness"), (m_brightness - DEFAULT_VALUE) / 200.0f);
        GLES20.glUniform1f(GLES20.glGetUniformLocation(m_glProgram, "contrast"), (m_contrast + 50) / 100.0f);
    }

    @Override
    public View getToolbar()
    {
        LayoutInflater inflater = (LayoutInflater) m_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Each call inflates a new view and replaces m_toolbar, so listeners attached to an
        // earlier toolbar stay on that old view only.
        m_toolbar = inflater.inflate(R.layout.photoeditor_contrast_filter_view, null, false);

        SeekBar brightness = (SeekBar) m_toolbar.findViewById(R.id.phedt_brightness_seek);
        SeekBar contrast = (SeekBar) m_toolbar.findViewById(R.id.phedt_contrast_seek);
        // The bars are filled before the listener is attached, so setting these starting values
        // neither writes the fields back nor triggers a repaint.
        brightness.setProgress(m_brightness);
        contrast.setProgress(m_contrast);

        SeekBar.OnSeekBarChangeListener listener = new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                // One listener serves both bars: any bar other than the brightness bar is treated
                // as the contrast bar.
                if (seekBar.getId() == R.id.phedt_brightness_seek)
                    m_brightness = progress;
                else
                    m_contrast = progress;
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
        };
        brightness.setOnSeekBarChangeListener(listener);
        contrast.setOnSeekBarChangeListener(listener);
        // All four buttons share STEP_LISTENER, so each must sit in a row whose second child is
        // its seek bar and must carry a numeric string tag.
        m_toolbar.findViewById(R.id.phedt_lessbrightness_btn).setOnClickListener(STEP_LISTENER);
        m_toolbar.findViewById(R.id.phedt_morebrightness_btn).setOnClickListener(STEP_LISTENER);
        m_toolbar.findViewById(R.id.phedt_lesscontrast_btn).setOnClickListener(STEP_LISTENER);
        m_toolbar.findViewById(R.id.phedt_morecontrast_btn).setOnClickListener(STEP_LISTENER);
        return m_toolbar;
    }

    @SuppressWarnings("unchecked")
    @Override
    public Pair<String, Object>[] getFilterOptions()
    {
        // The order is brightness first, then contrast; setFilterOptions matches entries by key,
        // so it does not depend on this order.
        Pair<String, Object>[] res = new Pair[2];
        res[0] = new Pair<String, Object>(PARAM_BRIGHTNESS, m_brightness);
        res[1] = new Pair<String, Object>(PARAM_CONTRAST, m_contrast);
        return res;
    }

    /**
     * Values may be Integers (as getFilterOptions and the history parser give them) or their
     * strings. Null resets both to 50.
     */
    @Override
    public void setFilterOptions(Pair<String, Object>[] options)
    {
        // Both values are reset first, so any key absent from options stays at 50 and unknown keys
        // are ignored. A value that is not an integer makes parseInt throw after the earlier
        // entries have already been applied.
        m_brightness = m_contrast = DEFAULT_VALUE;
        if (options == null)
            return;
        for (Pair<String, Object> option : options)
        {
            if (option.first.equals(PARAM_BRIGHTNESS))
                m_brightness = Integer.parseInt(option.second.toString());
            else if (option.first.equals(PARAM_CONTRAST))
                m_contrast = Integer.parseInt(option.second.toString());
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
        // The single-argument Resources.getDrawable is deprecated, which is why the deprecation
        // warning is suppressed.
        return m_context.getResources().getDrawable(R.drawable.photoeditor_brightnesscontras_enhance);
    }
}
