package com.velvovik.library.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/** Transparent overlay over the camera preview that draws the outline of the detected document. */
public class HUDCanvasView extends View {

    private static final int OUTLINE_COLOR = 0xFF2196F3;
    private static final int FILL_COLOR = 0x402196F3;

    /**
     * Corners top-left, top-right, bottom-right, bottom-left as x, y pairs in frame pixels,
     * followed by the frame width and height; null when nothing is shown. Replaced as a whole so
     * the worker thread can set it while onDraw reads it.
     */
    private volatile float[] quad;

    private final Paint outlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();

    public HUDCanvasView(Context context) {
        this(context, null);
    }

    public HUDCanvasView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.TRANSPARENT);
        outlinePaint.setStyle(Paint.Style.STROKE);
        outlinePaint.setColor(OUTLINE_COLOR);
        outlinePaint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(FILL_COLOR);
    }

    /**
     * Shows the document outline. corners holds four x, y pairs (top-left, top-right,
     * bottom-right, bottom-left) in the pixels of a frame of frameWidth x frameHeight as the
     * camera delivers it. May be called from any thread; invalidate afterwards.
     */
    public void setQuad(float[] corners, int frameWidth, int frameHeight) {
        float[] q = new float[10];
        System.arraycopy(corners, 0, q, 0, 8);
        q[8] = frameWidth;
        q[9] = frameHeight;
        quad = q;
    }

    /** Hides the outline. May be called from any thread; invalidate afterwards. */
    public void clear() {
        quad = null;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float[] q = quad;
        int viewWidth = getWidth();
        int viewHeight = getHeight();
        if (q == null || viewWidth == 0 || viewHeight == 0 || q[8] <= 0 || q[9] <= 0) {
            return;
        }
        float frameWidth = q[8];
        float frameHeight = q[9];
        // The camera delivers landscape frames; on a portrait screen the preview is shown turned
        // 90 degrees clockwise, so frame point (x, y) appears at (frameHeight - y, x).
        boolean rotate = frameWidth > frameHeight && viewHeight > viewWidth;
        path.reset();
        for (int i = 0; i < 4; i++) {
            float x = q[2 * i];
            float y = q[2 * i + 1];
            float vx;
            float vy;
            if (rotate) {
                vx = (frameHeight - y) * viewWidth / frameHeight;
                vy = x * viewHeight / frameWidth;
            } else {
                vx = x * viewWidth / frameWidth;
                vy = y * viewHeight / frameHeight;
            }
            if (i == 0) {
                path.moveTo(vx, vy);
            } else {
                path.lineTo(vx, vy);
            }
        }
        path.close();
        canvas.drawPath(path, fillPaint);
        canvas.drawPath(path, outlinePaint);
    }
}
