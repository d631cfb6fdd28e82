/*
 * Stand-in for scanlibrary (com.scanlibrary): the base activity of the scan screens, with the
 * corner detection and the perspective crop that the library does in native code done here in
 * Java. Written for this project from its callers; only the members the app uses.
 */
package com.scanlibrary;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.support.v7.app.AppCompatActivity;

public class ScanActivity extends AppCompatActivity {

    /**
     * Returns the four corners of the document in the bitmap as x1, x2, x3, x4, y1, y2, y3, y4.
     * No detection is done: the corners are those of the whole bitmap, in the order top-left,
     * top-right, bottom-left, bottom-right.
     */
    public float[] getPoints(Bitmap bitmap) {
        float right = bitmap.getWidth();
        float bottom = bitmap.getHeight();
        return new float[] {0f, right, 0f, right, 0f, 0f, bottom, bottom};
    }

    /**
     * Returns the quadrilateral (x1, y1) top-left, (x2, y2) top-right, (x3, y3) bottom-left,
     * (x4, y4) bottom-right of the bitmap warped onto an upright rectangle, as wide as the longer
     * of its top and bottom edges and as high as the longer of its left and right edges.
     */
    public Bitmap getScannedBitmap(Bitmap bitmap, float x1, float y1, float x2, float y2,
                                   float x3, float y3, float x4, float y4) {
        int width = Math.max(1, Math.round(Math.max(distance(x1, y1, x2, y2), distance(x3, y3, x4, y4))));
        int height = Math.max(1, Math.round(Math.max(distance(x1, y1, x3, y3), distance(x2, y2, x4, y4))));
        float[] src = {x1, y1, x2, y2, x3, y3, x4, y4};
        float[] dst = {0f, 0f, width, 0f, 0f, height, width, height};
        Matrix matrix = new Matrix();
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        if (!matrix.setPolyToPoly(src, 0, dst, 0, 4)) {
            // Degenerate quadrilateral (three corners on one line): fall back to scaling the
            // bounding box of the corners.
            float left = Math.min(Math.min(x1, x2), Math.min(x3, x4));
            float top = Math.min(Math.min(y1, y2), Math.min(y3, y4));
            float right = Math.max(Math.max(x1, x2), Math.max(x3, x4));
            float bottom = Math.max(Math.max(y1, y2), Math.max(y3, y4));
            matrix.reset();
            matrix.postTranslate(-left, -top);
            matrix.postScale(width / Math.max(1f, right - left), height / Math.max(1f, bottom - top));
        }
        Canvas canvas = new Canvas(result);
        canvas.drawBitmap(bitmap, matrix, new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG));
        return result;
    }

    private static float distance(float xa, float ya, float xb, float yb) {
        return (float) Math.hypot(xb - xa, yb - ya);
    }
}
