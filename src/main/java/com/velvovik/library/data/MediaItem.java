package com.velvovik.library.data;

import java.io.Serializable;

/**
 * An audio or video file found on the device for sync: its path, last change and size.
 */
public class MediaItem implements Serializable {
    private final String fullPath;
    private final long dateModified;
    private final long size;

    /**
     * dateModified as the media store gives it (seconds since the epoch).
     */
    public MediaItem(String fullPath, long dateModified, long size) {
        this.fullPath = fullPath;
        this.dateModified = dateModified;
        this.size = size;
    }

    public String getFullPath() {
        return fullPath;
    }

    public long getDateModified() {
        return dateModified;
    }

    public long getSize() {
        return size;
    }
}
