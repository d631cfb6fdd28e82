/*
 * Stand-in for MuPDFReaderView of the MuPDF viewer (com.artifex.mupdfdemo): shows the pages of a
 * MuPDFPageAdapter one at a time, swiped sideways, and tells subclasses when another page comes to
 * the front, when the page is tapped and when it is dragged.
 * Written for this project from its callers; only the members the app uses.
 */
package com.artifex.mupdfdemo;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.FrameLayout;

public class MuPDFReaderView extends FrameLayout {

    private final int readerOption;
    private final ViewPager pager;
    private final GestureDetector gestures;
    private Adapter adapter;

    private final PagerAdapter pages = new PagerAdapter() {
        @Override
        public int getCount() {
            return adapter == null ? 0 : adapter.getCount();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View page = adapter.getView(position, null, container);
            container.addView(page);
            return page;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getItemPosition(Object object) {
            // Every page is drawn again on refresh.
            return POSITION_NONE;
        }
    };

    /** readerOption: the app's reading preference, kept for it; pages always turn sideways here. */
    public MuPDFReaderView(Context context, int readerOption) {
        super(context);
        this.readerOption = readerOption;
        pager = new ViewPager(context);
        pager.setId(View.generateViewId());
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                onMoveToChild(position);
            }
        });
        addView(pager, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                onTapMainDocArea();
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                onDocMotion();
                return false;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                onDocMotion();
                return false;
            }
        });
    }

    public int getReaderOption() {
        return readerOption;
    }

    public void setAdapter(Adapter adapter) {
        this.adapter = adapter;
        pager.setAdapter(pages);
    }

    public Adapter getAdapter() {
        return adapter;
    }

    public int getDisplayedViewIndex() {
        return pager.getCurrentItem();
    }

    /** Brings the page to the front (onMoveToChild follows, also when it already was). */
    public void setDisplayedViewIndex(int index) {
        if (index == pager.getCurrentItem()) {
            onMoveToChild(index);
        } else {
            pager.setCurrentItem(index, false);
        }
    }

    /** Draws the pages again. */
    public void refresh(boolean reflow) {
        pages.notifyDataSetChanged();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        gestures.onTouchEvent(ev);
        return super.dispatchTouchEvent(ev);
    }

    /** Page i came to the front. */
    protected void onMoveToChild(int i) {
    }

    /** The page was tapped. */
    protected void onTapMainDocArea() {
    }

    /** The page is being dragged or flung. */
    protected void onDocMotion() {
    }
}
