package com.velvovik.library.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.velvovik.library.AppController;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

/**
 * File helpers: reading, writing, copying and deleting files, and telling file types by their
 * extension.
 */
public class FileUtils {

    // ---- extensions by kind (lower case, without the dot) ----

    public static final String[] imageExtensions = {"jpg", "jpeg", "png", "gif", "bmp", "webp", "tif", "tiff", "ico", "heic"};
    /** Same as imageExtensions. */
    public static final String[] IMAGE_EXTENSIONS = imageExtensions;
    public static final String[] compressExtensions = {"zip", "rar", "7z", "tar", "gz", "bz2", "xz", "tgz", "iso"};
    public static final String[] codeExtensions = {"java", "c", "cpp", "h", "js", "css", "html", "htm", "xml", "json",
            "php", "py", "rb", "sh", "sql", "go", "kt", "swift", "m"};
    public static final String[] musicExtensions = {"mp3", "wav", "wma", "aac", "flac", "ogg", "m4a", "amr", "ape", "mid"};
    public static final String[] movieExtensions = {"mp4", "avi", "mov", "mkv", "wmv", "flv", "rmvb", "rm", "3gp", "m4v",
            "mpg", "mpeg", "webm", "ts"};
    public static final String[] documentExtensions = {"txt", "md", "log", "csv", "odt", "ods", "odp", "epub"};
    /** Office documents and PDF, which get their own icons ("doc", "xls", "ppt" or the extension). */
    public static final String[] specExtensions = {"doc", "docx", "wps", "rtf", "xls", "xlsx", "et", "ppt", "pptx", "dps",
            "pdf", "ai", "psd"};
    public static final String[] programExtensions = {"apk", "exe", "msi", "dmg", "ipa", "deb", "rpm", "jar", "bat"};

    /**
     * Size, content hash (SHA-1, hex), MIME type and display name of a file.
     */
    public static class FileInfo {
        public String name;
        public long size;
        public String hash;
        public String mimeType;
    }

    // ---- names and types ----

    /**
     * The extension of a file name or path, without the dot and as written ("" when there is none).
     */
    public static String getExtension(String fileName) {
        if (TextUtils.isEmpty(fileName)) {
            return "";
        }
        String name = fileName;
        int slash = name.lastIndexOf('/');
        if (slash >= 0) {
            name = name.substring(slash + 1);
        }
        int dot = name.lastIndexOf('.');
        return dot >= 0 && dot < name.length() - 1 ? name.substring(dot + 1) : "";
    }

    public static String getFileExtension(String fileName) {
        return getExtension(fileName);
    }

    private static boolean hasExtension(String fileName, String[] extensions) {
        String extension = getExtension(fileName).toLowerCase(Locale.US);
        if (extension.isEmpty()) {
            return false;
        }
        for (String candidate : extensions) {
            if (candidate.equals(extension)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isImage(String fileName) {
        return hasExtension(fileName, imageExtensions);
    }

    public static boolean isImageFile(String fileName) {
        return isImage(fileName);
    }

    public static boolean isAudioFile(String fileName) {
        return hasExtension(fileName, musicExtensions);
    }

    public static boolean isVideoFile(String fileName) {
        return hasExtension(fileName, movieExtensions);
    }

    /**
     * Files of which a thumbnail can be made: images, and the design files ai and psd.
     */
    public static boolean isThumbnailSupported(String fileName) {
        String extension = getExtension(fileName).toLowerCase(Locale.US);
        return isImage(fileName) || extension.equals("ai") || extension.equals("psd");
    }

    /**
     * Files the app shows itself: images, audio and video.
     */
    public static boolean isViewable(String fileName) {
        return isImage(fileName) || isAudioFile(fileName) || isVideoFile(fileName);
    }

    /**
     * The MIME type of a file name by its extension ("application/octet-stream" when unknown).
     */
    public static String getMimeType(String fileName) {
        String extension = getExtension(fileName).toLowerCase(Locale.US);
        String type = extension.isEmpty() ? null : MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        return type == null ? "application/octet-stream" : type;
    }

    /**
     * The file name URL-encoded for a path segment (spaces as %20).
     */
    public static String encodeFileName(String fileName) {
        try {
            return URLEncoder.encode(fileName == null ? "" : fileName, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The kind of a design file: "ai", "psd", or "" for other files.
     */
    public static String getDesignType(String fileName) {
        String extension = getExtension(fileName).toLowerCase(Locale.US);
        return extension.equals("ai") || extension.equals("psd") ? extension : "";
    }

    /**
     * The kind of file by extension: image, compress, music, movie, program, document, one of doc,
     * xls, ppt for office files, the extension for other spec files, or other.
     */
    public static String getIconType(String fileName) {
        String extension = getExtension(fileName).toLowerCase(Locale.US);
        if (hasExtension(fileName, specExtensions)) {
            if (extension.equals("doc") || extension.equals("docx") || extension.equals("wps") || extension.equals("rtf")) {
                return "doc";
            } else if (extension.equals("xls") || extension.equals("xlsx") || extension.equals("et")) {
                return "xls";
            } else if (extension.equals("ppt") || extension.equals("pptx") || extension.equals("dps")) {
                return "ppt";
            }
            return extension;
        }
        if (isImage(fileName)) {
            return "image";
        } else if (hasExtension(fileName, compressExtensions)) {
            return "compress";
        } else if (isAudioFile(fileName)) {
            return "music";
        } else if (isVideoFile(fileName)) {
            return "movie";
        } else if (hasExtension(fileName, programExtensions)) {
            return "program";
        } else if (hasExtension(fileName, documentExtensions)) {
            return "document";
        }
        return "other";
    }

    /**
     * The drawable "ic_" + getIconType(fileName), or ic_other when there is none (0 when neither
     * exists).
     */
    public static int getFileIcon(Context context, String fileName) {
        int id = context.getResources().getIdentifier("ic_" + getIconType(fileName), "drawable", context.getPackageName());
        if (id == 0) {
            id = context.getResources().getIdentifier("ic_other", "drawable", context.getPackageName());
        }
        return id;
    }

    // ---- Uris ----

    /**
     * A content Uri other apps may read for the file (through the app's FileProvider), or a file
     * Uri when the provider does not cover it.
     */
    public static Uri getUri(File file) {
        Context context = AppController.getAppContext();
        try {
            return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
        } catch (IllegalArgumentException e) {
            return Uri.fromFile(file);
        }
    }

    /**
     * The display name of a content or file Uri.
     */
    public static String getFileName(Context context, Uri uri) {
        if (uri == null) {
            return "";
        }
        if (!"content".equals(uri.getScheme())) {
            String path = uri.getPath();
            return path == null ? "" : new File(path).getName();
        }
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) {
                return cursor.getString(0);
            }
        } catch (RuntimeException e) {
            AppLog.logError("FileUtils", "getFileName " + uri + ": " + e);
        }
        String last = uri.getLastPathSegment();
        return last == null ? "" : last;
    }

    public static String getNameFromUri(Context context, Uri uri) {
        return getFileName(context, uri);
    }

    /**
     * Name, size, SHA-1 and MIME type of the file at uri, read through the content resolver; null
     * when it can't be read.
     */
    public static FileInfo getFileInfo(Context context, Uri uri) {
        FileInfo info = new FileInfo();
        info.name = getFileName(context, uri);
        String type = "content".equals(uri.getScheme()) ? context.getContentResolver().getType(uri) : null;
        info.mimeType = type != null ? type : getMimeType(info.name);
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            if (in == null) {
                return null;
            }
            MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
            byte[] buffer = new byte[8192];
            long size = 0;
            int count;
            while ((count = in.read(buffer)) > 0) {
                sha1.update(buffer, 0, count);
                size += count;
            }
            info.size = size;
            info.hash = AesEncryptor.toHex(sha1.digest());
            return info;
        } catch (IOException | NoSuchAlgorithmException | SecurityException e) {
            AppLog.logError("FileUtils", "getFileInfo " + uri + ": " + e);
            return null;
        }
    }

    // ---- reading and writing ----

    /**
     * The whole stream as bytes; the stream is closed.
     */
    public static byte[] readBytes(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) > 0) {
                out.write(buffer, 0, count);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    /**
     * The whole stream as UTF-8 text ("" when it can't be read); the stream is closed.
     */
    public static String readStream(InputStream in) {
        try {
            return new String(readBytes(in), StandardCharsets.UTF_8);
        } catch (IOException e) {
            AppLog.logError("FileUtils", "readStream: " + e);
            return "";
        }
    }

    /**
     * The text of a file in the charset; null when it can't be read.
     */
    public static String readFile(String path, String charset) {
        byte[] bytes = readFileBytes(path);
        if (bytes == null) {
            return null;
        }
        try {
            return new String(bytes, charset);
        } catch (UnsupportedEncodingException e) {
            return new String(bytes, StandardCharsets.UTF_8);
        }
    }

    /**
     * The bytes of a file; null when it can't be read.
     */
    public static byte[] readFileBytes(String path) {
        if (TextUtils.isEmpty(path) || !new File(path).isFile()) {
            return null;
        }
        try {
            return readBytes(new FileInputStream(path));
        } catch (IOException e) {
            AppLog.logError("FileUtils", "readFileBytes " + path + ": " + e);
            return null;
        }
    }

    /**
     * Writes text in the charset to the file (made with its folder when missing); false when it
     * can't be written.
     */
    public static boolean writeFile(String path, String content, String charset) {
        File file = new File(path);
        File parent = file.getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        try (OutputStream out = new FileOutputStream(file)) {
            out.write((content == null ? "" : content).getBytes(charset));
            return true;
        } catch (IOException e) {
            AppLog.logError("FileUtils", "writeFile " + path + ": " + e);
            return false;
        }
    }

    /**
     * Copies the stream into the file (made with its folder when missing); the stream is closed.
     * False when it can't be copied.
     */
    public static boolean copyToFile(InputStream in, File target) {
        File parent = target.getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        try (InputStream input = in; OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = input.read(buffer)) > 0) {
                out.write(buffer, 0, count);
            }
            return true;
        } catch (IOException e) {
            AppLog.logError("FileUtils", "copyToFile " + target + ": " + e);
            return false;
        }
    }

    public static boolean writeToFile(InputStream in, File target) {
        return copyToFile(in, target);
    }

    /**
     * Copies a file; false when it can't be copied.
     */
    public static boolean copyFile(File source, File target) {
        try {
            return copyToFile(new FileInputStream(source), target);
        } catch (IOException e) {
            AppLog.logError("FileUtils", "copyFile " + source + ": " + e);
            return false;
        }
    }

    // ---- deleting ----

    /**
     * Deletes a file, or a folder with everything in it; true when nothing of it is left.
     */
    public static boolean deleteFile(File file) {
        if (file == null || !file.exists()) {
            return true;
        }
        return file.isDirectory() ? deleteDirectory(file) : file.delete();
    }

    /**
     * Deletes a folder with everything in it; true when nothing of it is left.
     */
    public static boolean deleteDirectory(File dir) {
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.isDirectory()) {
                    deleteDirectory(child);
                } else {
                    child.delete();
                }
            }
        }
        return dir.delete() || !dir.exists();
    }
}
