package com.velvovik.cloud.views;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

/**
 * An expandable list whose current group's header stays pinned at the top while that group's
 * children scroll under it, and is pushed up by the next group's header. The adapter implements
 * ExpandableHeaderListener to say when the pinned header shows and to fill it in. Tapping a group
 * row or the pinned header expands or collapses the group and records the new state in the
 * adapter.
 */
public class IphoneTreeView extends ExpandableListView implements AbsListView.OnScrollListener,
        ExpandableListView.OnGroupClickListener {

    /** Header state: no pinned header (a collapsed group is at the top). */
    public static final int HEADER_GONE = 0;
    /** Header state: the pinned header shows at the top. */
    public static final int HEADER_VISIBLE = 1;
    /** Header state: the last child of the group is at the top, so the header is pushed up. */
    public static final int HEADER_PUSHED_UP = 2;

    private static final int MAX_ALPHA = 255;

    /**
     * Implemented by the adapter of an IphoneTreeView.
     */
    public interface ExpandableHeaderListener {
        /**
         * HEADER_GONE, HEADER_VISIBLE or HEADER_PUSHED_UP for the item at the top; childPosition
         * is -1 for a group row.
         */
        int getHeaderState(int groupPosition, int childPosition);

        /**
         * Fills the pinned header view for the group; alpha runs from 0 to 255 as it is pushed
         * away.
         */
        void updateGroupHeader(View header, int groupPosition, int childPosition, int alpha);

        /** Records whether the group is expanded (1) or collapsed (0). */
        void setGroupClickStatus(int groupPosition, int status);

        /** The status last recorded for the group: 1 expanded, 0 collapsed. */
        int getGroupClickStatus(int groupPosition);
    }

    private ExpandableHeaderListener headerListener;
    private View headerView;
    private boolean headerVisible;
    private int headerWidth;
    private int headerHeight;
    private float downX;
    private float downY;
    private int oldState = -1;

    public IphoneTreeView(Context context) {
        super(context);
        init();
    }

    public IphoneTreeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public IphoneTreeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        setOnScrollListener(this);
        setOnGroupClickListener(this);
    }

    /**
     * The view pinned at the top; it is filled by the adapter's updateGroupHeader.
     */
    public void setHeaderView(View view) {
        headerView = view;
        if (view != null) {
            view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            setFadingEdgeLength(0);
        }
        requestLayout();
    }

    @Override
    public void setAdapter(ExpandableListAdapter adapter) {
        super.setAdapter(adapter);
        headerListener = adapter instanceof ExpandableHeaderListener ? (ExpandableHeaderListener) adapter : null;
    }

    @Override
    public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
        // Without a header adapter the list keeps its own expand and collapse handling.
        if (headerListener == null) {
            return false;
        }
        toggleGroup(groupPosition);
        return true;
    }

    private void toggleGroup(int groupPosition) {
        if (headerListener.getGroupClickStatus(groupPosition) == 0) {
            headerListener.setGroupClickStatus(groupPosition, 1);
            expandGroup(groupPosition);
            setSelectedGroup(groupPosition);
        } else {
            headerListener.setGroupClickStatus(groupPosition, 0);
            collapseGroup(groupPosition);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // A tap inside the pinned header collapses or expands the group it belongs to.
        if (headerVisible && headerView != null) {
            switch (ev.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    downX = ev.getX();
                    downY = ev.getY();
                    if (downX <= headerWidth && downY <= headerHeight) {
                        return true;
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    float x = ev.getX();
                    float y = ev.getY();
                    float offsetX = Math.abs(x - downX);
                    float offsetY = Math.abs(y - downY);
                    if (x <= headerWidth && y <= headerHeight && offsetX <= headerWidth && offsetY <= headerHeight) {
                        onHeaderClick();
                        return true;
                    }
                    break;
                default:
                    break;
            }
        }
        return super.onTouchEvent(ev);
    }

    private void onHeaderClick() {
        long packed = getExpandableListPosition(getFirstVisiblePosition());
        int groupPosition = ExpandableListView.getPackedPositionGroup(packed);
        if (groupPosition < 0 || headerListener == null) {
            return;
        }
        if (headerListener.getGroupClickStatus(groupPosition) == 1) {
            collapseGroup(groupPosition);
            headerListener.setGroupClickStatus(groupPosition, 0);
        } else {
            expandGroup(groupPosition);
            headerListener.setGroupClickStatus(groupPosition, 1);
        }
        setSelectedGroup(groupPosition);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (headerView != null) {
            measureChild(headerView, widthMeasureSpec, heightMeasureSpec);
            headerWidth = headerView.getMeasuredWidth();
            headerHeight = headerView.getMeasuredHeight();
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (headerView == null || headerListener == null) {
            return;
        }
        long packed = getExpandableListPosition(getFirstVisiblePosition());
        int groupPosition = ExpandableListView.getPackedPositionGroup(packed);
        int childPosition = ExpandableListView.getPackedPositionChild(packed);
        if (groupPosition < 0) {
            return;
        }
        int state = headerListener.getHeaderState(groupPosition, childPosition);
        if (state != oldState) {
            oldState = state;
            headerView.layout(0, 0, headerWidth, headerHeight);
        }
        configureHeaderView(groupPosition, childPosition);
    }

    /**
     * Shows, hides or shifts the pinned header for the item now at the top.
     */
    public void configureHeaderView(int groupPosition, int childPosition) {
        if (headerView == null || headerListener == null || getExpandableListAdapter() == null
                || getExpandableListAdapter().getGroupCount() == 0 || groupPosition < 0) {
            headerVisible = false;
            return;
        }
        int state = headerListener.getHeaderState(groupPosition, childPosition);
        switch (state) {
            case HEADER_GONE:
                headerVisible = false;
                break;
            case HEADER_VISIBLE:
                headerListener.updateGroupHeader(headerView, groupPosition, childPosition, MAX_ALPHA);
                if (headerView.getTop() != 0) {
                    headerView.layout(0, 0, headerWidth, headerHeight);
                }
                headerVisible = true;
                break;
            case HEADER_PUSHED_UP:
                View firstView = getChildAt(0);
                if (firstView == null) {
                    headerVisible = false;
                    break;
                }
                int bottom = firstView.getBottom();
                int height = headerView.getHeight();
                int y;
                int alpha;
                if (bottom < height) {
                    y = bottom - height;
                    alpha = MAX_ALPHA * (height + y) / height;
                } else {
                    y = 0;
                    alpha = MAX_ALPHA;
                }
                headerListener.updateGroupHeader(headerView, groupPosition, childPosition, alpha);
                if (headerView.getTop() != y) {
                    headerView.layout(0, y, headerWidth, headerHeight + y);
                }
                headerVisible = true;
                break;
            default:
                break;
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (headerVisible && headerView != null) {
            drawChild(canvas, headerView, getDrawingTime());
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        long packed = getExpandableListPosition(firstVisibleItem);
        int groupPosition = ExpandableListView.getPackedPositionGroup(packed);
        int childPosition = ExpandableListView.getPackedPositionChild(packed);
        configureHeaderView(groupPosition, childPosition);
    }
}
