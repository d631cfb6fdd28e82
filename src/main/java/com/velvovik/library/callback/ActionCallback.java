package com.velvovik.library.callback;

/**
 * Told when an action has been done; subclasses override what they need.
 */
public class ActionCallback {
    public void onAction() {
    }

    public void onComplete() {
    }

    public void onFinish() {
    }
}
