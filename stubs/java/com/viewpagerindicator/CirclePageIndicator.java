/*
 * Stand-in for the view-pager indicator library, which is served only as an apklib for the old
 * support library: one circle per page, the current page's filled.
 */
package com.viewpagerindicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

public class CirclePageIndicator extends View implements PageIndicator {

    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ViewPager viewPager;
    private int currentPage;

    /**
     * Colours, stroke width and radius are fixed here, and attrs only reach View. The library
     * instead reads them from the layout and its style attributes.
     */
    public CirclePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
        strokePaint.setColor(0xFF607D8B);
        fillPaint.setColor(0xFF1976D2);
    }

    @Override
    public void setViewPager(ViewPager view) {
        viewPager = view;
        // The pager's adapter is not checked here. The library throws IllegalStateException when
        // the pager has no adapter.
        currentPage = view.getCurrentItem();
        view.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                currentPage = position;
                invalidate();
            }
        });
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (viewPager == null || viewPager.getAdapter() == null) {
            return;
        }
        int count = viewPager.getAdapter().getCount();
        float radius = 4 * getResources().getDisplayMetrics().density;
        float step = radius * 4;
        float left = (getWidth() - step * (count - 1)) / 2f;
        for (int page = 0; page < count; page++) {
            canvas.drawCircle(left + page * step, getHeight() / 2f, radius, page == currentPage ? fillPaint : strokePaint);
        }
    }
}
