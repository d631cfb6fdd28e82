package com.velvovik.cloud.camera;

import android.os.Build;

/**
 * Camera features that depend on the platform version.
 */
public final class FeatureFlags {
    /**
     * Camera.setAutoFocusMoveCallback exists from Jelly Bean (API 16).
     */
    public static final boolean HAS_AUTO_FOCUS_MOVE_CALLBACK = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;

    private FeatureFlags() {
    }
}
