/*
 * Stand-in for UI of android-lockpattern (haibison.android.lockpattern.utils): window sizing of the
 * pattern screen when it shows as a dialog.
 * Written for this project from its callers; only the members the app uses.
 */
package haibison.android.lockpattern.utils;

import android.content.res.Configuration;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

public final class UI {

    private UI() {
    }

    /**
     * On large and xlarge screens a floating (dialog-themed) window gets a fixed share of the
     * screen width instead of wrapping its content; other windows are left alone.
     */
    public static void adjustDialogSizeForLargeScreens(Window window) {
        if (window == null || !window.isFloating()) {
            return;
        }
        int size = window.getContext().getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK;
        if (size != Configuration.SCREENLAYOUT_SIZE_LARGE && size != Configuration.SCREENLAYOUT_SIZE_XLARGE) {
            return;
        }
        DisplayMetrics metrics = window.getContext().getResources().getDisplayMetrics();
        boolean portrait = metrics.widthPixels < metrics.heightPixels;
        float share = size == Configuration.SCREENLAYOUT_SIZE_XLARGE
                ? (portrait ? 0.6f : 0.5f)
                : (portrait ? 0.8f : 0.6f);
        WindowManager.LayoutParams params = window.getAttributes();
        params.width = (int) (metrics.widthPixels * share);
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        window.setAttributes(params);
    }
}
