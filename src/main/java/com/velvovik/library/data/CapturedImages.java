package com.velvovik.library.data;

import org.opencv.core.Mat;

/** The images made from one taken picture: the whole picture and the document cut out of it. */
public class CapturedImages {

    /** The whole picture, four channels in blue, green, red, alpha order. */
    public Mat origin;

    /** The document alone, same layout as origin; null when no document was found. */
    public Mat crop;

    public CapturedImages(Mat origin, Mat crop) {
        this.origin = origin;
        this.crop = crop;
    }
}
