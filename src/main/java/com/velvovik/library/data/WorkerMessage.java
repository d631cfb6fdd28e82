package com.velvovik.library.data;

/** A job for the scanner's worker thread: what to do and the object to do it on. */
public class WorkerMessage {

    /** "previewFrame", "pictureTaken", "colorMode" or "filterMode". */
    public String what;

    /** A PreviewFrameMessage, the picture's Mat, or a Boolean for the two modes. */
    public Object obj;

    public WorkerMessage(String what, Object obj) {
        this.what = what;
        this.obj = obj;
    }
}
