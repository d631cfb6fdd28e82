/*
 * Tracks which row of a ListView has its drop-down panel open, for rows that contain an
 * AnimationFrameLayout. Each row's frame reports expand, reset and animation start and end through
 * the DropDownListener callbacks. The adapter records the open position and its full height so
 * that only one row stays expanded. toggleItem ignores taps while an animation runs. getView
 * re-applies the recorded state without animation to recycled row views.
 */
package com.velvovik.cloud.animation;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.velvovik.cloud.R;
import com.velvovik.library.adapter.SearchHighlightAdapter;

public abstract class AnimatedListAdapter extends SearchHighlightAdapter implements
        AnimationFrameLayout.DropDownListener {

    protected final ListView listView;
    /**
     * -1 is the "no row open" sentinel that hasExpandedItem and getView test.
     */
    private int expandedPosition = -1;

    /**
     * Full height of the open row, as reported by onExpandStart;
     * AnimationFrameLayout.expand(false) reads it back when it rebuilds a recycled row.
     */
    private int expandedHeight = 0;
    private boolean animating;


    public AnimatedListAdapter(ListView listView) {
        this.listView = listView;
    }


    /**
     * Any row already open is collapsed with animation before the new height is stored, so at most
     * one row is recorded as expanded.
     */
    public void onExpandStart(AnimationFrameLayout view, int expandHeight) {
        if (expandedPosition != -1) {
            collapseExpanded(true);
        }
        expandedHeight = expandHeight;
    }


    public void resetExpanded() {
        expandedPosition = -1;
        expandedHeight = 0;
    }


    public int getExpandedHeight() {
        return expandedHeight;
    }


    public void onDropDownAnimationStart() {
        animating = true;
    }


    public void onDropDownAnimationEnd() {
        animating = false;
    }


    protected void toggleItem(AnimationFrameLayout animationView, int position) {
        // Taps are dropped while an ExpandAnimation is driving a frame's height.
        if (!animating) {
            if (animationView.isExpanded()) {
                animationView.collapseAnimated();
            } else {
                animationView.expandAnimated();
                this.expandedPosition = position;
            }
        }
    }


    public void collapseExpanded(boolean animated) {
        int visibleFirstPosition = listView.getFirstVisiblePosition();
        int visibleLastPosition = listView.getLastVisiblePosition();

        // The open row can be collapsed directly only while it is on screen. getChildAt takes an
        // index relative to the first visible row: position 12 with first visible 10 gives child
        // 2. When the row is off screen, only the recorded position is cleared.
        if (expandedPosition >= visibleFirstPosition && expandedPosition <= visibleLastPosition) {
            int index = expandedPosition - visibleFirstPosition;
            View view = listView.getChildAt(index);
            AnimationFrameLayout animationFrameLayout = (AnimationFrameLayout) view.findViewById(R.id.animation_frame_layout);
            if (animationFrameLayout != null) {
                if (animationFrameLayout.isExpanded()) {
                    animationFrameLayout.collapse(animated, true);
                }
            }
        } else {
            expandedPosition = -1;
        }
    }


    public boolean hasExpandedItem() {
        return expandedPosition != -1;
    }

    public int getCount() {
        return 0;
    }

    public Object getItem(int position) {
        return null;
    }

    public long getItemId(int position) {
        return 0;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Recycled views keep whatever expanded state they last had, so each bound view is forced
        // to match the record. The recorded row expands without animation. Any other expanded view
        // collapses with immediately=false, which leaves the record untouched.
        if (expandedPosition != -1) {
            AnimationFrameLayout animationFrameLayout = (AnimationFrameLayout) convertView.findViewById(R.id.animation_frame_layout);

            if (animationFrameLayout != null) {
                if (expandedPosition == position) {
                    animationFrameLayout.expand(false);
                } else {
                    if (animationFrameLayout.isExpanded()) {
                        animationFrameLayout.collapse(false, false);
                    }
                }
            }
        }

        return convertView;
    }
}
