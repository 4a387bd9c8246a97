package com.evvinex.zhjs.view.photoview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * The picture preview's pager. A PhotoView's pinch gesture can make ViewPager's touch handling throw
 * IllegalArgumentException (pointer index out of range); the pager then ignores that event.
 */
public class HackyViewPager extends ViewPager
{
    public HackyViewPager(Context context)
    {
        super(context);
    }

    public HackyViewPager(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev)
    {
        try
        {
            return super.onInterceptTouchEvent(ev);
        }
        catch (IllegalArgumentException e)
        {
            // false leaves the gesture with the child, and the pager does not start paging on this
            // event.
            return false;
        }
    }
}
