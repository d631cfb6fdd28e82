/*
 * Stand-in for OpenCV (org.opencv): a matrix of 8-bit unsigned elements held in a byte array, row
 * after row, with the channels of one element next to each other. Written for this project from
 * its callers; only the members the app and the other stand-ins use.
 */
package org.opencv.core;

public class Mat {

    private int rows;
    private int cols;
    private int type;
    private byte[] data;

    public Mat(int rows, int cols, int type) {
        create(rows, cols, type);
    }

    /** The size gives the width (columns) and the height (rows); fractions are dropped. */
    public Mat(Size size, int type) {
        this((int) size.height, (int) size.width, type);
    }

    /** Reallocates the buffer unless the matrix already has these dimensions and this type. */
    public void create(int rows, int cols, int type) {
        if (rows < 0 || cols < 0) {
            throw new IllegalArgumentException("negative size " + rows + "x" + cols);
        }
        if ((type & 7) != 0) {
            throw new UnsupportedOperationException("only 8-bit unsigned types are supported: " + type);
        }
        if (data != null && this.rows == rows && this.cols == cols && this.type == type) {
            return;
        }
        this.rows = rows;
        this.cols = cols;
        this.type = type;
        this.data = new byte[rows * cols * channels()];
    }

    public int rows() {
        return rows;
    }

    public int cols() {
        return cols;
    }

    public int type() {
        return type;
    }

    public int channels() {
        return (type >> 3) + 1;
    }

    public Size size() {
        return new Size(cols, rows);
    }

    /**
     * Copies the bytes into the matrix from element (row, col) onwards, stopping at the end of the
     * matrix; returns the number of bytes copied.
     */
    public int put(int row, int col, byte[] values) {
        int offset = offset(row, col);
        int count = Math.min(values.length, data.length - offset);
        System.arraycopy(values, 0, data, offset, count);
        return count;
    }

    /**
     * Copies bytes out of the matrix from element (row, col) onwards, stopping at the end of the
     * matrix or of the array; returns the number of bytes copied.
     */
    public int get(int row, int col, byte[] values) {
        int offset = offset(row, col);
        int count = Math.min(values.length, data.length - offset);
        System.arraycopy(data, offset, values, 0, count);
        return count;
    }

    /** Returns a new matrix with rows and columns swapped. */
    public Mat t() {
        int cn = channels();
        Mat result = new Mat(cols, rows, type);
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < cols; c++) {
                System.arraycopy(data, (r * cols + c) * cn, result.data, (c * rows + r) * cn, cn);
            }
        }
        return result;
    }

    /** Frees the buffer; the matrix is then empty (0 x 0). */
    public void release() {
        rows = 0;
        cols = 0;
        data = new byte[0];
    }

    private int offset(int row, int col) {
        if (row < 0 || col < 0 || row >= rows || col >= cols) {
            throw new IndexOutOfBoundsException("element (" + row + ", " + col + ") outside "
                    + rows + "x" + cols);
        }
        return (row * cols + col) * channels();
    }
}
