/*
 * A FrameLayout that grows a list row by one drop-down item height to reveal a control strip, and
 * shrinks it back. expand and collapse change the height either through an ExpandAnimation or
 * directly through layout params. They also move the drop control by its top margin and toggle the
 * selected state of the drop-down button. The inner animation listener keeps an animating flag
 * that blocks new height changes mid-animation, and forwards events to a DropDownListener such as
 * AnimatedListAdapter. That listener must be set before any animation starts or any non-animated
 * expand runs.
 */
package com.velvovik.cloud.animation;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.FrameLayout;

import com.velvovik.cloud.R;

public class AnimationFrameLayout extends FrameLayout {
    private boolean animating = false;
    private boolean expanded = false;
    private DropDownListener listener;
    private int itemHeight;


    public AnimationFrameLayout(Context context) {
        super(context);
        init();
    }

    public AnimationFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AnimationFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }


    /**
     * Every instance gets the same id so the adapter can find it with findViewById. The item
     * height is cached in pixels and used as the expand step.
     */
    public void init() {
        setId(R.id.animation_frame_layout);
        itemHeight = getResources().getDimensionPixelSize(R.dimen.drop_down_list_item_size);
    }


    public boolean isExpanded() {
        return expanded;
    }


    /**
     * expanded is cleared even while an animation runs; in that case no height change happens
     * here, and onAnimationEnd resets the frame to wrap content because expanded is now false. An
     * animated collapse targets the current height minus one item: 240 px with an 80 px item
     * animates to 160 px before the reset. immediately=true also tells the listener to forget the
     * open position.
     */
    public void collapse(boolean animated, boolean immediately) {
        expanded = false;
        if (!animating) {
            int startHeight = getHeight();
            int endHeight = startHeight - itemHeight;

            if (animated) {
                animateHeight(startHeight, endHeight);
            } else {
                resetHeightToWrap();
            }

            if (listener != null && immediately) {
                listener.resetExpanded();
            }
            setControlMarginTop(0);
            findViewById(R.id.file_item_dropdown_btn).setSelected(false);
        }
    }


    public void collapseAnimated() {
        collapse(true, true);
    }


    public void expandAnimated() {
        expand(true);
    }


    public void expand(boolean animated) {
        // Prevents a second expand from adding the item height twice.
        if (expanded) {
            return;
        }

        expanded = true;

        if (!animating) {
            int startHeight = getHeight();

            int endHeight = startHeight + itemHeight;
            int controlTop = startHeight;
            // The target height goes to the listener first, so the adapter can collapse any other
            // open row and store this height.
            if (animated) {
                if (listener != null) {
                    listener.onExpandStart(this, endHeight);
                }
                animateHeight(startHeight, endHeight);
            } else {
                // The path getView uses for recycled rows. It takes the height stored by the
                // listener instead of adding to the view's current height, and places the control
                // one item height above the bottom. The listener must be non-null here.
                endHeight = listener.getExpandedHeight();
                controlTop = endHeight - itemHeight;
                ViewGroup.LayoutParams params = getLayoutParams();
                params.height = endHeight;
                requestLayout();
            }
            // On the animated path the control starts at the old bottom edge, which becomes the
            // top of the revealed strip. The upper row content is pinned to that same height.
            setControlMarginTop(controlTop);
            View fileItemRl = findViewById(R.id.file_item_rl);
            if (fileItemRl != null) {
                fileItemRl.getLayoutParams().height = controlTop;
            }
            findViewById(R.id.file_item_dropdown_btn).setSelected(true);
        }
    }


    /**
     * Returns both the frame and its upper content to WRAP_CONTENT, undoing the fixed heights set
     * by expand and the animation.
     */
    private void resetHeightToWrap() {
        ViewGroup.LayoutParams params = getLayoutParams();
        params.height = LayoutParams.WRAP_CONTENT;
        setLayoutParams(params);
        View fileItemRl = findViewById(R.id.file_item_rl);
        if (fileItemRl != null) {
            LayoutParams wrapFitParams = (LayoutParams) fileItemRl.getLayoutParams();
            wrapFitParams.height = LayoutParams.WRAP_CONTENT;
            fileItemRl.setLayoutParams(wrapFitParams);
        }

        requestLayout();
    }

    public void setControlMarginTop(int marginTop) {
        View view = findViewById(R.id.file_item_drop_control);
        // Margins are changed in place without requestLayout, so the change appears on the next
        // layout pass, such as the one the height change triggers.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) view.getLayoutParams();
        params.setMargins(0, marginTop, 0, 0);
    }


    public void animateHeight(int start, int end) {
        // Width stays at its current value, so only height is interpolated.
        ExpandAnimation expandAnimation = new ExpandAnimation(this, getWidth(), start, getWidth(), end);
        expandAnimation.setAnimationListener(animationListener);
        this.startAnimation(expandAnimation);
    }


    /**
     * One listener instance is shared by every animation this view starts; it dereferences
     * listener without a null check.
     */
    private Animation.AnimationListener animationListener = new Animation.AnimationListener() {
        public void onAnimationStart(Animation arg0) {
            animating = true;
            listener.onDropDownAnimationStart();
        }


        public void onAnimationRepeat(Animation arg0) {
        }


        public void onAnimationEnd(Animation arg0) {
            animating = false;
            // After a collapse animation the fixed end height is replaced by wrap content; after
            // an expand the fixed height stays.
            if (!expanded) {
                resetHeightToWrap();
            }

            listener.onDropDownAnimationEnd();
        }
    };


    public void setListener(DropDownListener listener) {
        this.listener = listener;
    }


    /**
     * Callbacks through which the frame reports to the adapter that owns the expanded state.
     */
    public interface DropDownListener {
        public void onExpandStart(AnimationFrameLayout view, int expandHeight);


        public void resetExpanded();


        public void onDropDownAnimationStart();

        public void onDropDownAnimationEnd();

        public int getExpandedHeight();
    }
}
