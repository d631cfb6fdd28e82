/*
 * Lets the user drag and pinch-zoom a bitmap under a fixed frame and saves the part inside the
 * frame as an image file. The view's Matrix maps bitmap pixels to view pixels and is the shared
 * state: resetLayout rebuilds it whenever the bitmap, size or frame changes, touch and zoom change
 * it, and keepFrameCovered nudges it back after each change. saveBitmapToFile inverts the same
 * matrix to find the frame's bitmap area, crops it on the calling thread, and writes the file on a
 * worker thread, reporting back through the listener.
 */
package com.velvovik.library.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Cropping view: the bitmap is dragged and zoomed under a centred frame whose content is saved.
 */
public class CropImageView extends ImageView {

    /** Shape of the focus frame. */
    public enum Style {
        RECTANGLE, CIRCLE
    }

    /** Told on the main thread how saveBitmapToFile ended. */
    public interface OnBitmapSaveCompleteListener {
        void onBitmapSaveSuccess(File file);

        void onBitmapSaveError(File file);
    }

    private static final int MASK_COLOR = 0xAF000000;
    /**
     * A multiplier, not an absolute scale: maxScale is four times the starting scale.
     */
    private static final float MAX_ZOOM = 4f;

    private Style focusStyle = Style.RECTANGLE;
    private int focusWidth;
    private int focusHeight;
    /**
     * In view coordinates; it stays empty until the view has a size, and while empty onDraw draws
     * no mask.
     */
    private final RectF focusRect = new RectF();

    private Bitmap bitmap;
    private final Matrix matrix = new Matrix();
    /**
     * The smallest scale at which the bitmap still covers the whole frame on both axes.
     */
    private float minScale = 1f;
    private float maxScale = MAX_ZOOM;

    private final Paint maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path maskPath = new Path();

    private ScaleGestureDetector scaleDetector;
    private float lastX;
    private float lastY;
    /**
     * -1 means no finger is being tracked.
     */
    private int activePointerId = -1;

    private OnBitmapSaveCompleteListener saveListener;
    /**
     * Set only while a worker thread writes a file, and cleared on the main thread.
     */
    private boolean saving;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public CropImageView(Context context) {
        this(context, null);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CropImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        float density = getResources().getDisplayMetrics().density;
        // 250 dp on each side, converted to pixels, so the default frame is square.
        focusWidth = (int) (250 * density);
        focusHeight = (int) (250 * density);

        maskPaint.setColor(MASK_COLOR);
        maskPaint.setStyle(Paint.Style.FILL);
        borderPaint.setColor(Color.WHITE);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(Math.max(1f, density));

        // Without MATRIX scale type, ImageView would ignore setImageMatrix.
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // getScaleFactor is relative to the previous scale event, so zoom applies it to
                // the current scale rather than to a stored one.
                zoom(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
    }

    public void setFocusStyle(Style style) {
        // Null falls back to the rectangle, so the style is never null in onDraw.
        focusStyle = style == null ? Style.RECTANGLE : style;
        resetLayout();
    }

    /** Frame width in pixels; it is shrunk to the view when larger. */
    public void setFocusWidth(int width) {
        if (width > 0) {
            focusWidth = width;
            resetLayout();
        }
    }

    /** Frame height in pixels; it is shrunk to the view when larger. */
    public void setFocusHeight(int height) {
        if (height > 0) {
            focusHeight = height;
            resetLayout();
        }
    }

    public void setOnBitmapSaveCompleteListener(OnBitmapSaveCompleteListener listener) {
        saveListener = listener;
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        bitmap = bm;
        // The scale type is set again because a caller could have changed it, and setImageMatrix
        // would not apply under another one.
        setScaleType(ScaleType.MATRIX);
        super.setImageBitmap(bm);
        resetLayout();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        resetLayout();
    }

    /** Centres the frame in the view and the bitmap under it, scaled so it covers the frame. */
    private void resetLayout() {
        int viewWidth = getWidth();
        int viewHeight = getHeight();
        // Before the first layout the size is zero; onSizeChanged calls this again once it is
        // known.
        if (viewWidth == 0 || viewHeight == 0) {
            return;
        }
        float frameWidth = Math.min(focusWidth, viewWidth);
        float frameHeight = Math.min(focusHeight, viewHeight);
        if (focusStyle == Style.CIRCLE) {
            // A circle needs a square frame, so the longer side is cut down to the shorter one.
            frameWidth = frameHeight = Math.min(frameWidth, frameHeight);
        }
        float left = (viewWidth - frameWidth) / 2f;
        float top = (viewHeight - frameHeight) / 2f;
        focusRect.set(left, top, left + frameWidth, top + frameHeight);

        if (bitmap != null && bitmap.getWidth() > 0 && bitmap.getHeight() > 0) {
            int bitmapWidth = bitmap.getWidth();
            int bitmapHeight = bitmap.getHeight();
            // Example: view 1080 x 1920, frame 750 x 750 and bitmap 3000 x 2000 give minScale
            // max(0.25, 0.375) = 0.375, fitScale min(0.36, 0.96) = 0.36, so scale is 0.375 and the
            // 1125 x 750 image is centred at (-22.5, 585).
            minScale = Math.max(frameWidth / bitmapWidth, frameHeight / bitmapHeight);
            float fitScale = Math.min((float) viewWidth / bitmapWidth, (float) viewHeight / bitmapHeight);
            float scale = Math.max(minScale, fitScale);
            // With the numbers above, maxScale is 0.375 x 4 = 1.5.
            maxScale = Math.max(scale, minScale) * MAX_ZOOM;
            matrix.reset();
            matrix.postScale(scale, scale);
            matrix.postTranslate((viewWidth - bitmapWidth * scale) / 2f, (viewHeight - bitmapHeight * scale) / 2f);
            setImageMatrix(matrix);
        }
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // With no bitmap there is nothing to move, and the gesture goes to ImageView.
        if (bitmap == null) {
            return super.onTouchEvent(event);
        }
        // The detector is fed every event, including ACTION_DOWN, so it can notice a second finger
        // at any time.
        scaleDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                activePointerId = event.getPointerId(0);
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE: {
                // After a pointer change the tracked finger's index can move, so it is looked up
                // by id on each move.
                int index = event.findPointerIndex(activePointerId);
                if (index < 0) {
                    break;
                }
                float x = event.getX(index);
                float y = event.getY(index);
                // Dragging is ignored while pinching, but lastX and lastY still follow the finger
                // so the drag does not jump when the pinch ends.
                if (!scaleDetector.isInProgress()) {
                    matrix.postTranslate(x - lastX, y - lastY);
                    keepFrameCovered();
                    setImageMatrix(matrix);
                }
                lastX = x;
                lastY = y;
                break;
            }
            case MotionEvent.ACTION_POINTER_UP: {
                // When the tracked finger lifts, dragging continues with another one.
                int upIndex = event.getActionIndex();
                if (event.getPointerId(upIndex) == activePointerId) {
                    // The event still lists the lifting finger at upIndex, so the other of the
                    // first two pointers takes over.
                    int newIndex = upIndex == 0 ? 1 : 0;
                    activePointerId = event.getPointerId(newIndex);
                    lastX = event.getX(newIndex);
                    lastY = event.getY(newIndex);
                }
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Moves that arrive before the next ACTION_DOWN find no pointer index and are
                // ignored.
                activePointerId = -1;
                break;
            default:
                break;
        }
        return true;
    }

    private void zoom(float factor, float pivotX, float pivotY) {
        float current = currentScale();
        // The clamp is on the total scale; with current 1, factor 5 and maxScale 4, target is 4
        // and applied is 4, so the scale never leaves minScale to maxScale.
        float target = Math.max(minScale, Math.min(maxScale, current * factor));
        float applied = target / current;
        matrix.postScale(applied, applied, pivotX, pivotY);
        keepFrameCovered();
        setImageMatrix(matrix);
    }

    private float currentScale() {
        float[] values = new float[9];
        matrix.getValues(values);
        // Only uniform scales and translations are applied, so the x scale equals the overall
        // scale.
        return values[Matrix.MSCALE_X];
    }

    /** Moves the bitmap back so no part of the frame shows empty space. */
    private void keepFrameCovered() {
        if (bitmap == null) {
            return;
        }
        // The bitmap's bounds mapped into view coordinates show where it is drawn now.
        RectF shown = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
        matrix.mapRect(shown);
        float dx = 0;
        float dy = 0;
        // At most one side per axis is corrected: the scale is kept at or above minScale, so the
        // drawn bitmap is at least as large as the frame.
        if (shown.left > focusRect.left) {
            dx = focusRect.left - shown.left;
        } else if (shown.right < focusRect.right) {
            dx = focusRect.right - shown.right;
        }
        if (shown.top > focusRect.top) {
            dy = focusRect.top - shown.top;
        } else if (shown.bottom < focusRect.bottom) {
            dy = focusRect.bottom - shown.bottom;
        }
        // This is a post-translation, so it is applied on top of the drag or zoom just made.
        matrix.postTranslate(dx, dy);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // An empty frame means the view has not been laid out yet.
        if (focusRect.isEmpty()) {
            return;
        }
        maskPath.reset();
        // Even-odd filling turns the inner shape into a hole, so only the area outside the frame
        // is darkened.
        maskPath.setFillType(Path.FillType.EVEN_ODD);
        maskPath.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
        if (focusStyle == Style.CIRCLE) {
            float radius = Math.min(focusRect.width(), focusRect.height()) / 2f;
            maskPath.addCircle(focusRect.centerX(), focusRect.centerY(), radius, Path.Direction.CW);
            canvas.drawPath(maskPath, maskPaint);
            canvas.drawCircle(focusRect.centerX(), focusRect.centerY(), radius, borderPaint);
        } else {
            maskPath.addRect(focusRect, Path.Direction.CW);
            canvas.drawPath(maskPath, maskPaint);
            canvas.drawRect(focusRect, borderPaint);
        }
    }

    /**
     * Saves the part of the bitmap inside the focus frame, scaled to outWidth x outHeight (the
     * cropped size where a value is not positive), into a new file in folder. A circular frame
     * gives a PNG with transparent corners unless isSaveRectangle is true; everything else is a
     * JPEG. The listener is called on the main thread once the file is written or has failed.
     * Calls made while a save is still running are ignored.
     */
    public void saveBitmapToFile(File folder, int outWidth, int outHeight, boolean isSaveRectangle) {
        // A second save during a running one gets no callback at all.
        if (saving) {
            return;
        }
        // A circular frame saved with isSaveRectangle true is written as the square around the
        // circle, as a JPEG.
        final boolean circle = focusStyle == Style.CIRCLE && !isSaveRectangle;
        // Locale.US keeps the digits of the name ASCII; the milliseconds make two saves in one
        // second use different names.
        String name = "IMG_" + new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date())
                + (circle ? ".png" : ".jpg");
        final File file = new File(folder, name);

        Bitmap cropped;
        try {
            // Cropping runs on the calling thread because it reads the matrix and frame, which
            // touch events change; an OutOfMemoryError for a large output size is caught and
            // reported as a failed save.
            cropped = cropFrame(outWidth, outHeight, circle);
        } catch (RuntimeException | OutOfMemoryError e) {
            cropped = null;
        }
        if (cropped == null) {
            notifySaved(file, false);
            return;
        }

        // The flag is set only once a bitmap exists to write; failures above reach the listener
        // without it ever being set.
        saving = true;
        final Bitmap output = cropped;
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean ok = false;
                OutputStream out = null;
                try {
                    File parent = file.getParentFile();
                    if (parent != null && !parent.exists()) {
                        // A failed mkdirs shows up as an IOException when the stream is opened.
                        parent.mkdirs();
                    }
                    out = new FileOutputStream(file);
                    // The quality of 90 is used for JPEG; PNG is lossless and ignores it.
                    ok = output.compress(circle ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, out);
                } catch (IOException e) {
                    ok = false;
                } finally {
                    if (out != null) {
                        try {
                            out.close();
                        } catch (IOException e) {
                            ok = false;
                        }
                    }
                    // output is a copy made by cropFrame, so recycling it never touches the shown
                    // bitmap.
                    output.recycle();
                }
                final boolean success = ok;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Cleared on the main thread, where saveBitmapToFile reads it, just before
                        // the listener runs, so the listener may start another save.
                        saving = false;
                        notifySaved(file, success);
                    }
                });
            }
        }, "CropImageView-save").start();
    }

    /** A new bitmap of the frame's content at the output size, or null when nothing is shown. */
    private Bitmap cropFrame(int outWidth, int outHeight, boolean circle) {
        // A recycled bitmap can no longer be read, so the crop is refused.
        if (bitmap == null || bitmap.isRecycled() || focusRect.isEmpty()) {
            return null;
        }
        Matrix inverse = new Matrix();
        // A matrix with zero scale has no inverse, and the frame could not be mapped back.
        if (!matrix.invert(inverse)) {
            return null;
        }
        RectF source = new RectF(focusRect);
        // With the example from resetLayout, the frame (165, 585, 915, 1335) maps to bitmap area
        // (500, 0, 2500, 2000), so a non-positive output size gives a 2000 x 2000 image.
        inverse.mapRect(source);
        Rect area = new Rect();
        source.round(area);
        // Rounding can reach past the bitmap edge by a pixel, so the area is clipped to the
        // bitmap; an area wholly outside it is refused.
        if (!area.intersect(0, 0, bitmap.getWidth(), bitmap.getHeight()) || area.isEmpty()) {
            return null;
        }
        // A positive outWidth and outHeight of different ratio from the frame stretch the image.
        int width = outWidth > 0 ? outWidth : area.width();
        int height = outHeight > 0 ? outHeight : area.height();
        Matrix scale = new Matrix();
        scale.setScale((float) width / area.width(), (float) height / area.height());
        // Filtering is on, so down-scaling to the output size is smoothed.
        Bitmap cropped = Bitmap.createBitmap(bitmap, area.left, area.top, area.width(), area.height(), scale, true);
        if (cropped == bitmap) {
            // The shown bitmap belongs to the caller, which may recycle it while the file is written.
            cropped = bitmap.copy(Bitmap.Config.ARGB_8888, false);
        }
        if (!circle) {
            return cropped;
        }
        // ARGB_8888 has alpha, so the corners outside the circle stay transparent in the PNG.
        Bitmap round = Bitmap.createBitmap(cropped.getWidth(), cropped.getHeight(), Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(new BitmapShader(cropped, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        float radius = Math.min(cropped.getWidth(), cropped.getHeight()) / 2f;
        new Canvas(round).drawCircle(cropped.getWidth() / 2f, cropped.getHeight() / 2f, radius, paint);
        // Only the round bitmap is returned, so the crop it was drawn from is freed here.
        cropped.recycle();
        return round;
    }

    private void notifySaved(File file, boolean success) {
        // With no listener, the outcome of the save is not reported anywhere.
        if (saveListener == null) {
            return;
        }
        if (success) {
            saveListener.onBitmapSaveSuccess(file);
        } else {
            saveListener.onBitmapSaveError(file);
        }
    }
}
