package com.velvovik.cloud.gallery.touchview;

import android.view.MotionEvent;

/**
 * Wraps a MotionEvent so the gallery reads pointer positions through one type; subclasses decide
 * how a pointer index maps to coordinates.
 */
public abstract class MotionPointerBase {
    protected final MotionEvent event;

    protected MotionPointerBase(MotionEvent event) {
        this.event = event;
    }

    public abstract float getX(int pointer);

    public abstract float getY(int pointer);
}
