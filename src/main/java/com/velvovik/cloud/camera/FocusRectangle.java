package com.velvovik.cloud.camera;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * The focus frame over the preview: white while focusing, green once focused, red when focusing
 * failed, and nothing when idle. Its size is the focus_rect_width by focus_rect_height dimensions;
 * setFocusPosition places its top left corner.
 */
public class FocusRectangle extends View {
    private static final int STATE_NONE = 0;
    private static final int STATE_FOCUSING = 1;
    private static final int STATE_FOCUSED = 2;
    private static final int STATE_FAILED = 3;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int state = STATE_NONE;
    private int left;
    private int top;

    public FocusRectangle(Context context) {
        this(context, null);
    }

    public FocusRectangle(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2 * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Moves the frame; a camera without focus areas always focuses the centre, so the frame is
     * not moved then.
     */
    public void setFocusPosition(int x, int y, boolean movable) {
        if (movable) {
            left = x;
            top = y;
        }
        invalidate();
    }

    public void showFocusing() {
        setState(STATE_FOCUSING);
    }

    public void showFocused() {
        setState(STATE_FOCUSED);
    }

    public void showFailed() {
        setState(STATE_FAILED);
    }

    public void clearDrawable() {
        setState(STATE_NONE);
    }

    private void setState(int state) {
        this.state = state;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (state == STATE_NONE) {
            return;
        }
        paint.setColor(state == STATE_FOCUSED ? Color.GREEN : state == STATE_FAILED ? Color.RED : Color.WHITE);
        int width = getResources().getDimensionPixelSize(com.velvovik.cloud.R.dimen.focus_rect_width);
        int height = getResources().getDimensionPixelSize(com.velvovik.cloud.R.dimen.focus_rect_height);
        canvas.drawRect(left, top, left + width, top + height, paint);
    }
}
