package com.velvovik.cloud.camera;

/**
 * The camera could not be opened, for example because another app holds it.
 */
public class CameraException extends Exception {
    public CameraException(Throwable cause) {
        super(cause);
    }
}
