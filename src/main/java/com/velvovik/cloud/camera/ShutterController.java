package com.velvovik.cloud.camera;

import android.hardware.Camera;

/**
 * Takes the picture: sets the JPEG rotation for the way the device is held, marks the preview as
 * capturing and asks the camera for the shutter, raw and JPEG callbacks. After release, made when
 * the screen pauses, capture does nothing.
 */
public class ShutterController {
    private final CameraActivity activity;
    private boolean released;

    public ShutterController(CameraActivity activity) {
        this.activity = activity;
    }

    public void capture() {
        Camera camera = activity.camera;
        if (released || camera == null || activity.previewState != 1) {
            return;
        }
        try {
            Camera.Parameters parameters = camera.getParameters();
            parameters.setRotation(jpegRotation());
            camera.setParameters(parameters);
        } catch (RuntimeException ignored) {
            // The picture is then taken in the sensor's own orientation.
        }
        activity.previewState = 2;
        activity.captureStartTime = System.currentTimeMillis();
        camera.takePicture(activity.shutterCallback, activity.rawCallback, activity.jpegCallback);
    }

    /**
     * The rotation that makes the picture upright: the sensor's mounting angle combined with how
     * the device is held, mirrored for the front camera.
     */
    int jpegRotation() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(CameraSettings.getCameraId(activity), info);
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            return (info.orientation - activity.orientation + 360) % 360;
        }
        return (info.orientation + activity.orientation) % 360;
    }

    public void release() {
        released = true;
    }
}
