/*
 * Lays out every row side by side from the left padding, records their total width and scrolls the
 * list itself with scrollTo, always clamped to 0..maxScroll. One GestureDetector handles touch.
 * Drags move the list directly, and flings drive the OverScroller, which computeScroll advances
 * frame by frame. Adapter changes reach rebuild through observer; rebuild recreates the rows and
 * requests a layout. setSelection only sets flags, and the next onLayout does the scrolling once
 * the rows have their final positions.
 */
package com.velvovik.library.views;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.OverScroller;

/**
 * A list whose rows (the adapter's views) stand side by side and scroll sideways; a tap on a row
 * goes to the OnItemClickListener. Meant for short lists: every row's view is made at once.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {
    private ListAdapter adapter;
    /**
     * Position chosen by setSelection. getSelectedView returns null while it falls outside the
     * current rows.
     */
    private int selection = INVALID_POSITION;
    /**
     * Set by setSelection and cleared by the next onLayout, which scrolls only while it is set.
     */
    private boolean scrollToSelection;
    /**
     * Total width of the rows plus both paddings, from the last onLayout.
     */
    private int contentWidth;
    private final OverScroller scroller;
    private final GestureDetector gestures;
    private final Rect hitRect = new Rect();
    /** Set once a touch has moved far enough to be a scroll. */
    private boolean dragging;

    /**
     * A change and an invalidation both recreate every row from the adapter.
     */
    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            rebuild();
        }

        @Override
        public void onInvalidated() {
            rebuild();
        }
    };

    public HorizontalListView(Context context) {
        this(context, null);
    }

    public HorizontalListView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HorizontalListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        scroller = new OverScroller(context);
        gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Stops a running fling so a touch catches the list. Returning true lets the
                // detector go on to report scroll, fling and tap events.
                scroller.forceFinished(true);
                dragging = false;
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                dragging = true;
                // From now on the parent may not take the rest of this gesture away.
                getParent().requestDisallowInterceptTouchEvent(true);
                // distanceX is the last x minus the new x, so a finger moving left scrolls the
                // content right. For example, scrollX 100 and distance 15 give 115, clamped to
                // maxScroll.
                scrollTo(clamp(getScrollX() + (int) distanceX), 0);
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // The velocity is negated to match scrolling direction, bounded by 0..maxScroll.
                // The invalidate starts the computeScroll loop.
                scroller.fling(getScrollX(), 0, (int) -velocityX, 0, 0, maxScroll(), 0, 0);
                postInvalidateOnAnimation();
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // Rows keep their layout positions while the list scrolls, so the tap is shifted
                // into content coordinates: a tap at x 50 with scrollX 300 hits the row covering
                // 350. A child's index equals its adapter position because rebuild adds rows in
                // order.
                int x = (int) e.getX() + getScrollX();
                int y = (int) e.getY();
                for (int i = 0; i < getChildCount(); i++) {
                    View child = getChildAt(i);
                    child.getHitRect(hitRect);
                    if (hitRect.contains(x, y)) {
                        performItemClick(child, i, adapter.getItemId(i));
                        return true;
                    }
                }
                return false;
            }
        });
    }

    @Override
    public ListAdapter getAdapter() {
        return adapter;
    }

    @Override
    public void setAdapter(ListAdapter newAdapter) {
        // Detaches the old adapter so its changes no longer trigger rebuilds.
        if (adapter != null) {
            adapter.unregisterDataSetObserver(observer);
        }
        adapter = newAdapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(observer);
        }
        scrollTo(0, 0);
        rebuild();
    }

    @Override
    public View getSelectedView() {
        return selection >= 0 && selection < getChildCount() ? getChildAt(selection) : null;
    }

    /**
     * Scrolls so that the row at position is in view.
     */
    @Override
    public void setSelection(int position) {
        selection = position;
        scrollToSelection = true;
        requestLayout();
    }

    private void rebuild() {
        // Rows are removed and added without a layout request for each one; a single request
        // follows at the end.
        removeAllViewsInLayout();
        if (adapter != null) {
            for (int i = 0; i < adapter.getCount(); i++) {
                // No old view is offered for reuse, so each row is newly made.
                View child = adapter.getView(i, null, this);
                ViewGroup.LayoutParams params = child.getLayoutParams();
                if (params == null) {
                    params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
                }
                addViewInLayout(child, -1, params, true);
            }
        }
        requestLayout();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // super sets the list's own size; the rows are then measured against it.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int height = getMeasuredHeight() - getPaddingTop() - getPaddingBottom();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            ViewGroup.LayoutParams params = child.getLayoutParams();
            // A fixed height is exact, MATCH_PARENT is exactly the padded height and other heights
            // are at most that. Widths that are not fixed are unspecified, so rows take their
            // natural width and may together exceed the list.
            int childHeightSpec = params.height >= 0
                    ? MeasureSpec.makeMeasureSpec(params.height, MeasureSpec.EXACTLY)
                    : MeasureSpec.makeMeasureSpec(Math.max(0, height),
                    params.height == ViewGroup.LayoutParams.MATCH_PARENT ? MeasureSpec.EXACTLY : MeasureSpec.AT_MOST);
            int childWidthSpec = params.width >= 0
                    ? MeasureSpec.makeMeasureSpec(params.width, MeasureSpec.EXACTLY)
                    : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            child.measure(childWidthSpec, childHeightSpec);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int x = getPaddingLeft();
        int y = getPaddingTop();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // Each row starts where the previous one ended, top-aligned at the padding.
            child.layout(x, y, x + child.getMeasuredWidth(), y + child.getMeasuredHeight());
            x += child.getMeasuredWidth();
        }
        contentWidth = x + getPaddingRight();
        if (scrollToSelection && selection >= 0 && selection < getChildCount()) {
            View child = getChildAt(selection);
            int target = getScrollX();
            // Scrolls the least distance that brings the row into view. For example, with width
            // 300, scrollX 0 and a row at 250..400, the target is 100.
            if (child.getRight() > target + getWidth()) {
                target = child.getRight() - getWidth();
            } else if (child.getLeft() < target) {
                target = child.getLeft();
            }
            scrollTo(clamp(target), 0);
        } else {
            // Re-clamps after the content or the view width changes, for example when rows are
            // removed.
            scrollTo(clamp(getScrollX()), 0);
        }
        scrollToSelection = false;
    }

    @Override
    public void computeScroll() {
        // Each step of a running fling posts another frame until the scroller finishes.
        if (scroller.computeScrollOffset()) {
            scrollTo(clamp(scroller.getCurrX()), 0);
            postInvalidateOnAnimation();
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Feeding the detector here lets it see the down event even when a row takes the touch.
        // Once onScroll sets dragging, later events come to onTouchEvent.
        gestures.onTouchEvent(event);
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Events the detector does not consume fall back to the default handling.
        return gestures.onTouchEvent(event) || super.onTouchEvent(event);
    }

    private int maxScroll() {
        // 0 when the rows fit, so the list cannot scroll.
        return Math.max(0, contentWidth - getWidth());
    }

    private int clamp(int x) {
        return Math.max(0, Math.min(x, maxScroll()));
    }
}
