/*
 * Stand-in for OpenCV (org.opencv): the core operation the app uses. Written for this project
 * from its callers; only the members the app uses.
 */
package org.opencv.core;

public class Core {

    /**
     * Flips src into dst: code 0 flips around the x axis (upside down), a positive code around
     * the y axis (left to right), a negative code around both. dst is given src's size and type.
     */
    public static void flip(Mat src, Mat dst, int flipCode) {
        int rows = src.rows();
        int cols = src.cols();
        int cn = src.channels();
        byte[] in = new byte[rows * cols * cn];
        if (in.length > 0) {
            src.get(0, 0, in);
        }
        byte[] out = new byte[in.length];
        for (int r = 0; r < rows; r++) {
            int srcRow = flipCode > 0 ? r : rows - 1 - r;
            for (int c = 0; c < cols; c++) {
                int srcCol = flipCode == 0 ? c : cols - 1 - c;
                System.arraycopy(in, (srcRow * cols + srcCol) * cn, out, (r * cols + c) * cn, cn);
            }
        }
        dst.create(rows, cols, src.type());
        if (out.length > 0) {
            dst.put(0, 0, out);
        }
    }
}
