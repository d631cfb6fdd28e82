/*
 * Stand-in for scanlibrary (com.scanlibrary): the view that shows the four crop corners over the
 * image, joined by lines, and lets the user drag them. Points are in the view's own coordinates.
 * Written for this project from its callers; only the members the app uses.
 */
package com.scanlibrary.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PolygonView extends FrameLayout {

    /** Radius of a drawn corner handle, and of the area where a touch picks it up, in dp. */
    private static final float HANDLE_RADIUS_DP = 12f;
    private static final float TOUCH_RADIUS_DP = 32f;

    private final Map<Integer, PointF> points = new HashMap<>();
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint handlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float handleRadius;
    private final float touchRadius;
    private int draggedCorner = -1;

    public PolygonView(Context context) {
        this(context, null);
    }

    public PolygonView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PolygonView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        float density = context.getResources().getDisplayMetrics().density;
        handleRadius = HANDLE_RADIUS_DP * density;
        touchRadius = TOUCH_RADIUS_DP * density;
        linePaint.setColor(Color.rgb(0x3f, 0x9a, 0xf2));
        linePaint.setStrokeWidth(2f * density);
        linePaint.setStyle(Paint.Style.STROKE);
        handlePaint.setColor(Color.rgb(0x3f, 0x9a, 0xf2));
        handlePaint.setStyle(Paint.Style.FILL);
        setWillNotDraw(false);
    }

    /** Sets the corners by index: 0 top-left, 1 top-right, 2 bottom-left, 3 bottom-right. */
    public void setPoints(Map<Integer, PointF> pointFMap) {
        points.clear();
        for (Map.Entry<Integer, PointF> entry : pointFMap.entrySet()) {
            PointF p = entry.getValue();
            points.put(entry.getKey(), p == null ? null : new PointF(p.x, p.y));
        }
        invalidate();
    }

    /** A copy of the corners by index, as placed by setPoints and moved by the user. */
    public Map<Integer, PointF> getPoints() {
        Map<Integer, PointF> result = new HashMap<>();
        for (Map.Entry<Integer, PointF> entry : points.entrySet()) {
            PointF p = entry.getValue();
            result.put(entry.getKey(), p == null ? null : new PointF(p.x, p.y));
        }
        return result;
    }

    /**
     * Gives each point its corner index by where it lies from the points' centre: left and above
     * is 0, right and above 1, left and below 2, right and below 3. Points that fall on the same
     * corner overwrite each other, so the result has fewer than four entries.
     */
    public Map<Integer, PointF> getOrderedPoints(List<PointF> pointFList) {
        float sumX = 0f;
        float sumY = 0f;
        for (PointF p : pointFList) {
            sumX += p.x;
            sumY += p.y;
        }
        int n = Math.max(1, pointFList.size());
        float centerX = sumX / n;
        float centerY = sumY / n;
        Map<Integer, PointF> ordered = new HashMap<>();
        for (PointF p : pointFList) {
            int index = (p.x < centerX ? 0 : 1) + (p.y < centerY ? 0 : 2);
            ordered.put(index, p);
        }
        return ordered;
    }

    /** True when the map holds the four corners 0 to 3. */
    public boolean isValidShape(Map<Integer, PointF> pointFMap) {
        if (pointFMap.size() != 4) {
            return false;
        }
        for (int i = 0; i < 4; i++) {
            if (pointFMap.get(i) == null) {
                return false;
            }
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!isValidShape(points)) {
            return;
        }
        // Outline order: top-left, top-right, bottom-right, bottom-left
        int[] outline = {0, 1, 3, 2};
        for (int i = 0; i < outline.length; i++) {
            PointF from = points.get(outline[i]);
            PointF to = points.get(outline[(i + 1) % outline.length]);
            canvas.drawLine(from.x, from.y, to.x, to.y, linePaint);
        }
        for (PointF p : points.values()) {
            canvas.drawCircle(p.x, p.y, handleRadius, handlePaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                draggedCorner = nearestCorner(event.getX(), event.getY());
                return draggedCorner >= 0 || super.onTouchEvent(event);
            case MotionEvent.ACTION_MOVE:
                if (draggedCorner >= 0) {
                    float x = Math.max(0f, Math.min(event.getX(), getWidth()));
                    float y = Math.max(0f, Math.min(event.getY(), getHeight()));
                    points.get(draggedCorner).set(x, y);
                    invalidate();
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (draggedCorner >= 0) {
                    draggedCorner = -1;
                    return true;
                }
                break;
            default:
                break;
        }
        return super.onTouchEvent(event);
    }

    private int nearestCorner(float x, float y) {
        int nearest = -1;
        float best = touchRadius;
        for (Map.Entry<Integer, PointF> entry : points.entrySet()) {
            PointF p = entry.getValue();
            if (p == null) {
                continue;
            }
            float d = (float) Math.hypot(p.x - x, p.y - y);
            if (d <= best) {
                best = d;
                nearest = entry.getKey();
            }
        }
        return nearest;
    }
}
