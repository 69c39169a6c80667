package org.dalvavo.views;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.Scroller;

import java.lang.reflect.Field;

/**
 * A ViewPager whose page changes scroll over a set duration, e.g. slower during a slideshow.
 * ViewPager keeps its Scroller in the private field mScroller, which is replaced here.
 */
public class CustomViewPager extends ViewPager {

    private final DurationScroller scroller;

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        scroller = new DurationScroller(context);
        try {
            Field field = ViewPager.class.getDeclaredField("mScroller");
            field.setAccessible(true);
            field.set(this, scroller);
        } catch (Exception e) {
            Log.w("DalvaVo", "Cannot set the pager's scroller", e);
        }
    }

    public void setScrollerDuration(int ms) {
        scroller.duration = ms;
    }

    /** A zoomed picture takes a sideways drag until its edge reaches the view's edge. */
    @Override
    protected boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
        if (v instanceof PinchImageView) {
            return ((PinchImageView) v).canScroll(dx);
        }
        return super.canScroll(v, checkV, dx, x, y);
    }

    static class DurationScroller extends Scroller {
        int duration = 200;

        DurationScroller(Context context) {
            super(context, new DecelerateInterpolator());
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy, int ignoredDuration) {
            super.startScroll(startX, startY, dx, dy, duration);
        }
    }
}
