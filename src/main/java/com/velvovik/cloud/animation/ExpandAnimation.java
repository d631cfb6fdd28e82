/*
 * An Animation that changes a view's real layout width and height, rather than applying a
 * transformation matrix. Each frame it interpolates linearly between the start and end values over
 * 300 ms, writes the result into the layout params and requests layout. Any listener it is given
 * is wrapped to maintain an ended flag. Once the end callback has fired, applyTransformation stops
 * touching the layout.
 */
package com.velvovik.cloud.animation;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class ExpandAnimation extends Animation {
    private View targetView;//需要进行动画的控件
    private float startW;//宽度起始值
    private float startH;//高度起始值
    private float endW;//宽度结束值
    private float endH;//高度结束值
    private boolean ended;


    public ExpandAnimation(View target, float startWidth, float startHeight, float toWidth, float toHeight) {
        super();
        endH = toHeight;
        endW = toWidth;
        startH = startHeight;
        startW = startWidth;
        targetView = target;
        setDuration(300);//动画时间
    }


    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        if (ended) {
            return;
        }

        // For example, start 160 and end 240 at interpolatedTime 0.5 gives 200. The int cast
        // truncates fractions.
        float updatedHeight = startH + (endH - startH) * interpolatedTime;
        float updatedWidth = startW + (endW - startW) * interpolatedTime;
        ViewGroup.LayoutParams lp = targetView.getLayoutParams();
        lp.height = (int) updatedHeight;
        lp.width = (int) updatedWidth;
        targetView.requestLayout();
    }


    @Override
    public void setAnimationListener(final AnimationListener listener) {
        // The wrapper calls the given listener without a null check, so it must be non-null.
        super.setAnimationListener(new AnimationListener() {
            public void onAnimationStart(Animation animation) {
                ended = false;
                listener.onAnimationStart(animation);
            }


            public void onAnimationRepeat(Animation animation) {
                listener.onAnimationRepeat(animation);
            }


            public void onAnimationEnd(Animation animation) {
                ended = true;
                listener.onAnimationEnd(animation);
            }
        });
    }
}
