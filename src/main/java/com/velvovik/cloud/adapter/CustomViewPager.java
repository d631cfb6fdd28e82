/*
 * A ViewPager whose swiping can be switched off. When horizontalScrollEnabled is false, both touch
 * handlers return false, so the pager neither scrolls nor claims touches, and events reach its
 * children and parents unchanged.
 */
package com.velvovik.cloud.adapter;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class CustomViewPager extends ViewPager {
    private boolean horizontalScrollEnabled = true;

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (this.horizontalScrollEnabled) {
            return super.onTouchEvent(event);
        }
        return false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (this.horizontalScrollEnabled) {
            // Multi-touch and other actions take the normal intercept path.
            if (event.getPointerCount() != 1 || (event.getAction() != MotionEvent.ACTION_DOWN && event.getAction() != MotionEvent.ACTION_MOVE)) {
                return super.onInterceptTouchEvent(event);
            }
            // single-pointer down/move events are also fed to the pager's own touch handling
            try {
                // An IllegalArgumentException from the pager's own touch handling is printed and
                // dropped, so the intercept decision below still runs.
                super.onTouchEvent(event);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
            return super.onInterceptTouchEvent(event);
        }
        return false;
    }

    /**
     * Takes effect from the next touch event on.
     */
    public void setHorizontalScrollEnable(boolean enable) {
        horizontalScrollEnabled = enable;
    }
}
