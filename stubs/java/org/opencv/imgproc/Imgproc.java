/*
 * Stand-in for OpenCV (org.opencv): colour conversion, for the one conversion the app uses (an
 * NV21 camera frame to RGBA). Written for this project from its callers.
 */
package org.opencv.imgproc;

import org.opencv.core.CvType;
import org.opencv.core.Mat;

public class Imgproc {

    public static final int COLOR_YUV2RGBA_NV21 = 96;

    /**
     * Converts src into dst. Only COLOR_YUV2RGBA_NV21 is supported: src is a one-channel matrix
     * of height * 3 / 2 rows (the Y plane, then interleaved V and U at half resolution), dst
     * becomes a four-channel matrix of height rows.
     */
    public static void cvtColor(Mat src, Mat dst, int code, int dstCn) {
        if (code != COLOR_YUV2RGBA_NV21) {
            throw new UnsupportedOperationException("colour conversion " + code + " is not supported");
        }
        if (src.channels() != 1 || src.rows() % 3 != 0 || src.cols() % 2 != 0) {
            throw new IllegalArgumentException("not an NV21 frame: " + src.rows() + "x" + src.cols()
                    + " with " + src.channels() + " channels");
        }
        int width = src.cols();
        int height = src.rows() * 2 / 3;
        byte[] yuv = new byte[src.rows() * width];
        if (yuv.length > 0) {
            src.get(0, 0, yuv);
        }
        byte[] rgba = new byte[width * height * 4];
        int chromaStart = width * height;
        for (int y = 0; y < height; y++) {
            int chromaRow = chromaStart + (y >> 1) * width;
            for (int x = 0; x < width; x++) {
                int luma = (yuv[y * width + x] & 0xff) - 16;
                int chroma = chromaRow + (x & ~1);
                int v = (yuv[chroma] & 0xff) - 128;
                int u = (yuv[chroma + 1] & 0xff) - 128;
                // ITU-R BT.601 limited range, in fixed point with 10 fractional bits, rounded
                int l = Math.max(luma, 0) * 1192;
                int r = (l + 1634 * v + 512) >> 10;
                int g = (l - 833 * v - 400 * u + 512) >> 10;
                int b = (l + 2066 * u + 512) >> 10;
                int out = (y * width + x) * 4;
                rgba[out] = (byte) clamp(r);
                rgba[out + 1] = (byte) clamp(g);
                rgba[out + 2] = (byte) clamp(b);
                rgba[out + 3] = (byte) 0xff;
            }
        }
        dst.create(height, width, CvType.CV_8UC4);
        if (rgba.length > 0) {
            dst.put(0, 0, rgba);
        }
    }

    private static int clamp(int value) {
        return value < 0 ? 0 : (value > 255 ? 255 : value);
    }
}
