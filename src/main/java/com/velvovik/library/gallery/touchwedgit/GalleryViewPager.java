/*
 * Limits a ViewPager's swiping to the directions a GalleryConfig allows. For each touch event it
 * computes the horizontal movement since the last ACTION_DOWN. The event reaches the pager's own
 * intercept and touch handling only if that direction is allowed. config must be assigned before
 * any touch event arrives, because both handlers dereference it.
 */
package com.velvovik.library.gallery.touchwedgit;

import android.content.Context;
import android.graphics.PointF;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.velvovik.library.gallery.core.GalleryConfig;

public class GalleryViewPager extends ViewPager {

    public GalleryConfig config;

    public GalleryViewPager(Context context) {
        super(context);
    }

    public GalleryViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);

    }

    /**
     * Position of the first pointer at the last ACTION_DOWN. MOVE and UP deltas are measured from
     * it, so it must be set before either arrives.
     */
    PointF downPoint;

    /**
     * 计算当前触点相对按下点的偏移，抬起和移动以外的事件返回 null
     */
    private float[] getTouchDelta(MotionEvent event) {
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                downPoint = new PointF(event.getX(0), event.getY(0));
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_MOVE:
                PointF curPoint = new PointF(event.getX(0), event.getY(0));
                return new float[]{curPoint.x - downPoint.x, curPoint.y - downPoint.y};
        }
        return null;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // ACTION_UP is passed to the pager here whatever the checks below decide, so the pager
        // sees every gesture end. If the direction is allowed, the pager receives it a second
        // time.
        if ((ev.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) {
            super.onInterceptTouchEvent(ev);
        }
        float[] xy = getTouchDelta(ev);
        try {
            if (config.canSwipeBothWays()) {
                return super.onInterceptTouchEvent(ev);
            } else if (xy != null && config.canSwipeLeft && xy[0] < 0) {
                return super.onInterceptTouchEvent(ev);
            } else if (xy != null && config.canSwipeRight && xy[0] > 0) {
                return super.onInterceptTouchEvent(ev);
            } else if (xy == null && (config.canSwipeRight || config.canSwipeLeft)) {
                return super.onInterceptTouchEvent(ev);
            }
            return false;
        } catch (IllegalArgumentException ex) {
            return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Applies the same direction rules as onInterceptTouchEvent, without catching exceptions.
        if ((ev.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) {
            super.onTouchEvent(ev);
        }
        float[] xy = getTouchDelta(ev);
        if (config.canSwipeBothWays()) {
            return super.onTouchEvent(ev);
        } else if (xy != null && config.canSwipeLeft && xy[0] < 0) {
            return super.onTouchEvent(ev);
        } else if (xy != null && config.canSwipeRight && xy[0] > 0) {
            return super.onTouchEvent(ev);
        } else if (xy == null && (config.canSwipeRight || config.canSwipeLeft)) {
            return super.onTouchEvent(ev);
        }
        return false;
    }

}
