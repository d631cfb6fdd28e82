/*
 * Extends ScrollView with one optional callback that fires whenever a scroll change leaves the
 * view showing exactly the end of its last child.
 */
package com.velvovik.library.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class InteractiveScrollView extends ScrollView{
    public InteractiveScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public InteractiveScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public InteractiveScrollView(Context context) {
        super(context);
    }

    public interface OnBottomReachedListener {
        void onBottomReached();
    }

    OnBottomReachedListener onBottomReachedListener;

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {

        // This holds only when the viewport's lower edge sits exactly on the last child's bottom.
        // For example, a 2000px child in an 800px view fires at scrollY 1200. The check runs
        // before the superclass handler, on every scroll change that lands there.
        if (getChildAt(getChildCount() - 1).getBottom() - (getHeight() + getScrollY()) == 0) {//滚动到底部
            if (onBottomReachedListener != null) {
                onBottomReachedListener.onBottomReached();
            }
        }
        super.onScrollChanged(l, t, oldl, oldt);
    }

    public OnBottomReachedListener getOnBottomReachedListener() {
        return onBottomReachedListener;
    }

    public void setOnBottomReachedListener(
            OnBottomReachedListener onBottomReachedListener) {
        this.onBottomReachedListener = onBottomReachedListener;
    }

}
