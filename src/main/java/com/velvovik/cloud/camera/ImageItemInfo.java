package com.velvovik.cloud.camera;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * One picture of the media store: its content URI and its small thumbnail.
 */
public class ImageItemInfo {
    private final ContentResolver contentResolver;
    private final long id;
    private final Uri uri;

    ImageItemInfo(ContentResolver contentResolver, long id, Uri uri) {
        this.contentResolver = contentResolver;
        this.id = id;
        this.uri = uri;
    }

    public Uri getUri() {
        return uri;
    }

    /**
     * The media store's mini thumbnail, or null when it has none.
     */
    public Bitmap getThumbnail() {
        return MediaStore.Images.Thumbnails.getThumbnail(contentResolver, id, MediaStore.Images.Thumbnails.MINI_KIND, null);
    }
}
