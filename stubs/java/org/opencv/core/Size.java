/*
 * Stand-in for OpenCV (org.opencv): a width and height pair. Written for this project from its
 * callers; only the members the app uses.
 */
package org.opencv.core;

public class Size {

    public double width;
    public double height;

    public Size(double width, double height) {
        this.width = width;
        this.height = height;
    }
}
