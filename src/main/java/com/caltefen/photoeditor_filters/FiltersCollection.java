/*
 * Builds every filter once, passing each the same context, and serves them by position or by name.
 * The list is filled only in the constructor, so the count and positions stay fixed for the life
 * of the collection.
 */
package com.caltefen.photoeditor_filters;

import android.content.Context;

import com.caltefen.photoeditor.filters.IPicturesFilter;
import com.caltefen.photoeditor.filters.IPicturesFiltersCollection;

import java.util.ArrayList;
import java.util.List;

/**
 * The filters of the filters toolbar, in button order.
 */
public class FiltersCollection implements IPicturesFiltersCollection
{
    /**
     * A filter's index here is the number getFilterByNum expects.
     */
    private List<IPicturesFilter> m_filters = new ArrayList<IPicturesFilter>();

    public FiltersCollection(Context context)
    {
        // Changing the order of these calls renumbers every filter after the change.
        m_filters.add(new GrayscaleFilter(context));
        m_filters.add(new SepiaFilter(context));
        m_filters.add(new InvertFilter(context));
        m_filters.add(new LaplasFilter(context));
        m_filters.add(new DilateFilter(context));
        m_filters.add(new ErodeFilter(context));
        m_filters.add(new PixelizeFilter(context));
        m_filters.add(new PolaroidFilter(context));
        m_filters.add(new PosterizeFilter(context));
        m_filters.add(new SketchFilter(context));
        m_filters.add(new ToonFilter(context));
        m_filters.add(new VividFilter(context));
        m_filters.add(new Filter70s(context));
        m_filters.add(new Filter80s(context));
        m_filters.add(new ArcticFilter(context));
        m_filters.add(new LomoFilter(context));
        m_filters.add(new NevadaFilter(context));
        m_filters.add(new PaleFilter(context));
        m_filters.add(new PurpleFilter(context));
        m_filters.add(new RetroFilter(context));
        m_filters.add(new SoftFilter(context));
        m_filters.add(new SunsetFilter(context));
        m_filters.add(new VintageFilter(context));
    }

    @Override
    public int getToolCount()
    {
        return m_filters.size();
    }

    @Override
    public IPicturesFilter getFilterByNum(int num)
    {
        return m_filters.get(num);
    }

    /**
     * Returns null when no filter has that name.
     */
    @Override
    public IPicturesFilter getFilterByName(String name)
    {
        // Linear search in list order, so if two filters shared a name the earlier one would win;
        // matching is exact and case-sensitive.
        for (IPicturesFilter filter : m_filters) {
            if (filter.getFilterName().equals(name))
                return filter;
        }
        return null;
    }
}
