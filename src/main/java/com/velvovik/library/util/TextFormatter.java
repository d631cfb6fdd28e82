package com.velvovik.library.util;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.velvovik.library.AppController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * The general helpers of the library and the app: text and names, signing, network state,
 * bitmaps, paths, screen and keyboard.
 */
public class TextFormatter {
    /** Characters a file or folder name may not hold. */
    private static final Pattern SPECIAL_CHARS = Pattern.compile("[\\\\/:*?\"<>|]");

    // ---- signing and encodings of the wire ----

    /**
     * Base64 of the HMAC-SHA1 of data keyed by secret: the sign parameter of every request.
     */
    public static String getSign(String data, String secret) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            return Base64.encodeToString(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The password as the login sends it: Base64 of its UTF-8 bytes.
     */
    public static String encodePassword(String password) {
        return Base64.encodeToString(password.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    /**
     * The params as a URL-encoded query string, keys in sorted order; null values are left out.
     */
    public static String toQueryString(Map<String, String> params) {
        if (params == null) {
            return "";
        }
        ArrayList<String> keys = new ArrayList<>(params.keySet());
        Collections.sort(keys);
        StringBuilder sb = new StringBuilder();
        for (String key : keys) {
            String value = params.get(key);
            if (value == null) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append('&');
            }
            try {
                sb.append(URLEncoder.encode(key, "UTF-8")).append('=').append(URLEncoder.encode(value, "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            }
        }
        return sb.toString();
    }

    // ---- names ----

    public static boolean containsSpace(String name) {
        return name != null && name.contains(" ");
    }

    public static boolean containsSpecialChar(CharSequence name) {
        return name != null && SPECIAL_CHARS.matcher(name).find();
    }

    /**
     * A name that can't be a file's: "." and "..", or one that ends with a dot.
     */
    public static boolean isInvalidName(String name) {
        String trimmed = name == null ? "" : name.trim();
        return trimmed.equals(".") || trimmed.equals("..") || trimmed.endsWith(".");
    }

    /**
     * str followed by tail, in the normal colour, with every occurrence of keyword in str (case
     * ignored) in the highlight colour.
     */
    public static SpannableStringBuilder getHighlightText(Context context, String str, String tail, String keyword,
                                                          int normalColorRes, int highlightColorRes) {
        SpannableStringBuilder sb = new SpannableStringBuilder();
        if (!TextUtils.isEmpty(str)) {
            sb.append(str);
        }
        if (!TextUtils.isEmpty(tail)) {
            sb.append(tail);
        }
        sb.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, normalColorRes)), 0, sb.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        if (!TextUtils.isEmpty(str) && !TextUtils.isEmpty(keyword)) {
            String lower = str.toLowerCase();
            String key = keyword.toLowerCase();
            int from = lower.indexOf(key);
            while (from >= 0) {
                sb.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, highlightColorRes)), from,
                        from + key.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                from = lower.indexOf(key, from + key.length());
            }
        }
        return sb;
    }

    // ---- network ----

    public static boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) AppController.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isWifi(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    // ---- files ----

    /**
     * Makes the folder and its parents when they are missing.
     */
    public static void prepareDirectory(String path) {
        File dir = new File(path);
        if (!dir.exists()) {
            dir.mkdirs();
        }
    }

    /**
     * Deletes a file, or a folder with everything in it.
     */
    public static void deletePath(String path) {
        File file = new File(path);
        if (file.isDirectory()) {
            FileUtils.deleteDirectory(file);
        } else {
            file.delete();
        }
    }

    public static void setIntentDataAndType(Intent intent, Context context, Uri uri, String type) {
        intent.setDataAndType(uri, type);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    }

    // ---- bitmaps ----

    public static Bitmap decodeBitmap(File file) {
        return BitmapFactory.decodeFile(file.getAbsolutePath());
    }

    /**
     * Decodes a file downsampled to about the screen's size.
     */
    public static Bitmap loadBitmap(File file) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        DisplayMetrics metrics = AppController.getAppContext().getResources().getDisplayMetrics();
        int sample = 1;
        while (options.outWidth / (sample * 2) >= metrics.widthPixels || options.outHeight / (sample * 2) >= metrics.heightPixels) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        return BitmapFactory.decodeFile(file.getAbsolutePath(), options);
    }

    /**
     * Writes the bitmap as a JPEG; false when it can't be written.
     */
    public static boolean saveBitmap(Bitmap bitmap, String path) {
        if (bitmap == null) {
            return false;
        }
        try (FileOutputStream out = new FileOutputStream(path)) {
            return bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            AppLog.logError("TextFormatter", "saveBitmap: " + e);
            return false;
        }
    }

    public static Bitmap rotateBitmap(Bitmap bitmap, int degrees) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    // ---- screen, keyboard, clipboard, permissions ----

    public static DisplayMetrics getScreenMetrics(Context context) {
        return context.getResources().getDisplayMetrics();
    }

    /**
     * Width of one cell of the image picker's grid: the screen split into four columns.
     */
    public static int getImageItemWidth(Activity activity) {
        return getScreenMetrics(activity).widthPixels / 4;
    }

    public static int getStatusBarHeight(Context context) {
        int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
    }

    public static void showSoftInput(Context context, View view) {
        view.requestFocus();
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    public static void copyToClipboard(Context context, String text) {
        ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (cm != null) {
            cm.setPrimaryClip(ClipData.newPlainText(null, text));
        }
    }

    /**
     * True when every permission is granted; else asks for the missing ones with requestCode and
     * returns false.
     */
    public static boolean checkPermissions(Activity activity, String[] permissions, int requestCode) {
        ArrayList<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            return true;
        }
        ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), requestCode);
        return false;
    }

    public static String getAppVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
