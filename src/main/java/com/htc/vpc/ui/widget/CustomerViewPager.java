/*
 * Wraps ViewPager with one flag, mScroll, that gates both touch handlers.
 */
package com.htc.vpc.ui.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A pager whose swiping can be turned off; pages then change only through setCurrentItem.
 */
public class CustomerViewPager extends ViewPager {

    private boolean mScroll = true;

    public CustomerViewPager(Context context) {
        super(context);
    }

    public CustomerViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScroll(boolean scroll) {
        mScroll = scroll;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // When the flag is off, both methods return false without asking ViewPager, so swipes are
        // neither intercepted from children nor consumed by the pager.
        return mScroll && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return mScroll && super.onTouchEvent(ev);
    }
}
