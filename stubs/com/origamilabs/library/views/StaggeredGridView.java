// Stand-in for the origamilabs library class com.origamilabs.library.views.StaggeredGridView: a
// vertically scrolling grid that places each adapter item in the currently shortest of its
// columns. Its children are the item views; all of them are made at once (no recycling).
package com.origamilabs.library.views;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ListAdapter;

import java.util.Arrays;

public class StaggeredGridView extends ViewGroup {
    public interface OnItemClickListener {
        void onItemClick(StaggeredGridView parent, View view, int position, long id);
    }

    private ListAdapter m_adapter;
    private OnItemClickListener m_itemClickListener;
    private int m_columnCount = 2;
    private int m_contentHeight;
    private float m_lastY;
    private final int m_touchSlop;
    private final DataSetObserver m_observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            populate();
        }

        @Override
        public void onInvalidated() {
            populate();
        }
    };

    public StaggeredGridView(Context context) {
        this(context, null);
    }

    public StaggeredGridView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public StaggeredGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        m_touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setAdapter(ListAdapter adapter) {
        if (m_adapter != null) {
            m_adapter.unregisterDataSetObserver(m_observer);
        }
        m_adapter = adapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(m_observer);
        }
        populate();
    }

    public ListAdapter getAdapter() {
        return m_adapter;
    }

    public void setColumnCount(int columnCount) {
        m_columnCount = Math.max(1, columnCount);
        requestLayout();
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        m_itemClickListener = listener;
    }

    /** Asks the adapter for every item again, offering the old item views for reuse. */
    private void populate() {
        View[] old = new View[getChildCount()];
        for (int i = 0; i < old.length; i++) {
            old[i] = getChildAt(i);
        }
        removeAllViews();
        int count = m_adapter == null ? 0 : m_adapter.getCount();
        for (int i = 0; i < count; i++) {
            final View view = m_adapter.getView(i, i < old.length ? old[i] : null, this);
            if (view == null) {
                continue;
            }
            final int position = i;
            view.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (m_itemClickListener != null) {
                        m_itemClickListener.onItemClick(StaggeredGridView.this, view, position,
                                m_adapter.getItemId(position));
                    }
                }
            });
            addView(view);
        }
        scrollTo(0, 0);
    }

    private int columnWidth() {
        return (getWidth() - getPaddingLeft() - getPaddingRight()) / m_columnCount;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int columnWidth = (width - getPaddingLeft() - getPaddingRight()) / m_columnCount;
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(MeasureSpec.makeMeasureSpec(columnWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        }
        m_contentHeight = place(false, columnWidth);
        setMeasuredDimension(width, MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED
                ? m_contentHeight : MeasureSpec.getSize(heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        m_contentHeight = place(true, columnWidth());
    }

    /** Puts each child into the shortest column; returns the height of the tallest column. */
    private int place(boolean layout, int columnWidth) {
        int[] tops = new int[m_columnCount];
        Arrays.fill(tops, getPaddingTop());
        for (int i = 0; i < getChildCount(); i++) {
            int column = 0;
            for (int c = 1; c < m_columnCount; c++) {
                if (tops[c] < tops[column]) {
                    column = c;
                }
            }
            View child = getChildAt(i);
            int left = getPaddingLeft() + column * columnWidth;
            if (layout) {
                child.layout(left, tops[column], left + columnWidth, tops[column] + child.getMeasuredHeight());
            }
            tops[column] += child.getMeasuredHeight();
        }
        int bottom = 0;
        for (int top : tops) {
            bottom = Math.max(bottom, top);
        }
        return bottom + getPaddingBottom();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            m_lastY = event.getY();
        }
        return event.getActionMasked() == MotionEvent.ACTION_MOVE
                && Math.abs(event.getY() - m_lastY) > m_touchSlop;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            int max = Math.max(0, m_contentHeight - getHeight());
            scrollTo(0, Math.max(0, Math.min(max, getScrollY() + (int) (m_lastY - event.getY()))));
        }
        m_lastY = event.getY();
        return true;
    }
}
