package com.velvovik.cloud.camera;

import android.hardware.Camera;

/**
 * Keeps the one open camera of the app: open returns it, opening the requested camera when none
 * is open or another one is, and release closes it.
 */
public class CameraHolder {
    private static CameraHolder instance;

    private Camera camera;
    private int cameraId = -1;

    public static synchronized CameraHolder instance() {
        if (instance == null) {
            instance = new CameraHolder();
        }
        return instance;
    }

    public synchronized Camera open(int cameraId) throws CameraException {
        if (camera != null && this.cameraId != cameraId) {
            release();
        }
        if (camera == null) {
            try {
                camera = Camera.open(cameraId);
                this.cameraId = cameraId;
            } catch (RuntimeException e) {
                throw new CameraException(e);
            }
            if (camera == null) {
                throw new CameraException(new IllegalStateException("no camera " + cameraId));
            }
        }
        return camera;
    }

    public synchronized void release() {
        if (camera != null) {
            camera.release();
            camera = null;
            cameraId = -1;
        }
    }
}
