package com.velvovik.library.util;

import android.widget.Toast;

import com.velvovik.library.AppController;

/**
 * Short messages shown to the user as toasts.
 */
public class ToastUtils {

    public static void show(int resId) {
        show(AppController.getAppContext().getString(resId));
    }

    public static void show(String text) {
        Toast.makeText(AppController.getAppContext(), text, Toast.LENGTH_SHORT).show();
    }
}
