/*
 * Wraps a ListView so that the header of the section at the top of the list stays pinned above the
 * rows, and the next section's header pushes it out as the list scrolls. It also draws its own
 * fading scrollbar thumb. Three children are stacked in this RelativeLayout: the list, a header
 * container laid over the list's top, and the thumb on the right. Each scroll event reaches
 * SectionScrollListener, which asks the PinnedListAdapter which section and row lie under the
 * container, swaps the header view in the container, and scrolls or resizes the container to
 * follow the rows. The adapter must be set before the list shows rows, because the listener calls
 * it whenever there are any.
 */
package com.velvovik.library.pinnedlist;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.velvovik.library.R;

public class HeaderListView extends RelativeLayout {
    private InternalListView listView;
    private PinnedListAdapter adapter;
    private RelativeLayout headerContainer;
    /**
     * Last header view the adapter returned; it is handed back to getSectionHeaderView for reuse.
     */
    private View headerView;
    /**
     * Caller's listener; it gets every scroll callback before the pinning logic runs.
     */
    private OnScrollListener scrollListener;
    private FrameLayout scrollbarThumb;

    public HeaderListView(Context context) {
        super(context);
        init(context, null);
    }

    public HeaderListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        listView = new InternalListView(getContext(), attrs);
        // The layout's attributes are this view's: a visibility="gone" there hides this view only.
        listView.setVisibility(View.VISIBLE);
        LayoutParams listParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        listParams.addRule(ALIGN_PARENT_TOP);
        listView.setLayoutParams(listParams);
        // The internal listener drives pinning, so callers register through setOnScrollListener
        // below. A ListView holds a single scroll listener, so setting one on getListView() would
        // replace this one.
        listView.setOnScrollListener(new SectionScrollListener());
        // The list's own scrollbar is off, and scrollbarThumb draws one instead, placed by
        // updateScrollbar.
        listView.setVerticalScrollBarEnabled(false);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position passed on is the list's own, so it counts any list header views.
                if (adapter != null) {
                    adapter.onItemClick(parent, view, position, id);
                }
            }
        });
        addView(listView);

        headerContainer = new RelativeLayout(getContext());
        LayoutParams headerParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        headerParams.addRule(ALIGN_PARENT_TOP);
        headerContainer.setLayoutParams(headerParams);
        // Gravity BOTTOM keeps the header against the container's bottom edge while pinning
        // resizes the container.
        headerContainer.setGravity(Gravity.BOTTOM);
        addView(headerContainer);

        Drawable thumb = getResources().getDrawable(R.drawable.scrollbar_handle_holo_light);
        scrollbarThumb = new FrameLayout(getContext());
        // The thumb's width is the drawable's intrinsic width, and its height fills this view;
        // updateScrollbar places the image through top and bottom padding.
        LayoutParams scrollParams = new LayoutParams(thumb.getIntrinsicWidth(), LayoutParams.MATCH_PARENT);
        scrollParams.addRule(ALIGN_PARENT_RIGHT);
        scrollParams.rightMargin = (int) toPx(2);
        scrollbarThumb.setLayoutParams(scrollParams);
        ImageView img = new ImageView(context);
        ViewGroup.LayoutParams imgParams = new LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        img.setLayoutParams(imgParams);
        img.setImageDrawable(thumb);
        img.setScaleType(ImageView.ScaleType.FIT_XY);
        scrollbarThumb.addView(img);
        // Stays hidden until the first scroll event calls updateScrollbar.
        scrollbarThumb.setVisibility(View.INVISIBLE);
        addView(scrollbarThumb);
    }

    public void setAdapter(PinnedListAdapter adapter) {
        this.adapter = adapter;
        listView.setAdapter(adapter);
    }

    public void setOnScrollListener(OnScrollListener scrollListener) {
        this.scrollListener = scrollListener;
    }

    public ListView getListView() {
        return listView;
    }

    public void setEmptyView(View v) {
        listView.setEmptyView(v);
    }

    /**
     * Keeps the pinned-header state between scroll events and runs the header and scrollbar
     * updates for each one.
     */
    private class SectionScrollListener implements OnScrollListener {
        /**
         * Adapter position last found under the header. Starting at -1 makes the first real
         * position count as a change.
         */
        private int lastSection = -1;
        /**
         * Change in that position. It is positive when the position grew (content moving up) and
         * negative when it shrank; it can exceed 1 on fast scrolls.
         */
        private int sectionDelta = 0;
        private int prevHeaderHeight;
        private int headerHeight;
        private int currentSection = 0;
        private boolean pinning = false;
        private View currentHeader;
        private View nextHeader;
        private boolean hasHeader = false;
        /**
         * Section whose header sits settled in the container; -1 while pinning owns the header.
         */
        private int pinnedSection = -1;
        private AlphaAnimation fadeAnimation = new AlphaAnimation(1, 0);
        private boolean shouldScrollHeader = false;
        /**
         * Stays false until the first onScrollStateChanged, so onScroll calls made during the
         * first layout change nothing.
         */
        private boolean scrolled;

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            if (scrollListener != null)
                scrollListener.onScrollStateChanged(view, scrollState);
            scrolled = true;
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            if (scrollListener != null)
                scrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
            if (!scrolled)
                return;

            // From here on, positions are adapter positions. While a list header view is on top,
            // no section header is shown.
            final int positionOffset = listView.getHeaderViewsCount();
            firstVisibleItem -= positionOffset;

            if (firstVisibleItem < 0) {
                headerContainer.removeAllViews();
                return;
            }

            updateScrollbar();

            // The first time the top row is on screen and the container is empty, section 0's
            // header fills it.
            if (visibleItemCount > 0 && firstVisibleItem == 0
                    && headerContainer.getChildAt(0) == null) {
                inflateHeader(0);
                pinnedSection = 0;
            }

            final int sectionPosition = computeHeaderPosition(firstVisibleItem, visibleItemCount);

            // The section logic runs only when the position under the header changes, while the
            // pinning block below runs on every event.
            if (totalItemCount > 0 && lastSection != sectionPosition) {
                sectionDelta = sectionPosition - lastSection;
                currentSection = adapter.getSectionForPosition(sectionPosition);
                final boolean sectionHeader = adapter.isSectionHeader(sectionPosition);
                final boolean hasPreviousHeader = adapter.hasSectionHeader(currentSection - 1);
                final boolean hasNextHeader = adapter.hasSectionHeader(currentSection + 1);
                final boolean hasCurrentHeader = adapter.hasSectionHeader(currentSection);
                boolean isLastElement = adapter.getPositionInSection(sectionPosition) == adapter.getSectionItemCount(currentSection) - 1;
                final boolean isPrevEmpty = adapter.getSectionItemCount(currentSection - 1) == 0;
                final boolean isFirstElement = adapter.getPositionInSection(sectionPosition) == 0;
                // Set for the first row of a section without a header that follows a section with
                // one, when that row is not the top row.
                final boolean prepareForPinning = isFirstElement && !hasCurrentHeader && hasPreviousHeader && sectionPosition != firstVisibleItem;
                // Set for the last row of a section with a header, when the next section has none,
                // once that row is on top and at least half scrolled off.
                final boolean canDoScrolling = isLastElement && hasCurrentHeader && !hasNextHeader && sectionPosition == firstVisibleItem
                        && Math.abs(listView.getChildAt(0).getTop()) >= listView.getChildAt(0).getHeight() / 2;
                shouldScrollHeader = false;

                // When scrolling back, the header to show is the previous section's.
                final int offset = sectionDelta < 0 ? currentSection - 1 : currentSection;

                // A section header row with no header before it has nothing to push out, so its
                // header is simply shown.
                if (sectionHeader && !hasPreviousHeader && firstVisibleItem >= 0) {
                    prepareHeader(offset);
                } else if ((sectionHeader && firstVisibleItem > 0) || prepareForPinning) {
                    // An empty previous section gets its header shown before pinning starts
                    if (isPrevEmpty)
                        prepareHeader(currentSection - 1);
                    // Other section header rows push out the old header; enablePinning clears
                    // hasHeader, so the heights are measured again below.
                    enablePinning();
                } else if (canDoScrolling) {
                    // The header slides out with the last row instead of being pushed, because no
                    // header follows.
                    shouldScrollHeader = true;
                } else if (pinnedSection != currentSection) {
                    prepareHeader(currentSection);
                }

                lastSection = sectionPosition;
            }

            if (pinning) {
                // We are pushing the headerView up/down (depending on the scroll direction)

                final int relativeOffset = sectionPosition >= firstVisibleItem
                        ? listView.getChildAt(sectionPosition - firstVisibleItem).getTop() : 0;
                // relativeOffset is the top of the row under the header, or 0 once that row has
                // left the screen. Heights are measured once per pinning run.
                if (!hasHeader)
                    updateHeader(sectionPosition, firstVisibleItem);

                int extraHeight = hasHeader ? headerHeight - prevHeaderHeight : 0;
                extraHeight = sectionDelta * extraHeight;
                int rawOffset = sectionDelta > 0 ? prevHeaderHeight : headerHeight;
                // offsetY moves the container height between the two headers' heights as the row
                // moves. With sectionDelta 1, prevHeaderHeight 40, headerHeight 60 and
                // relativeOffset 20, it is 20*20/60 + 40 = 46.
                final int offsetY = hasHeader ? extraHeight * Math.abs(relativeOffset) / (sectionDelta < 0 ? prevHeaderHeight : headerHeight)
                        + rawOffset : 0;
                // Scrolls the header up by max(0, offsetY - relativeOffset) so its bottom meets
                // the incoming row; offsetY 46 with the row top at 10 scrolls it by 36.
                headerContainer.scrollTo(0, -Math.min(0, relativeOffset - offsetY));

                // The container height follows offsetY, the shown header's top margin is reset
                // against it, and layout is requested for the new size.
                if (hasHeader && offsetY != headerContainer.getLayoutParams().height) {
                    final View header = sectionDelta < 0 ? nextHeader : currentHeader;
                    final LayoutParams params = (LayoutParams) header.getLayoutParams();
                    params.topMargin = offsetY - params.height;
                    headerContainer.getLayoutParams().height = offsetY;
                    headerContainer.requestLayout();
                }
            }
            // The header rises with the bottom of the top row. With a container height of 40 and a
            // row of height 30 at top -20, the bottom is 10 and the scroll is 30.
            if (shouldScrollHeader) {
                if (pinnedSection != currentSection) {
                    inflateHeader(currentSection);
                    pinnedSection = currentSection + 1;
                }
                final int rel = headerContainer.getLayoutParams().height - (listView.getChildAt(0).getHeight() + listView.getChildAt(0).getTop());
                headerContainer.scrollTo(0, rel);
            }
        }

        /**
         * Hands the header to the pinning block and marks no section as settled.
         */
        private void enablePinning() {
            pinning = true;
            hasHeader = false;
            pinnedSection = -1;
        }

        /**
         * Shows one section's header still and ends any pinning run.
         */
        private void prepareHeader(int offset) {
            pinning = false;
            inflateHeader(offset);
            headerContainer.requestLayout();
            pinnedSection = offset;
        }

        /**
         * Measures the heights the pinning block interpolates between. When scrolling down,
         * prevHeaderHeight is the incoming row's height and headerHeight is the shown header's
         * height, or the container's height if it is empty.
         */
        private void updateHeader(int sectionViewPosition, int firstVisibleItem) {
            if (sectionDelta > 0) {
                prevHeaderHeight = sectionViewPosition >= firstVisibleItem ? listView.getChildAt(sectionViewPosition - firstVisibleItem)
                        .getMeasuredHeight() : 0;
            }
            currentHeader = headerContainer.getChildAt(0);
            headerHeight = currentHeader != null ? currentHeader.getMeasuredHeight() : headerContainer.getHeight();
            // When scrolling back, the previous section's header replaces the current one. It
            // starts scrolled up by the current header's height and comes down as the row moves.
            if (sectionDelta < 0) {
                if (pinnedSection != currentSection - 1) {
                    inflateHeader(Math.max(0, currentSection - 1));
                    nextHeader = headerContainer.getChildAt(0);
                }
                prevHeaderHeight = headerContainer.getChildCount() > 0 ? headerContainer.getChildAt(0).getMeasuredHeight() : 0;
                headerContainer.scrollTo(0, headerHeight);
            }
            // Without a header view or with a zero height, offsetY stays 0 and the header only
            // follows the row top.
            hasHeader = currentHeader == null || headerHeight <= 0 || prevHeaderHeight <= 0 ? false : true;
        }

        /**
         * Places the thumb in proportion to the list scroll. With a list height of 1000, range
         * 4000, offset 1000 and extent 1000, padTop is 250 and padBot is 1000 - 1000*2000/4000 =
         * 500.
         */
        private void updateScrollbar() {
            if (headerContainer == null || listView == null || scrollbarThumb == null)
                return;

            final int scrollTop = listView.computeVerticalScrollOffset();
            final int scrollViewHeight = listView.computeVerticalScrollRange();
            final int scrollHeight = listView.computeVerticalScrollExtent();

            // When all content fits (extent at least range), the thumb is hidden and left in
            // place.
            scrollbarThumb.setVisibility(scrollHeight >= scrollViewHeight ? View.INVISIBLE : View.VISIBLE);
            if (scrollHeight >= scrollViewHeight)
                return;
            int padTop = scrollViewHeight == 0 ? listView.getHeight() : listView.getHeight() * scrollTop / scrollViewHeight;
            int padBot = scrollViewHeight == 0 ? 0 : listView.getHeight() - listView.getHeight() * (scrollTop + scrollHeight) / scrollViewHeight;

            scrollbarThumb.setPadding(0, padTop, 0, padBot);
            // Each call restarts the fade: the thumb stays opaque for 1 s, fades over 2 s, and
            // then stays transparent until the next scroll.
            fadeAnimation.reset();
            fadeAnimation.setFillBefore(true);
            fadeAnimation.setFillAfter(true);
            fadeAnimation.setStartOffset(1000);
            fadeAnimation.setDuration(2000);
            scrollbarThumb.clearAnimation();
            scrollbarThumb.startAnimation(fadeAnimation);
        }

        /**
         * Replaces the container's header with the given section's. The container's height becomes
         * that header's measured height, or 0 when the section has none, and both scroll offsets
         * are reset.
         */
        private void inflateHeader(int position) {
            if (headerContainer.getChildAt(0) != null) {
                headerContainer.removeViewAt(0);
            }
            // The adapter supplies the header view for this section
            if (adapter.hasSectionHeader(position)) {
                headerView = adapter.getSectionHeaderView(position, headerView, headerContainer);
                headerView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

                // The header is measured at the container's current width with unbounded height,
                // so its natural height can size the container before the next layout.
                int widthSpec = View.MeasureSpec.makeMeasureSpec(headerContainer.getWidth(), MeasureSpec.EXACTLY);
                int heightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);

                headerView.measure(widthSpec, heightSpec);
                headerContainer.getLayoutParams().height = headerView.getMeasuredHeight();
                headerView.scrollTo(0, 0);
                headerContainer.scrollTo(0, 0);
                headerContainer.addView(headerView, 0);
            } else {
                headerContainer.getLayoutParams().height = 0;
                headerContainer.scrollTo(0, 0);
            }
            // Moves the thumb to the end of this view's children so it draws over the header
            // container.
            scrollbarThumb.bringToFront();
        }

        /**
         * Returns the adapter position of the row under the container's bottom edge, or -1 with no
         * rows. With a container height of 40, a top row at -10 and rows 30 high, the loop stops
         * at offset 2 and returns first + 1.
         */
        private int computeHeaderPosition(int first, int visible) {
            if (visible == 0)
                return -1;

            int offset = 0;
            int top = listView.getChildAt(0).getTop();
            while (offset < visible && top < headerContainer.getHeight()) {
                top += listView.getChildAt(offset++).getHeight();
            }

            return Math.max(first, first + offset - 1);
        }
    }

    /**
     * Converts density-independent pixels to pixels for this device's screen.
     */
    private float toPx(float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getContext().getResources().getDisplayMetrics());
    }

    /**
     * The overrides only call super, but declaring them here lets updateScrollbar reach these
     * protected ListView methods.
     */
    protected class InternalListView extends ListView {

        public InternalListView(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        @Override
        protected int computeVerticalScrollExtent() {
            return super.computeVerticalScrollExtent();
        }

        @Override
        protected int computeVerticalScrollOffset() {
            return super.computeVerticalScrollOffset();
        }

        @Override
        protected int computeVerticalScrollRange() {
            return super.computeVerticalScrollRange();
        }

    }
}
