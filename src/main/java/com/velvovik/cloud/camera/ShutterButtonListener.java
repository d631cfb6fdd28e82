package com.velvovik.cloud.camera;

/**
 * Told about the shutter button: a half press (finger down, used to focus) and its release, and a
 * full press (finger lifted on the button, used to capture).
 */
public interface ShutterButtonListener {
    void onShutterHalfPressed(ShutterButton button, boolean pressed);

    void onShutterPressed(ShutterButton button);
}
