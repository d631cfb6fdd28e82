/*
 * Stand-in for TabPageTextIndicator of the app's customised ViewPagerIndicator
 * (com.viewpagerindicator): tabs with the page titles only, the selected one underlined.
 * Written for this project from its callers; only the members the app uses.
 */
package com.viewpagerindicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class TabPageTextIndicator extends TabPageIndicator {

    private final Paint underline = new Paint(Paint.ANTI_ALIAS_FLAG);

    public TabPageTextIndicator(Context context) {
        this(context, null);
    }

    public TabPageTextIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        underline.setColor(0xFF1E88E5);
        setWillNotDraw(false);
    }

    @Override
    protected boolean showsIcons() {
        return false;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        View tab = getTabAt(getSelectedIndex());
        if (tab != null) {
            float height = 3 * getResources().getDisplayMetrics().density;
            int left = tab.getLeft() + ((View) tab.getParent()).getLeft();
            canvas.drawRect(left, getHeight() - getPaddingBottom() - height,
                    left + tab.getWidth(), getHeight() - getPaddingBottom(), underline);
        }
    }
}
