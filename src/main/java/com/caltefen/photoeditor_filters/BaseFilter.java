package com.caltefen.photoeditor_filters;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.caltefen.photoeditor.filters.SimplePictureFilter;

/**
 * A filter without options: an id, a name and a button image around its own fragment shader.
 */
public abstract class BaseFilter extends SimplePictureFilter
{
    /** Start of every filter shader: the picture, the pixel drawn and the luminance weights. */
    protected static final String HEADER =
        "precision mediump float;" +
        "varying highp vec2 textureCoordinate;" +
        "uniform sampler2D inputImageTexture;" +
        "const vec3 LUMA = vec3(0.299, 0.587, 0.114);";

    private final int m_id;
    private final String m_name;
    private final int m_btnImgID;

    public BaseFilter(Context context, int id, String name, int btnImgID)
    {
        super(context);
        m_id = id;
        m_name = name;
        m_btnImgID = btnImgID;
    }

    @Override
    protected abstract String getFragmentShader();

    @Override
    public int getToolID()
    {
        return m_id;
    }

    @Override
    public String getFilterName()
    {
        return m_name;
    }

    @Override
    public Drawable getButtonImage()
    {
        return m_context.getResources().getDrawable(m_btnImgID);
    }
}
