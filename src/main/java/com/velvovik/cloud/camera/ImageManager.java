package com.velvovik.cloud.camera;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.velvovik.library.AppController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The camera's pictures: where they are stored (DCIM/Camera), how they are found in the media
 * store, and where the screen keeps its last thumbnail.
 */
public final class ImageManager {
    /**
     * The camera folder of the shared storage.
     */
    public static final String CAMERA_IMAGE_DIRECTORY =
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).toString() + "/Camera";
    /**
     * The media store bucket of the camera folder: the hash of its lower-case path.
     */
    public static final String CAMERA_BUCKET_ID = String.valueOf(CAMERA_IMAGE_DIRECTORY.toLowerCase().hashCode());

    private ImageManager() {
    }

    /**
     * The file in the app's storage holding the last picture's thumbnail and URI.
     */
    public static String getThumbnailPath() {
        return new File(AppController.getAppContext().getFilesDir(), "camera_last_thumb").getPath();
    }

    /**
     * The pictures of a bucket, oldest first, so the newest is the last one. sort and inclusion
     * are kept for the callers' order and kind (1: by date, images only).
     */
    public static ImageItem queryImages(ContentResolver contentResolver, StorageType storage, int sort, int inclusion, String bucketId) {
        Uri baseUri = storage == StorageType.INTERNAL
                ? MediaStore.Images.Media.INTERNAL_CONTENT_URI
                : MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        Cursor cursor = null;
        try {
            cursor = contentResolver.query(baseUri, new String[]{MediaStore.Images.Media._ID},
                    MediaStore.Images.Media.BUCKET_ID + " = ?", new String[]{bucketId},
                    MediaStore.Images.Media.DATE_TAKEN + " ASC, " + MediaStore.Images.Media._ID + " ASC");
        } catch (RuntimeException ignored) {
            // Without storage access there are simply no pictures to show.
        }
        return new ImageItem(contentResolver, baseUri, cursor);
    }

    /**
     * Writes a JPEG into the camera folder and adds it to the media store. Returns its content
     * URI, or null when it could not be written.
     */
    public static Uri addImage(ContentResolver contentResolver, String title, long dateTaken, String fileName,
                               byte[] jpeg, int orientation) {
        File directory = new File(CAMERA_IMAGE_DIRECTORY);
        if (!directory.exists() && !directory.mkdirs()) {
            return null;
        }
        File file = new File(directory, fileName);
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            out.write(jpeg);
        } catch (IOException e) {
            return null;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
        }
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.TITLE, title);
        values.put(MediaStore.Images.Media.DISPLAY_NAME, fileName);
        values.put(MediaStore.Images.Media.DATE_TAKEN, dateTaken);
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        values.put(MediaStore.Images.Media.ORIENTATION, orientation);
        values.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());
        values.put(MediaStore.Images.Media.SIZE, jpeg.length);
        try {
            Uri uri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            return uri != null ? uri : Uri.fromFile(file);
        } catch (RuntimeException e) {
            return Uri.fromFile(file);
        }
    }
}
