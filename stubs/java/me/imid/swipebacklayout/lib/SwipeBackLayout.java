/*
 * Stand-in for SwipeBackLayout (me.imid.swipebacklayout): a FrameLayout that takes over the
 * activity's content and finishes the activity when the content is dragged from the left edge.
 * Written for this project from its callers; only the members the app uses.
 */
package me.imid.swipebacklayout.lib;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Follows a drag that starts within the left edge strip by shifting the content view's
 * translationX, and on release finishes the activity when the drag passed the width fraction or
 * the rightward fling was fast enough. Unlike the library, which slides the content away or back
 * with an animation and draws a scrim and an edge shadow over the activity below, this stub jumps
 * the content straight to the full width or back to zero, draws no scrim or shadow, and tracks
 * only the left edge.
 */
public class SwipeBackLayout extends FrameLayout {

    /** Width of the left edge strip where a drag may start, in dp. */
    private static final int EDGE_SIZE_DP = 20;

    /** Fraction of the width past which a released drag finishes the activity. */
    private static final float FINISH_FRACTION = 0.3f;

    /** Fling speed to the right that finishes the activity, in dp per second. */
    private static final int FINISH_VELOCITY_DP = 400;

    private Activity activity;
    private View contentView;
    private boolean enableGesture = true;

    private final int edgeSize;
    private final int touchSlop;
    private final float finishVelocity;

    private boolean tracking;
    private boolean dragging;
    private float downX;
    private float downY;
    private VelocityTracker velocityTracker;

    public SwipeBackLayout(Context context) {
        this(context, null);
    }

    public SwipeBackLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        edgeSize = (int) (EDGE_SIZE_DP * density + 0.5f);
        finishVelocity = FINISH_VELOCITY_DP * density;
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setEnableGesture(boolean enable) {
        enableGesture = enable;
        if (!enable) {
            resetDrag();
        }
    }

    /**
     * Moves the first child of the activity's decor view into this layout and puts this layout
     * in its place.
     */
    public void attachToActivity(Activity activity) {
        this.activity = activity;
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        View decorChild = decor.getChildAt(0);
        if (decorChild == null || decorChild == this) {
            return;
        }
        decor.removeView(decorChild);
        addView(decorChild);
        contentView = decorChild;
        decor.addView(this);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (!enableGesture || contentView == null) {
            return super.onInterceptTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                tracking = event.getX() <= edgeSize;
                dragging = false;
                downX = event.getX();
                downY = event.getY();
                trackVelocity(event);
                break;
            case MotionEvent.ACTION_MOVE:
                if (tracking && !dragging) {
                    trackVelocity(event);
                    float dx = event.getX() - downX;
                    float dy = event.getY() - downY;
                    if (dx > touchSlop && dx > Math.abs(dy)) {
                        dragging = true;
                    } else if (Math.abs(dy) > touchSlop) {
                        tracking = false;
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (!dragging) {
                    resetDrag();
                }
                break;
            default:
                break;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!enableGesture || contentView == null || !tracking) {
            return super.onTouchEvent(event);
        }
        trackVelocity(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                return true;
            case MotionEvent.ACTION_MOVE:
                float dx = event.getX() - downX;
                if (!dragging && dx > touchSlop) {
                    dragging = true;
                }
                if (dragging) {
                    contentView.setTranslationX(Math.max(0f, dx));
                }
                return true;
            case MotionEvent.ACTION_UP:
                float offset = contentView.getTranslationX();
                float velocity = 0f;
                if (velocityTracker != null) {
                    velocityTracker.computeCurrentVelocity(1000);
                    velocity = velocityTracker.getXVelocity();
                }
                boolean finish = dragging
                        && (offset > getWidth() * FINISH_FRACTION || velocity > finishVelocity);
                resetDrag();
                if (finish && activity != null && !activity.isFinishing()) {
                    contentView.setTranslationX(getWidth());
                    activity.finish();
                } else {
                    contentView.setTranslationX(0f);
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                resetDrag();
                contentView.setTranslationX(0f);
                return true;
            default:
                return true;
        }
    }

    private void trackVelocity(MotionEvent event) {
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(event);
    }

    private void resetDrag() {
        tracking = false;
        dragging = false;
        if (velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }
    }
}
