/*
 * Supplies per-pointer X and Y coordinates by reading them directly, by pointer index, from the
 * MotionEvent that the base class holds in its event field.
 */
package com.velvovik.cloud.gallery.touchview;

import android.view.MotionEvent;

/**
 * Reads pointer coordinates from the wrapped MotionEvent.
 */
public class TouchPointer extends MotionPointerBase {
    protected TouchPointer(MotionEvent event) {
        super(event);
    }

    @Override
    public float getX(int pointer) {
        return event.getX(pointer);
    }

    @Override
    public float getY(int pointer) {
        return event.getY(pointer);
    }
}
