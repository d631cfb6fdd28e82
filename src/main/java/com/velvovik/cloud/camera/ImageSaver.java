package com.velvovik.cloud.camera;

import android.content.ContentResolver;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.widget.ImageView;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The last picture's thumbnail on the camera screen: shows it, and keeps it with the picture's URI
 * in a file between uses, so the button is filled at once when the camera opens.
 */
public class ImageSaver {
    private final Resources resources;
    private final ImageView thumbnailView;
    private final ContentResolver contentResolver;
    private Uri uri;
    private Bitmap bitmap;

    public ImageSaver(Resources resources, ImageView thumbnailView, ContentResolver contentResolver) {
        this.resources = resources;
        this.thumbnailView = thumbnailView;
        this.contentResolver = contentResolver;
    }

    public void setData(Uri uri, Bitmap bitmap) {
        this.uri = uri;
        this.bitmap = bitmap;
        updateDisplay();
    }

    public Uri getUri() {
        return uri;
    }

    public void updateDisplay() {
        if (thumbnailView != null) {
            thumbnailView.setImageBitmap(bitmap);
        }
    }

    /**
     * Reads a thumbnail saved by saveThumbnail; a missing file, or a picture that was deleted
     * since, leaves nothing shown.
     */
    public void loadThumbnail(String path) {
        File file = new File(path);
        if (!file.exists()) {
            return;
        }
        DataInputStream in = null;
        try {
            in = new DataInputStream(new FileInputStream(file));
            Uri savedUri = Uri.parse(in.readUTF());
            if (!exists(savedUri)) {
                return;
            }
            Bitmap savedBitmap = BitmapFactory.decodeStream(in);
            setData(savedUri, savedBitmap);
        } catch (IOException ignored) {
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * Keeps the shown thumbnail and its URI in a file; nothing is written without a picture.
     */
    public void saveThumbnail(String path) {
        if (uri == null || bitmap == null) {
            return;
        }
        DataOutputStream out = null;
        try {
            out = new DataOutputStream(new FileOutputStream(path));
            out.writeUTF(uri.toString());
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException ignored) {
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    private boolean exists(Uri savedUri) {
        try {
            InputStream stream = contentResolver.openInputStream(savedUri);
            if (stream != null) {
                stream.close();
                return true;
            }
        } catch (IOException | RuntimeException ignored) {
        }
        return false;
    }
}
