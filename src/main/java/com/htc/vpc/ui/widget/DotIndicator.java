/*
 * Draws a centred row of dots for the pager given to setViewPager. The count is read from the
 * pager's adapter at each draw, and nothing is drawn without a pager or an adapter. A page change
 * listener redraws the row on each selection.
 */
package com.htc.vpc.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * One dot per page of a pager; the current page's dot is filled.
 */
public class DotIndicator extends View {

    private static final float DOT_DP = 4;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ViewPager mPager;

    public DotIndicator(Context context) {
        this(context, null);
    }

    public DotIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setViewPager(ViewPager pager) {
        mPager = pager;
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                invalidate();
            }
        });
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mPager == null || mPager.getAdapter() == null) {
            return;
        }
        int count = mPager.getAdapter().getCount();
        float radius = DOT_DP * getResources().getDisplayMetrics().density;
        // Dot centres are 3 radii apart and the row is centred. Example: at density 2 the radius
        // is 8 px, so 3 dots in a 100 px wide view sit at x 26, 50 and 74.
        float x = getWidth() / 2f - (count - 1) * radius * 1.5f;
        for (int i = 0; i < count; i++) {
            // The current page's dot is opaque white; the others are white at half alpha.
            mPaint.setColor(i == mPager.getCurrentItem() ? 0xFFFFFFFF : 0x80FFFFFF);
            canvas.drawCircle(x + i * radius * 3, getHeight() / 2f, radius, mPaint);
        }
    }
}
