package com.velvovik.library.data;

import org.opencv.core.Mat;

/** One camera preview frame handed to the scanner's worker thread, with how to handle it. */
public class PreviewFrameMessage {

    /** The frame as a four-channel RGBA matrix, in the camera's (landscape) orientation. */
    public Mat frame;

    /** When set, the worker takes the picture by itself once a document holds still in view. */
    public boolean autoMode;

    /** When set, the frame is only used to show the detected outline; no picture is taken. */
    public boolean previewOnly;

    public PreviewFrameMessage(Mat frame, boolean autoMode, boolean previewOnly) {
        this.frame = frame;
        this.autoMode = autoMode;
        this.previewOnly = previewOnly;
    }
}
