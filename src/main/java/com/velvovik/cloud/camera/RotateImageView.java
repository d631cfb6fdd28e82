package com.velvovik.cloud.camera;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Image button whose picture turns to the device orientation while the camera screen itself stays
 * in one orientation.
 */
public class RotateImageView extends ImageView {
    private int degree;

    public RotateImageView(Context context) {
        super(context);
    }

    public RotateImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The angle to draw the picture at, in degrees clockwise.
     */
    public void setDegree(int degree) {
        int normalized = ((degree % 360) + 360) % 360;
        if (normalized != this.degree) {
            this.degree = normalized;
            invalidate();
        }
    }

    public int getDegree() {
        return degree;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (degree == 0) {
            super.onDraw(canvas);
            return;
        }
        int saveCount = canvas.save();
        canvas.rotate(degree, getWidth() / 2f, getHeight() / 2f);
        super.onDraw(canvas);
        canvas.restoreToCount(saveCount);
    }
}
