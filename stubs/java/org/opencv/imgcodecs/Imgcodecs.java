/*
 * Stand-in for OpenCV (org.opencv): image file writing through android.graphics.Bitmap. Written
 * for this project from its callers; only the members the app uses.
 */
package org.opencv.imgcodecs;

import android.graphics.Bitmap;

import org.opencv.core.Mat;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Locale;

public class Imgcodecs {

    private static final int JPEG_QUALITY = 95;

    /**
     * Writes the matrix to the file, as PNG when the name ends in .png and as JPEG otherwise.
     * As in OpenCV, one channel is grey, three channels are blue, green, red and four channels
     * are blue, green, red, alpha. Returns false when the matrix is empty or the file can't be
     * written.
     */
    public static boolean imwrite(String filename, Mat img) {
        int rows = img.rows();
        int cols = img.cols();
        int cn = img.channels();
        if (rows == 0 || cols == 0 || (cn != 1 && cn != 3 && cn != 4)) {
            return false;
        }
        byte[] data = new byte[rows * cols * cn];
        img.get(0, 0, data);
        int[] pixels = new int[rows * cols];
        for (int i = 0; i < pixels.length; i++) {
            int p = i * cn;
            int r;
            int g;
            int b;
            int a = 0xff;
            if (cn == 1) {
                r = data[p] & 0xff;
                g = r;
                b = r;
            } else {
                b = data[p] & 0xff;
                g = data[p + 1] & 0xff;
                r = data[p + 2] & 0xff;
                if (cn == 4) {
                    a = data[p + 3] & 0xff;
                }
            }
            pixels[i] = (a << 24) | (r << 16) | (g << 8) | b;
        }
        Bitmap bitmap = Bitmap.createBitmap(pixels, cols, rows, Bitmap.Config.ARGB_8888);
        String name = filename.toLowerCase(Locale.ROOT);
        Bitmap.CompressFormat format = name.endsWith(".png")
                ? Bitmap.CompressFormat.PNG
                : Bitmap.CompressFormat.JPEG;
        try (OutputStream out = new FileOutputStream(filename)) {
            return bitmap.compress(format, JPEG_QUALITY, out);
        } catch (IOException e) {
            return false;
        } finally {
            bitmap.recycle();
        }
    }
}
