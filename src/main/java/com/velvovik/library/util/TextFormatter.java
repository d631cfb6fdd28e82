package com.velvovik.library.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.FileProvider;
import android.text.Editable;
import android.text.format.DateUtils;
import android.text.format.Formatter;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.webkit.MimeTypeMap;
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
import com.velvovik.library.StorageDirs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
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
     * str in the normal colour, with every occurrence of keyword in str (case ignored) in the
     * highlight colour. tail (letters the caller matches on) is not shown.
     */
    public static SpannableStringBuilder getHighlightText(Context context, String str, String tail, String keyword,
                                                          int normalColorRes, int highlightColorRes) {
        SpannableStringBuilder sb = new SpannableStringBuilder();
        if (!TextUtils.isEmpty(str)) {
            sb.append(str);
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

    public static boolean isNetworkAvailable(Context context) {
        return isNetworkAvailable();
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

    /**
     * The centre square of the bitmap cut to a circle with transparent corners, as avatars are
     * shown; withBorder adds a 2dp white ring around it. The source bitmap is left as it is.
     */
    public static Bitmap toRoundedBitmap(Bitmap bitmap, Context context, boolean withBorder) {
        int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
        int left = (bitmap.getWidth() - size) / 2;
        int top = (bitmap.getHeight() - size) / 2;
        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        android.graphics.Canvas canvas = new android.graphics.Canvas(output);
        android.graphics.Paint paint = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
        android.graphics.BitmapShader shader = new android.graphics.BitmapShader(bitmap,
                android.graphics.Shader.TileMode.CLAMP, android.graphics.Shader.TileMode.CLAMP);
        Matrix shift = new Matrix();
        shift.setTranslate(-left, -top);
        shader.setLocalMatrix(shift);
        paint.setShader(shader);
        float radius = size / 2f;
        canvas.drawCircle(radius, radius, radius, paint);
        if (withBorder) {
            float stroke = 2 * context.getResources().getDisplayMetrics().density;
            android.graphics.Paint border = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
            border.setStyle(android.graphics.Paint.Style.STROKE);
            border.setColor(android.graphics.Color.WHITE);
            border.setStrokeWidth(stroke);
            canvas.drawCircle(radius, radius, radius - stroke / 2, border);
        }
        return output;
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

    public static String getVersionName(Context context) {
        return getAppVersion(context);
    }

    // ---- signing, digests and ciphers ----

    /**
     * MD5 of the UTF-8 text as lower-case hex: how lock codes and device ids are kept and compared.
     */
    public static String encode(String text) {
        if (text == null) {
            return "";
        }
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            byte[] digest = md5.digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                sb.append(String.format(Locale.US, "%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String hash(String text) {
        return encode(text);
    }

    /**
     * The password of a protected document as the preview server takes it: RC4 keyed by the
     * document's path, in Base64.
     */
    public static String encodePassword(String password, String path) {
        byte[] key = (TextUtils.isEmpty(path) ? "/" : path).getBytes(StandardCharsets.UTF_8);
        if (key.length > 256) {
            key = java.util.Arrays.copyOf(key, 256);
        }
        byte[] data = new Rc4Cipher(key).transform(password.getBytes(StandardCharsets.UTF_8));
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    /** Marks text that cipher has enciphered. */
    private static final String CIPHER_PREFIX = "rc4:";

    /**
     * Its own inverse: plain text comes back RC4-enciphered with key (Base64 behind a marker), and
     * such a result comes back as the plain text. Null and empty text give "".
     */
    public static String cipher(String text, String key) {
        if (TextUtils.isEmpty(text)) {
            return "";
        }
        Rc4Cipher rc4 = new Rc4Cipher(key.getBytes(StandardCharsets.UTF_8));
        if (text.startsWith(CIPHER_PREFIX)) {
            try {
                byte[] data = Base64.decode(text.substring(CIPHER_PREFIX.length()), Base64.NO_WRAP);
                return new String(rc4.transform(data), StandardCharsets.UTF_8);
            } catch (IllegalArgumentException e) {
                return "";
            }
        }
        byte[] data = rc4.transform(text.getBytes(StandardCharsets.UTF_8));
        return CIPHER_PREFIX + Base64.encodeToString(data, Base64.NO_WRAP);
    }

    /**
     * base with the params appended as a query string (after "?" or "&").
     */
    public static String buildUrl(String base, Map<String, String> params) {
        String query = toQueryString(params);
        if (query.isEmpty()) {
            return base;
        }
        return base + (base.contains("?") ? "&" : "?") + query;
    }

    /**
     * The key=value pairs of a query string (a leading "?" or a whole URL is allowed), URL-decoded.
     */
    public static HashMap<String, String> parseQuery(String query) {
        HashMap<String, String> result = new HashMap<>();
        if (TextUtils.isEmpty(query)) {
            return result;
        }
        int mark = query.indexOf('?');
        if (mark >= 0) {
            query = query.substring(mark + 1);
        }
        for (String pair : query.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = eq >= 0 ? pair.substring(0, eq) : pair;
            String value = eq >= 0 ? pair.substring(eq + 1) : "";
            try {
                result.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
            } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                result.put(key, value);
            }
        }
        return result;
    }

    // ---- names and text ----

    public static boolean containsIllegalChar(CharSequence name) {
        return containsSpecialChar(name);
    }

    public static boolean isInvalidFileName(String name) {
        return isInvalidName(name);
    }

    /**
     * True when the name ends with a dot, which file names may not.
     */
    public static boolean hasInvalidEnding(CharSequence name) {
        return name != null && name.toString().trim().endsWith(".");
    }

    /**
     * A name a library or a file may take: not blank, no special characters, no bad ending.
     */
    public static boolean isValidName(String name) {
        return !TextUtils.isEmpty(name) && !TextUtils.isEmpty(name.trim()) && !containsSpecialChar(name)
                && !isInvalidName(name);
    }

    /**
     * The name as typed with the surrounding blanks removed.
     */
    public static String formatName(String name) {
        return name == null ? "" : name.trim();
    }

    public static String formatFileName(String name) {
        return formatName(name);
    }

    public static boolean isEmail(String text) {
        return !TextUtils.isEmpty(text) && android.util.Patterns.EMAIL_ADDRESS.matcher(text.trim()).matches();
    }

    /**
     * A mobile number: digits, optionally after a "+" country code, 6 to 15 of them.
     */
    public static boolean isPhoneNumber(String text) {
        return !TextUtils.isEmpty(text) && text.trim().matches("\\+?[0-9]{6,15}");
    }

    /**
     * An http(s) URL.
     */
    public static boolean isUrl(String text) {
        if (TextUtils.isEmpty(text)) {
            return false;
        }
        String url = text.trim();
        String lower = url.toLowerCase(Locale.US);
        return (lower.startsWith("http://") || lower.startsWith("https://"))
                && android.util.Patterns.WEB_URL.matcher(url).matches();
    }

    public static boolean isWebUrl(String text) {
        return isUrl(text);
    }

    /**
     * A server address as typed: a host (name or IP, with an optional port and path), with or
     * without http(s)://.
     */
    public static boolean isValidUrl(String text) {
        return !TextUtils.isEmpty(text) && android.util.Patterns.WEB_URL.matcher(text.trim()).matches();
    }

    /**
     * The items joined with separator between them; null items are written as "".
     */
    public static String join(Object[] items, String separator) {
        if (items == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < items.length; i++) {
            if (i > 0) {
                sb.append(separator);
            }
            sb.append(items[i] == null ? "" : items[i]);
        }
        return sb.toString();
    }

    public static String join(Iterable<?> items, String separator) {
        if (items == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        boolean first = true;
        for (Object item : items) {
            if (!first) {
                sb.append(separator);
            }
            first = false;
            sb.append(item == null ? "" : item);
        }
        return sb.toString();
    }

    /**
     * The names joined with separator; "" for an empty list.
     */
    public static String formatNames(Context context, List<String> names, String separator) {
        return join(names, separator);
    }

    /**
     * Each key shown by its string resource in labels (keys without one are shown as they are),
     * joined with ", ".
     */
    public static String formatList(Context context, List<String> keys, Map<String, Integer> labels) {
        ArrayList<String> texts = new ArrayList<>();
        if (keys != null) {
            for (String key : keys) {
                Integer res = labels == null ? null : labels.get(key);
                texts.add(res != null ? context.getString(res) : key);
            }
        }
        return join(texts, ", ");
    }

    /**
     * text in the normal colour with every occurrence of keyword (case ignored) in the highlight
     * colour.
     */
    public static SpannableStringBuilder highlightKeyword(Context context, String text, String keyword,
                                                          int normalColorRes, int highlightColorRes) {
        return getHighlightText(context, text, null, keyword, normalColorRes, highlightColorRes);
    }

    public static SpannableStringBuilder highlightKeyword(Context context, String text, String tail, String keyword,
                                                          int normalColorRes, int highlightColorRes) {
        return getHighlightText(context, text, tail, keyword, normalColorRes, highlightColorRes);
    }

    public static SpannableStringBuilder getHighlightText(Context context, String text, String keyword,
                                                          int normalColorRes, int highlightColorRes) {
        return getHighlightText(context, text, null, keyword, normalColorRes, highlightColorRes);
    }

    /**
     * text in the normal colour with part (its first occurrence) in the highlight colour.
     */
    public static SpannableStringBuilder buildColoredText(Context context, String text, String part,
                                                          int normalColorRes, int highlightColorRes) {
        SpannableStringBuilder sb = new SpannableStringBuilder(text == null ? "" : text);
        sb.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, normalColorRes)), 0, sb.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        int from = TextUtils.isEmpty(part) ? -1 : sb.toString().indexOf(part);
        if (from >= 0) {
            sb.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, highlightColorRes)), from,
                    from + part.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return sb;
    }

    /**
     * content with the characters from start to end in color (an ARGB value) and in the Typeface
     * style (1 bold, 2 italic); out-of-range bounds are clipped.
     */
    public static SpannableStringBuilder buildColorSpan(String content, int color, int style, int start, int end) {
        SpannableStringBuilder sb = new SpannableStringBuilder(content == null ? "" : content);
        int from = Math.max(0, Math.min(start, sb.length()));
        int to = Math.max(from, Math.min(end, sb.length()));
        sb.setSpan(new ForegroundColorSpan(color), from, to, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        if (style != 0) {
            sb.setSpan(new StyleSpan(style), from, to, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return sb;
    }

    /**
     * content in the normal colour with every "@name" of mentions in the highlight colour.
     */
    public static SpannableStringBuilder highlightMentions(Context context, String content, List<String> mentions,
                                                           int normalColorRes, int highlightColorRes) {
        SpannableStringBuilder sb = new SpannableStringBuilder(content == null ? "" : content);
        sb.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, normalColorRes)), 0, sb.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        if (mentions == null) {
            return sb;
        }
        String text = sb.toString();
        for (String name : mentions) {
            if (TextUtils.isEmpty(name)) {
                continue;
            }
            String mention = name.startsWith("@") ? name : "@" + name;
            int from = text.indexOf(mention);
            while (from >= 0) {
                sb.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, highlightColorRes)), from,
                        from + mention.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                from = text.indexOf(mention, from + mention.length());
            }
        }
        return sb;
    }

    // ---- dates, times and sizes ----

    /**
     * The current time in milliseconds.
     */
    public static long getCurrentTime() {
        return System.currentTimeMillis();
    }

    /**
     * The current time in milliseconds.
     */
    public static long getTimeStamp() {
        return System.currentTimeMillis();
    }

    /**
     * The current time in seconds, as the server's datelines and signed URLs count it.
     */
    public static long getTimestamp() {
        return System.currentTimeMillis() / 1000L;
    }

    /**
     * The current time in seconds.
     */
    public static long now() {
        return getTimestamp();
    }

    /**
     * The time (milliseconds) in the SimpleDateFormat pattern, in the device's time zone.
     */
    public static String formatDate(long millis, String pattern, Context context) {
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(millis));
    }

    public static String formatTime(long millis, String pattern, Context context) {
        return formatDate(millis, pattern, context);
    }

    /**
     * A dateline in seconds as "yyyy-MM-dd HH:mm".
     */
    public static String formatDate(long seconds) {
        return formatDate(seconds * 1000L, "yyyy-MM-dd HH:mm", null);
    }

    /**
     * A dateline in seconds as "yyyy-MM-dd HH:mm".
     */
    public static String formatDateTime(long seconds) {
        return formatDate(seconds);
    }

    /**
     * A time in milliseconds as "yyyy-MM-dd HH:mm".
     */
    public static String formatTime(long millis) {
        return formatDate(millis, "yyyy-MM-dd HH:mm", null);
    }

    /**
     * A dateline (seconds or milliseconds, told apart by size) as a list shows it: the time of day
     * for today, "yesterday" and the time for yesterday, the month and day this year, else the
     * full date.
     */
    public static String formatDateline(long dateline, Context context) {
        long millis = dateline < 100000000000L ? dateline * 1000L : dateline;
        Calendar then = Calendar.getInstance();
        then.setTimeInMillis(millis);
        Calendar today = Calendar.getInstance();
        if (sameDay(then, today)) {
            return formatDate(millis, "HH:mm", context);
        }
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_YEAR, -1);
        if (sameDay(then, yesterday)) {
            Context ctx = context != null ? context : AppController.getAppContext();
            String word = ctx == null ? "Yesterday" : DateUtils.getRelativeTimeSpanString(millis,
                    System.currentTimeMillis(), DateUtils.DAY_IN_MILLIS).toString();
            return word + " " + formatDate(millis, "HH:mm", context);
        }
        if (then.get(Calendar.YEAR) == today.get(Calendar.YEAR)) {
            return formatDate(millis, "MM-dd HH:mm", context);
        }
        return formatDate(millis, "yyyy-MM-dd HH:mm", context);
    }

    public static String formatDate(long dateline, Context context) {
        return formatDateline(dateline, context);
    }

    public static String formatTime(long dateline, Context context) {
        return formatDateline(dateline, context);
    }

    private static boolean sameDay(Calendar a, Calendar b) {
        return a.get(Calendar.YEAR) == b.get(Calendar.YEAR) && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * A byte count for people, such as "1.5 MB".
     */
    public static String formatFileSize(Context context, long bytes) {
        Context ctx = context != null ? context : AppController.getAppContext();
        return Formatter.formatFileSize(ctx, Math.max(0, bytes));
    }

    public static String formatSize(Context context, long bytes) {
        return formatFileSize(context, bytes);
    }

    // ---- network ----

    public static boolean isNetworkConnected() {
        return isNetworkAvailable();
    }

    public static boolean isWifiConnected(Context context) {
        return isWifi(context);
    }

    /**
     * True when the connection in use is a mobile (cellular) one.
     */
    public static boolean isMobileNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_MOBILE;
    }

    /**
     * Whether the server's transcoding of a file can be followed now: it is polled over the
     * network.
     */
    public static boolean isTransferSupported() {
        return isNetworkAvailable();
    }

    /** Set while a changed avatar must be loaded past the image caches. */
    private static volatile boolean avatarCacheDisabled;

    /**
     * With true, avatars are fetched again instead of taken from the caches, e.g. right after the
     * user changed one.
     */
    public static void setAvatarCacheDisabled(boolean disabled) {
        avatarCacheDisabled = disabled;
    }

    public static boolean isAvatarCacheDisabled() {
        return avatarCacheDisabled;
    }

    public static boolean shouldRefreshAvatar() {
        return avatarCacheDisabled;
    }

    /**
     * The Android id of the device ("" when it is not known).
     */
    public static String getDeviceId() {
        Context context = AppController.getAppContext();
        String id = context == null ? null
                : Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }

    // ---- paths and files ----

    /**
     * The last part of a path or URL, without a trailing "/" (a folder's own name).
     */
    public static String getFileName(String path) {
        if (TextUtils.isEmpty(path)) {
            return "";
        }
        String trimmed = path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
        int slash = trimmed.lastIndexOf('/');
        return slash >= 0 ? trimmed.substring(slash + 1) : trimmed;
    }

    public static String getNameFromPath(String path) {
        return getFileName(path);
    }

    /**
     * The path of the folder holding path, without a trailing "/": "a/b/c.txt" and "a/b/c/" give
     * "a/b", and "c.txt" gives "".
     */
    public static String getParentPath(String path) {
        if (TextUtils.isEmpty(path)) {
            return "";
        }
        String trimmed = path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
        int slash = trimmed.lastIndexOf('/');
        return slash >= 0 ? trimmed.substring(0, slash) : "";
    }

    /**
     * The last part of a folder path with a "/" before it, such as "/Photos" for "a/Photos/".
     */
    public static String getFolderName(String path) {
        return "/" + getFileName(path);
    }

    /**
     * A path as shown in a title: with a leading "/" and no trailing one.
     */
    public static String getDisplayPath(String path) {
        if (TextUtils.isEmpty(path)) {
            return "/";
        }
        String trimmed = path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
        return trimmed.startsWith("/") ? trimmed : "/" + trimmed;
    }

    /**
     * The folder of the camera's photos, the default for photo sync.
     */
    public static String getDefaultPath() {
        return StorageDirs.DCIM_DIR + File.separator + "Camera";
    }

    /**
     * A folder path ending with exactly one separator.
     */
    public static String formatPath(String path) {
        if (path == null) {
            return File.separator;
        }
        String trimmed = path;
        while (trimmed.endsWith(File.separator) && trimmed.length() > 1) {
            trimmed = trimmed.substring(0, trimmed.length() - 1);
        }
        return trimmed.endsWith(File.separator) ? trimmed : trimmed + File.separator;
    }

    /**
     * Deletes one file; true when it is gone.
     */
    public static boolean deleteFile(String path) {
        if (TextUtils.isEmpty(path)) {
            return false;
        }
        File file = new File(path);
        return !file.exists() || file.delete();
    }

    /**
     * The bytes a file takes, or all files below a folder.
     */
    public static long getFileSize(File file) {
        if (file == null || !file.exists()) {
            return 0;
        }
        if (file.isFile()) {
            return file.length();
        }
        long total = 0;
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                total += getFileSize(child);
            }
        }
        return total;
    }

    /**
     * The local path of a content or file Uri (null when the provider does not tell it).
     */
    public static String getRealPath(Uri uri) {
        if (uri == null) {
            return null;
        }
        if ("file".equals(uri.getScheme()) || uri.getScheme() == null) {
            return uri.getPath();
        }
        String[] projection = {MediaStore.MediaColumns.DATA};
        try (Cursor cursor = AppController.getAppContext().getContentResolver().query(uri, projection, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int column = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                if (column >= 0) {
                    return cursor.getString(column);
                }
            }
        } catch (RuntimeException e) {
            AppLog.logError("TextFormatter", "getRealPath " + uri + ": " + e);
        }
        return null;
    }

    public static String toFilePath(Uri uri) {
        return getRealPath(uri);
    }

    /**
     * A local path from a path or a "file://" URL.
     */
    public static String toLocalPath(String path) {
        if (path != null && path.startsWith("file://")) {
            return Uri.parse(path).getPath();
        }
        return path;
    }

    /**
     * The text of an asset file in the charset; "" when it can't be read.
     */
    public static String readAsset(Context context, String name, String charset) {
        try (InputStream in = context.getAssets().open(name)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) > 0) {
                out.write(buffer, 0, count);
            }
            return out.toString(charset);
        } catch (IOException e) {
            AppLog.logError("TextFormatter", "readAsset " + name + ": " + e);
            return "";
        }
    }

    /**
     * Unpacks the zip file into the folder (made when missing); entries may not leave the folder.
     */
    public static void unzip(String zipPath, String targetDir) throws IOException {
        File target = new File(targetDir);
        target.mkdirs();
        String root = target.getCanonicalPath() + File.separator;
        try (ZipInputStream in = new ZipInputStream(new java.io.FileInputStream(zipPath))) {
            byte[] buffer = new byte[8192];
            ZipEntry entry;
            while ((entry = in.getNextEntry()) != null) {
                File out = new File(target, entry.getName());
                if (!out.getCanonicalPath().startsWith(root)) {
                    throw new IOException("zip entry outside the target: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    out.mkdirs();
                    continue;
                }
                out.getParentFile().mkdirs();
                try (FileOutputStream os = new FileOutputStream(out)) {
                    int count;
                    while ((count = in.read(buffer)) > 0) {
                        os.write(buffer, 0, count);
                    }
                }
            }
        }
    }

    /**
     * A content Uri that other apps may read for the file (the app's FileProvider), or a file Uri
     * when there is none.
     */
    private static Uri shareableUri(Context context, File file) {
        try {
            return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
        } catch (IllegalArgumentException e) {
            return Uri.fromFile(file);
        }
    }

    private static String mimeTypeOf(String path) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(Uri.encode(getFileName(path)));
        String type = extension == null ? null
                : MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase(Locale.US));
        return type == null ? "*/*" : type;
    }

    private static void startChooser(Context context, Intent intent, String title) {
        Intent chooser = Intent.createChooser(intent, title);
        if (!(context instanceof Activity)) {
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(chooser);
        } catch (ActivityNotFoundException e) {
            AppLog.logError("TextFormatter", "no app for " + intent + ": " + e);
        }
    }

    /**
     * Lets the user open the local file with an app of its type.
     */
    public static void openFile(String path) {
        Context context = AppController.getAppContext();
        Intent intent = new Intent(Intent.ACTION_VIEW);
        setIntentDataAndType(intent, context, shareableUri(context, new File(path)), mimeTypeOf(path));
        startChooser(context, intent, null);
    }

    /**
     * Lets the user send the local file to another app.
     */
    public static void sendFile(Context context, String path) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(mimeTypeOf(path));
        intent.putExtra(Intent.EXTRA_STREAM, shareableUri(context, new File(path)));
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startChooser(context, intent, null);
    }

    /**
     * Lets the user send text to another app.
     */
    public static void shareText(Context context, String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        startChooser(context, intent, null);
    }

    /**
     * Plays the audio or video at url in a player app.
     */
    public static void playMedia(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri uri = Uri.parse(url);
        String type = mimeTypeOf(uri.getPath() == null ? url : uri.getPath());
        intent.setDataAndType(uri, "*/*".equals(type) ? "video/*" : type);
        startChooser(context, intent, null);
    }

    public static void play(Context context, String url) {
        playMedia(context, url);
    }

    /**
     * Opens the mail app with the address, subject and text filled in.
     */
    public static void sendEmail(Context context, String to, String subject, String content) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + (to == null ? "" : to)));
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, content);
        startChooser(context, intent, null);
    }

    /**
     * Opens the dialer with the number.
     */
    public static void callPhone(Context context, String number) {
        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + number));
        startChooser(context, intent, null);
    }

    /**
     * Opens the messaging app with the number.
     */
    public static void sendSms(Context context, String number) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + number));
        startChooser(context, intent, null);
    }

    // ---- bitmaps ----

    public static Bitmap decodeFile(File file) {
        return decodeBitmap(file);
    }

    /**
     * The width, height and type of an image file, without decoding its pixels.
     */
    public static BitmapFactory.Options getImageBounds(File file) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        return options;
    }

    /**
     * The bitmap as PNG bytes; with recycle, the bitmap is freed afterwards.
     */
    public static byte[] bitmapToBytes(Bitmap bitmap, boolean recycle) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        if (recycle) {
            bitmap.recycle();
        }
        return out.toByteArray();
    }

    // ---- screen and keyboard ----

    public static int dpToPx(Context context, float dp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics()));
    }

    public static int dipToPx(Context context, float dp) {
        return dpToPx(context, dp);
    }

    public static void showKeyboard(Context context, View view) {
        showSoftInput(context, view);
    }

    /**
     * Hides the soft keyboard that view is typing into.
     */
    public static void hideSoftInput(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null && view != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static void hideKeyboard(Context context, View view) {
        hideSoftInput(context, view);
    }

    public static void hideSoftKeyboard(Context context, View view) {
        hideSoftInput(context, view);
    }

    /**
     * Hides the soft keyboard of the screen, whichever view has the focus.
     */
    public static void hideKeyboard(Activity activity) {
        View focus = activity.getCurrentFocus();
        hideSoftInput(activity, focus != null ? focus : activity.getWindow().getDecorView());
    }

    public static void hideSoftKeyboard(Activity activity) {
        hideKeyboard(activity);
    }
}
