/*
 * Stand-in for OpenCV's Android helper (org.opencv.android): the loader of the native library.
 * The stand-in classes are plain Java, so there is nothing to load. Written for this project
 * from its callers.
 */
package org.opencv.android;

public class OpenCVLoader {

    /** Loads the library in the calling process; always succeeds here. */
    public static boolean initDebug() {
        return true;
    }
}
