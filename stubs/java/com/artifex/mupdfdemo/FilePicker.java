/*
 * Stand-in for FilePicker of the MuPDF viewer (com.artifex.mupdfdemo): a request for a file,
 * served by the FilePickerSupport of the screen (used by the viewer for file attachments).
 * Written for this project from its callers; only the members the app uses.
 */
package com.artifex.mupdfdemo;

import android.net.Uri;

public abstract class FilePicker {

    /** The screen that can pick a file for a FilePicker. */
    public interface FilePickerSupport {
        void performPickFor(FilePicker picker);
    }

    private final FilePickerSupport support;

    public FilePicker(FilePickerSupport support) {
        this.support = support;
    }

    /** Asks the screen to pick; it answers through onPick. */
    public void pick() {
        if (support != null) {
            support.performPickFor(this);
        }
    }

    public abstract void onPick(Uri uri);
}
