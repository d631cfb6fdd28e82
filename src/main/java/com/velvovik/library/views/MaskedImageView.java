/*
 * Draws its image clipped to the shape of a mask drawable named by a required mask XML attribute,
 * and darkens the image while it is pressed. The constructor reads the attribute and builds the
 * paints. onSizeChanged records the view rectangle, and onDraw composites the mask and the image
 * in offscreen layers within that rectangle, so a size must be assigned before the first draw.
 * Touches go through a gesture detector that sets or clears a color filter on the image drawable,
 * or on the background when there is no image.
 */
package com.velvovik.library.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.support.v4.view.GestureDetectorCompat;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.InflateException;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.velvovik.library.R;

public class MaskedImageView extends ImageView {
    private Paint maskPaint;
    private Paint layerPaint;
    private Drawable maskDrawable;
    private int maskResId;
    private Context context;

    private Rect bounds;
    private RectF boundsF;
    GestureDetectorCompat gestureDetector;

    public MaskedImageView(final Context context) {
        this(context, null);
    }

    public MaskedImageView(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        // Press feedback. A down event tints the image gray, and any tap, scroll, fling or long
        // press clears it, as does a cancel or an unhandled touch (onTouchEvent). Every callback
        // returns false, so the ImageView still does its own touch handling.
        gestureDetector = new GestureDetectorCompat(context, new GestureDetector.OnGestureListener() {
            @Override
            public boolean onDown(MotionEvent motionEvent) {
                applyGrayFilter();
                return false;
            }

            @Override
            public void onShowPress(MotionEvent motionEvent) {

            }

            @Override
            public boolean onSingleTapUp(MotionEvent motionEvent) {
                clearGrayFilter();
                return false;
            }

            @Override
            public boolean onScroll(MotionEvent motionEvent, MotionEvent motionEvent1, float v, float v1) {
                clearGrayFilter();
                return false;
            }

            @Override
            public void onLongPress(MotionEvent motionEvent) {
            clearGrayFilter();
            }

            @Override
            public boolean onFling(MotionEvent motionEvent, MotionEvent motionEvent1, float v, float v1) {
                clearGrayFilter();
                return false;
            }
        });
        this.context = context;
        loadAttributes(attrs);
    }

    /**
     * The mask resource id uses -1 as its not-found value, so inflating without the attribute
     * fails with an InflateException, and so does construction with null attributes. The
     * TypedArray is recycled in finally, so it is released even if reading throws.
     */
    private void loadAttributes(AttributeSet attrs) {

        maskResId = -1;
        TypedArray a = getContext().getTheme()
                .obtainStyledAttributes(attrs, R.styleable.MaskedImageView, 0, 0);
        try {
            maskResId = a.getResourceId(R.styleable.MaskedImageView_mask, -1);
        } finally {
            a.recycle();
        }

        if (maskResId < 0) {
            throw new InflateException("Mandatory 'mask' attribute not set!");
        }

        maskPaint = new Paint();
        // SRC_ATOP keeps the destination's alpha, so whatever is merged with this paint shows only
        // where the mask already left opaque pixels.
        maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
        layerPaint = new Paint();

        maskDrawable = getResources().getDrawable(maskResId);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldW, int oldH) {
        bounds = new Rect(0, 0, w, h);
        boundsF = new RectF(bounds);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The outer layer receives the mask. sc is the save count from before it, so one restore
        // later pops both layers.
        int sc = canvas.saveLayer(boundsF, layerPaint, Canvas.HAS_ALPHA_LAYER_SAVE_FLAG | Canvas.FULL_COLOR_LAYER_SAVE_FLAG);
        maskDrawable.setBounds(bounds);
        maskDrawable.draw(canvas);
        // The inner layer holds the image. When it is popped, it merges onto the mask through
        // maskPaint's SRC_ATOP, so the transparent parts of the mask cut the image away.
        canvas.saveLayer(boundsF, maskPaint, 0);
        super.onDraw(canvas);
        // Restoring to sc pops the inner layer first, then the outer one, which is composited onto
        // the view's canvas with layerPaint.
        canvas.restoreToCount(sc);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        gestureDetector.onTouchEvent(event);
        // The detector sees the event first, so onDown can tint the image. If the ImageView
        // reports the event unhandled, for instance when it is not clickable, or the gesture is
        // cancelled, the tint is removed at once.
        boolean handled = super.onTouchEvent(event);
        if (!handled || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
            clearGrayFilter();
        }
        return handled;
    }

    public void applyGrayFilter() {
        Drawable drawable = getDrawable();
        if (drawable == null) {
            drawable = getBackground();
        }
        if (drawable != null) {
            // MULTIPLY scales each color channel of the drawable by the gray's, darkening it while
            // its alpha stays as it was.
            drawable.setColorFilter( 0xff888888, PorterDuff.Mode.MULTIPLY);
        }
    }

    public void clearGrayFilter() {
        Drawable drawable = getDrawable();
        if (drawable == null) {
            drawable = getBackground();
        }
        if (drawable != null) {
            drawable.clearColorFilter();
        }
    }
}
