package com.velvovik.library.activitys;

import android.view.View;

/**
 * The picker's full-screen preview of the selected images; a tap on an image shows or hides the
 * toolbar.
 */
public class ImageSelectedPreviewActivity extends ImagePreviewActivity {

    @Override
    public void onImageTap() {
        toolbar.setVisibility(toolbar.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
    }
}
