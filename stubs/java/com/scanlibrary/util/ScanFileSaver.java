/*
 * Stand-in for scanlibrary (com.scanlibrary): names and writes the scanned image files. Written
 * for this project from its callers; only the members the app uses.
 */
package com.scanlibrary.util;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ScanFileSaver {

    private static final int JPEG_QUALITY = 90;

    /** A file name (without extension) made from the time, e.g. "20240131_142501_123". */
    public static String getFileName(long timeMillis) {
        return new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date(timeMillis));
    }

    /**
     * Writes the bitmap to folder/fileName + suffix, creating the folder if needed: PNG when the
     * name ends in .png, JPEG otherwise. Returns the file's path, or null when it can't be written.
     */
    public static String saveBitmap(Bitmap bitmap, String folder, String fileName, String suffix) {
        File dir = new File(folder);
        if (!dir.exists() && !dir.mkdirs()) {
            return null;
        }
        File file = new File(dir, fileName + suffix);
        Bitmap.CompressFormat format = file.getName().toLowerCase(Locale.ROOT).endsWith(".png")
                ? Bitmap.CompressFormat.PNG
                : Bitmap.CompressFormat.JPEG;
        try (OutputStream out = new FileOutputStream(file)) {
            if (!bitmap.compress(format, JPEG_QUALITY, out)) {
                return null;
            }
        } catch (IOException e) {
            return null;
        }
        return file.getAbsolutePath();
    }
}
