/*
 * Stateless static helpers for the camera screen. They cover clamping numbers, a blocking error
 * dialog that closes the screen, bitmap rotation, checks of a value against a supported list, and
 * turning setting values into display text. The display text comes from a string resource looked
 * up by name, with a formatted fallback when none exists.
 */
package com.velvovik.cloud.camera;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.hardware.Camera;

import java.util.ArrayList;
import java.util.List;

/**
 * Small helpers of the camera screen.
 */
public final class CameraUtil {
    private CameraUtil() {
    }

    public static int clamp(int value, int min, int max) {
        // When the range is empty, min wins. For example, clamp(5, 10, 3) gives 10, while
        // clamp(15, 0, 10) gives 10 and clamp(-2, 0, 10) gives 0.
        if (max < min) {
            return min;
        }
        return value < min ? min : value > max ? max : value;
    }

    /**
     * Shows an error the camera cannot recover from; confirming closes the screen.
     */
    public static void showError(final Activity activity, String title, String message) {
        new AlertDialog.Builder(activity)
                .setCancelable(false)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        activity.finish();
                    }
                })
                .show();
    }

    /**
     * The bitmap turned by degrees clockwise; the same bitmap for 0 or when turning fails.
     */
    public static Bitmap rotate(Bitmap bitmap, int degrees) {
        // Any multiple of 360, including -360, returns the bitmap unchanged.
        if (degrees % 360 == 0 || bitmap == null) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.setRotate(degrees, bitmap.getWidth() / 2f, bitmap.getHeight() / 2f);
        try {
            Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            // createBitmap can return the source itself. It is recycled only when a new bitmap
            // came back, or the returned bitmap would be unusable.
            if (rotated != bitmap) {
                bitmap.recycle();
            }
            return rotated;
        } catch (OutOfMemoryError e) {
            // When memory runs out, the unrotated original is returned and is still valid.
            return bitmap;
        }
    }

    public static boolean isSupported(String value, List<String> supported) {
        return value != null && supported != null && supported.contains(value);
    }

    public static boolean isFocusAreaSupported(Camera.Parameters parameters) {
        // Touch focus needs auto focus mode as well as at least one focus area.
        return parameters.getMaxNumFocusAreas() > 0
                && isSupported(Camera.Parameters.FOCUS_MODE_AUTO, parameters.getSupportedFocusModes());
    }

    public static boolean isMeteringAreaSupported(Camera.Parameters parameters) {
        return parameters.getMaxNumMeteringAreas() > 0;
    }

    /**
     * The shown name of a setting value: the string resource named prefix + "_" + value when
     * there is one, else the value with its first letter in capitals ("cloudy-daylight" gives
     * "Cloudy daylight").
     */
    public static String getEntryText(Context context, String prefix, String value) {
        if (value == null) {
            return "";
        }
        // Resource names cannot contain '-'. For example, prefix "wb" with "cloudy-daylight" looks
        // up "wb_cloudy_daylight".
        String name = (prefix + "_" + value).replace('-', '_');
        int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
        // getIdentifier returns 0 when there is no resource with that name, and then the formatted
        // fallback is used.
        if (id != 0) {
            return context.getString(id);
        }
        String text = value.replace('-', ' ').replace('_', ' ');
        return text.isEmpty() ? text : Character.toUpperCase(text.charAt(0)) + text.substring(1);
    }

    public static List<String> getEntryTexts(Context context, List<String> values, String prefix) {
        ArrayList<String> texts = new ArrayList<>();
        // The values list must not be null. A null entry in it becomes an empty string.
        for (String value : values) {
            texts.add(getEntryText(context, prefix, value));
        }
        return texts;
    }
}
