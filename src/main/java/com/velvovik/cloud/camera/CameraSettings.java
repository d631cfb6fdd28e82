/*
 * Keeps each camera choice in the private SharedPreferences file "camera_settings". Every getter
 * reads with a fallback: the back camera, flash 0, touch-capture off, auto white balance, and no
 * picture size. Every setter writes with apply. Picture size goes through two steps. While
 * getPictureSize is null, initPictureSize picks and stores the largest supported size. Later,
 * setPictureSize applies a stored string only if the camera still lists that size.
 */
package com.velvovik.cloud.camera;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Camera;

import java.util.ArrayList;
import java.util.List;

/**
 * The camera choices kept between uses: which camera, the flash mode (0 auto, 1 on, 2 off),
 * touch-to-capture, white balance and picture size ("WIDTHxHEIGHT").
 */
public final class CameraSettings {
    private static final String PREFS = "camera_settings";
    private static final String KEY_CAMERA_ID = "camera_id";
    private static final String KEY_FLASH_MODE = "flash_mode";
    private static final String KEY_TOUCH_CAPTURE = "touch_capture";
    private static final String KEY_WHITE_BALANCE = "white_balance";
    private static final String KEY_PICTURE_SIZE = "picture_size";

    private CameraSettings() {
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static int getCameraId(Context context) {
        // The default is the constant for the back-facing camera, used here as a camera id.
        return prefs(context).getInt(KEY_CAMERA_ID, Camera.CameraInfo.CAMERA_FACING_BACK);
    }

    public static void setCameraId(Context context, int cameraId) {
        // apply writes in the background and returns at once, and later reads see the new value
        // straight away.
        prefs(context).edit().putInt(KEY_CAMERA_ID, cameraId).apply();
    }

    public static int getFlashMode(Context context) {
        // The values 0, 1 and 2 match the order of FlashModePopup's rows: auto, on, off.
        return prefs(context).getInt(KEY_FLASH_MODE, 0);
    }

    public static void setFlashMode(Context context, int mode) {
        prefs(context).edit().putInt(KEY_FLASH_MODE, mode).apply();
    }

    public static boolean isTouchCaptureEnabled(Context context) {
        return prefs(context).getBoolean(KEY_TOUCH_CAPTURE, false);
    }

    public static void setTouchCaptureEnabled(Context context, boolean enabled) {
        prefs(context).edit().putBoolean(KEY_TOUCH_CAPTURE, enabled).apply();
    }

    public static String getWhiteBalance(Context context) {
        return prefs(context).getString(KEY_WHITE_BALANCE, Camera.Parameters.WHITE_BALANCE_AUTO);
    }

    public static void setWhiteBalance(Context context, String whiteBalance) {
        prefs(context).edit().putString(KEY_WHITE_BALANCE, whiteBalance).apply();
    }

    /**
     * The chosen picture size as "WIDTHxHEIGHT", or null before one is chosen.
     */
    public static String getPictureSize(Context context) {
        return prefs(context).getString(KEY_PICTURE_SIZE, null);
    }

    public static void savePictureSize(Context context, String size) {
        prefs(context).edit().putString(KEY_PICTURE_SIZE, size).apply();
    }

    /**
     * Chooses the largest supported picture size the first time and keeps it.
     */
    public static void initPictureSize(Context context, Camera.Parameters parameters) {
        Camera.Size largest = null;
        List<Camera.Size> sizes = parameters.getSupportedPictureSizes();
        if (sizes != null) {
            for (Camera.Size size : sizes) {
                // Sizes are compared by pixel area. For example, 4000x3000 (12,000,000) beats
                // 3840x2160 (8,294,400). On a tie the earlier listed size is kept.
                if (largest == null || size.width * size.height > largest.width * largest.height) {
                    largest = size;
                }
            }
        }
        // With no supported sizes, nothing is set or saved, so getPictureSize stays null.
        if (largest != null) {
            parameters.setPictureSize(largest.width, largest.height);
            savePictureSize(context, largest.width + "x" + largest.height);
        }
    }

    /**
     * Applies a "WIDTHxHEIGHT" size when the camera supports it; returns whether it did.
     */
    public static boolean setPictureSize(String size, List<Camera.Size> supported, Camera.Parameters parameters) {
        // For "1920x1080", x is 4, giving width 1920 and height 1080. x <= 0 rejects a null
        // string, one with no 'x', and one that starts with 'x'.
        int x = size == null ? -1 : size.indexOf('x');
        if (x <= 0 || supported == null) {
            return false;
        }
        try {
            int width = Integer.parseInt(size.substring(0, x));
            int height = Integer.parseInt(size.substring(x + 1));
            for (Camera.Size s : supported) {
                if (s.width == width && s.height == height) {
                    parameters.setPictureSize(width, height);
                    return true;
                }
            }
        } catch (NumberFormatException ignored) {
        }
        return false;
    }

    /**
     * The supported picture sizes as "WIDTHxHEIGHT" entries for the quality list.
     */
    public static List<String> getPictureSizeEntries(List<Camera.Size> sizes, Context context) {
        ArrayList<String> entries = new ArrayList<>();
        if (sizes != null) {
            for (Camera.Size size : sizes) {
                // Entries keep the order of the supported list, so an entry's index matches the
                // index of its Camera.Size.
                entries.add(size.width + "x" + size.height);
            }
        }
        return entries;
    }
}
