/*
 * Stand-in for PinnedHeaderListView (za.co.immedia.pinnedheaderlistview): a ListView over a
 * SectionedBaseAdapter that keeps the header of the topmost section drawn at the top while its
 * rows scroll under it (pushed up by the next header), and reports clicks as section/position.
 * Written for this project from its callers; only the members the app uses.
 */
package za.co.immedia.pinnedheaderlistview;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

public class PinnedHeaderListView extends ListView {

    /**
     * Click callbacks with the row resolved to its section: item rows go to onItemClick with the
     * section and the position inside it, header rows (and the pinned header) to onSectionClick.
     */
    public static abstract class OnItemClickListener {
        public abstract void onItemClick(AdapterView<?> parent, View view, int section, int position, long id);

        public abstract void onSectionClick(AdapterView<?> parent, View view, int section, long id);
    }

    private OnItemClickListener sectionListener;
    private SectionedBaseAdapter observedAdapter;
    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            pinnedSection = -1;
        }

        @Override
        public void onInvalidated() {
            pinnedSection = -1;
        }
    };

    private View pinnedView;
    private int pinnedSection = -1;
    private int pinnedOffset;
    private boolean pinnedVisible;
    private boolean touchOnPinned;

    public PinnedHeaderListView(Context context) {
        super(context);
    }

    public PinnedHeaderListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PinnedHeaderListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        if (observedAdapter != null) {
            observedAdapter.unregisterDataSetObserver(observer);
            observedAdapter = null;
        }
        pinnedView = null;
        pinnedSection = -1;
        super.setAdapter(adapter);
        SectionedBaseAdapter sectioned = sectionedAdapter();
        if (sectioned != null) {
            sectioned.registerDataSetObserver(observer);
            observedAdapter = sectioned;
        }
    }

    public void setOnItemClickListener(final OnItemClickListener listener) {
        sectionListener = listener;
        if (listener == null) {
            super.setOnItemClickListener(null);
            return;
        }
        super.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int rawPosition, long id) {
                SectionedBaseAdapter adapter = sectionedAdapter();
                if (adapter == null) {
                    return;
                }
                int position = rawPosition - getHeaderViewsCount();
                // List header and footer views are not part of any section.
                if (position < 0 || position >= adapter.getCount()) {
                    return;
                }
                int section = adapter.getSectionForPosition(position);
                if (adapter.isSectionHeader(position)) {
                    listener.onSectionClick(parent, view, section, id);
                } else {
                    listener.onItemClick(parent, view, section,
                            adapter.getPositionInSectionForPosition(position), id);
                }
            }
        });
    }

    private SectionedBaseAdapter sectionedAdapter() {
        ListAdapter adapter = getAdapter();
        if (adapter instanceof HeaderViewListAdapter) {
            adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
        }
        return adapter instanceof SectionedBaseAdapter ? (SectionedBaseAdapter) adapter : null;
    }

    /** Binds, measures and places the pinned header for the current scroll position. */
    private void updatePinned() {
        pinnedVisible = false;
        SectionedBaseAdapter adapter = sectionedAdapter();
        if (adapter == null || getChildCount() == 0 || adapter.getSectionCount() == 0) {
            return;
        }
        int first = getFirstVisiblePosition() - getHeaderViewsCount();
        if (first < 0 || first >= adapter.getCount()) {
            return;
        }
        int section = adapter.getSectionForPosition(first);
        if (pinnedView == null || section != pinnedSection) {
            pinnedView = adapter.getSectionHeaderView(section, pinnedView, this);
            pinnedSection = section;
            if (pinnedView == null) {
                return;
            }
        }
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        if (width <= 0) {
            return;
        }
        ViewGroup.LayoutParams lp = pinnedView.getLayoutParams();
        int heightSpec = lp != null && lp.height > 0
                ? MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY)
                : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        pinnedView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightSpec);
        int height = pinnedView.getMeasuredHeight();
        pinnedView.layout(0, 0, width, height);

        // The next section's header pushes the pinned one up as it reaches the top.
        pinnedOffset = 0;
        if (section + 1 < adapter.getSectionCount()) {
            int next = adapter.getPositionForSection(section + 1) + getHeaderViewsCount();
            int index = next - getFirstVisiblePosition();
            if (index >= 0 && index < getChildCount()) {
                int top = getChildAt(index).getTop() - getPaddingTop();
                if (top < height) {
                    pinnedOffset = top - height;
                }
            }
        }
        pinnedVisible = true;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        updatePinned();
        if (pinnedVisible) {
            int save = canvas.save();
            canvas.translate(getPaddingLeft(), getPaddingTop() + pinnedOffset);
            canvas.clipRect(0, 0, pinnedView.getWidth(), pinnedView.getHeight());
            pinnedView.draw(canvas);
            canvas.restoreToCount(save);
        }
    }

    private boolean onPinned(MotionEvent ev) {
        if (!pinnedVisible || pinnedView == null) {
            return false;
        }
        float top = getPaddingTop() + pinnedOffset;
        return ev.getY() >= top && ev.getY() < top + pinnedView.getHeight()
                && ev.getX() >= getPaddingLeft() && ev.getX() < getPaddingLeft() + pinnedView.getWidth();
    }

    /** A tap on the pinned header is a click on that section's header. */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                touchOnPinned = onPinned(ev);
                if (touchOnPinned) {
                    return true;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (touchOnPinned) {
                    if (!onPinned(ev)) {
                        // Left the header: hand the gesture to the list as a fresh touch.
                        touchOnPinned = false;
                        MotionEvent down = MotionEvent.obtain(ev);
                        down.setAction(MotionEvent.ACTION_DOWN);
                        super.dispatchTouchEvent(down);
                        down.recycle();
                        return super.dispatchTouchEvent(ev);
                    }
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
                if (touchOnPinned) {
                    touchOnPinned = false;
                    if (onPinned(ev) && sectionListener != null) {
                        playSoundEffect(android.view.SoundEffectConstants.CLICK);
                        sectionListener.onSectionClick(this, pinnedView, pinnedSection, -1);
                    }
                    return true;
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                if (touchOnPinned) {
                    touchOnPinned = false;
                    return true;
                }
                break;
            default:
                break;
        }
        return super.dispatchTouchEvent(ev);
    }
}
