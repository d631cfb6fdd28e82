/*
 * Stand-in for OpenCV (org.opencv): the Mat element types the app uses. A type is its depth plus
 * (channels - 1) * 8; only the 8-bit unsigned depth (0) is supported by this stand-in.
 */
package org.opencv.core;

public final class CvType {

    public static final int CV_8UC1 = 0;
    public static final int CV_8UC4 = 24;

    private CvType() {
    }
}
