package com.velvovik.cloud.camera;

import android.annotation.TargetApi;
import android.hardware.Camera;
import android.os.Build;

/**
 * In continuous focus the camera reports when it starts and stops moving the lens; the focus
 * frame shows focusing while it moves and clears when it stops, unless a focus the user asked for
 * is running.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class AutoFocusCallbackHolder implements Camera.AutoFocusMoveCallback {
    private final CameraActivity activity;

    public AutoFocusCallbackHolder(CameraActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onAutoFocusMoving(boolean start, Camera camera) {
        if (activity.paused || activity.focusState == 2) {
            return;
        }
        activity.focusState = start ? 1 : 0;
        activity.updateFocusUi();
    }
}
