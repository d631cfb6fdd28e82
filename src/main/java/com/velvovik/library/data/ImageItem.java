package com.velvovik.library.data;

import java.io.Serializable;

/**
 * One image or video on the device, as listed by the image picker and the media sync.
 */
public class ImageItem implements Serializable {
    private static final long serialVersionUID = 1L;

    /** MediaStore row id, 0 when unknown. */
    public long id;
    public String title;
    /** Absolute file path; equality and hashing use only this field. */
    public String path;
    public String name;
    public String mimeType;
    /** Modification date as the MediaStore text value. */
    public String fileDate;
    /** Size in bytes. */
    public long fileSize;
    /** Time the item was added or taken, in the unit its source gives. */
    public long addTime;
    /** 1 for a video, 0 for an image. */
    public int type;

    public ImageItem() {
    }

    public ImageItem(int id, String title, String path, String name, String mimeType,
                     String fileDate, long fileSize, long addTime) {
        this.id = id;
        this.title = title;
        this.path = path;
        this.name = name;
        this.mimeType = mimeType;
        this.fileDate = fileDate;
        this.fileSize = fileSize;
        this.addTime = addTime;
    }

    /** The file path, which the sync records use as the item's key. */
    public String getUri() {
        return path;
    }

    public String getFileDate() {
        return fileDate;
    }

    public long getFileSize() {
        return fileSize;
    }

    /** The added or taken time given to the constructor. */
    public long getDateline() {
        return addTime;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ImageItem)) {
            return false;
        }
        String otherPath = ((ImageItem) o).path;
        return path == null ? otherPath == null : path.equals(otherPath);
    }

    @Override
    public int hashCode() {
        return path == null ? 0 : path.hashCode();
    }
}
