/*
 * Turns raw touches into two listener events. A finger going down starts the half press, and a
 * lift or cancel ends it. Only a lift inside the view's bounds also reports the full press. The
 * halfPressed flag makes each change of the half press reach the listener once.
 */
package com.velvovik.cloud.camera;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * The capture button. Putting a finger on it is a half press, which starts focusing; lifting the
 * finger ends the half press and, when still over the button, is the full press that captures.
 */
public class ShutterButton extends ImageView {
    private ShutterButtonListener listener;
    private boolean halfPressed;

    public ShutterButton(Context context) {
        super(context);
        setClickable(true);
    }

    public ShutterButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
    }

    public void setOnShutterButtonListener(ShutterButtonListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A disabled button returns false, so it handles no touches and reports nothing.
        if (!isEnabled()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                setPressed(true);
                setHalfPressed(true);
                return true;
            case MotionEvent.ACTION_UP:
                // Event coordinates are relative to the view. A lift at x = -5 ends the half press
                // but does not capture.
                boolean inside = event.getX() >= 0 && event.getY() >= 0
                        && event.getX() <= getWidth() && event.getY() <= getHeight();
                setPressed(false);
                // The half press ends before onShutterPressed, so the listener sees the release
                // first and then the capture.
                setHalfPressed(false);
                if (inside && listener != null) {
                    listener.onShutterPressed(this);
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                setPressed(false);
                setHalfPressed(false);
                return true;
            default:
                return true;
        }
    }

    private void setHalfPressed(boolean pressed) {
        if (halfPressed != pressed) {
            halfPressed = pressed;
            if (listener != null) {
                listener.onShutterHalfPressed(this, pressed);
            }
        }
    }
}
