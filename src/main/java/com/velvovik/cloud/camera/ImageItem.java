/*
 * Holds the cursor of one picture query and turns its rows into ImageItemInfo objects: getCount
 * and getImageAt read the cursor, and close releases it once the caller is done. A null cursor,
 * left when the query failed, reads as an empty list.
 */
package com.velvovik.cloud.camera;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * The pictures of one media store query, oldest first. close releases the query.
 */
public class ImageItem {
    private final ContentResolver contentResolver;
    private final Uri baseUri;
    private final Cursor cursor;

    ImageItem(ContentResolver contentResolver, Uri baseUri, Cursor cursor) {
        this.contentResolver = contentResolver;
        this.baseUri = baseUri;
        this.cursor = cursor;
    }

    public int getCount() {
        return cursor == null ? 0 : cursor.getCount();
    }

    public ImageItemInfo getImageAt(int index) {
        // An index outside 0 to count-1, such as 3 with three rows, makes moveToPosition fail and
        // yields null.
        if (cursor == null || !cursor.moveToPosition(index)) {
            return null;
        }
        long id = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID));
        return new ImageItemInfo(contentResolver, id, ContentUris.withAppendedId(baseUri, id));
    }

    public void close() {
        if (cursor != null) {
            cursor.close();
        }
    }
}
