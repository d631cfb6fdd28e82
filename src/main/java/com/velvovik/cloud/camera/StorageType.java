package com.velvovik.cloud.camera;

/**
 * Where pictures are looked up: the shared external storage or the device's internal storage.
 */
public enum StorageType {
    EXTERNAL, INTERNAL
}
