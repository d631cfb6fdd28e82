/*
 * Classifies files by extension for icons, type names and preview checks. A static block fills two
 * category maps from the extension arrays inherited from FileUtils. matchType searches one of them
 * and folds office formats listed under spec into doc, xls and ppt. getDocumentType and isVideo
 * search the public extensionMap instead, and find nothing while it is null. isTextFile asks the
 * application for a MIME type, and isPreviewable combines these checks.
 */
package com.velvovik.cloud.util;

import android.content.Context;
import android.text.TextUtils;

import com.velvovik.cloud.GKApplication;
import com.velvovik.cloud.R;
import com.velvovik.library.util.FileUtils;

import java.util.HashMap;
import java.util.Map;

public class FileTypeUtils extends FileUtils {

    /**
     * typeExtensions has code but not program, and iconExtensions has the reverse, so one
     * extension can get a different name from getFileType than from getIconResource.
     */
    private static final HashMap<String, String[]> typeExtensions;
    private static final HashMap<String, String[]> iconExtensions;
    public static HashMap<String, String[]> extensionMap;

    static {
        typeExtensions = new HashMap<>();
        typeExtensions.put("image", imageExtensions);
        typeExtensions.put("compress", compressExtensions);
        typeExtensions.put("code", codeExtensions);
        typeExtensions.put("music", musicExtensions);
        typeExtensions.put("movie", movieExtensions);
        typeExtensions.put("document", documentExtensions);
        typeExtensions.put("spec", specExtensions);

        iconExtensions = new HashMap<>();
        iconExtensions.put("image", imageExtensions);
        iconExtensions.put("compress", compressExtensions);
        iconExtensions.put("music", musicExtensions);
        iconExtensions.put("movie", movieExtensions);
        iconExtensions.put("program", programExtensions);
        iconExtensions.put("document", documentExtensions);
        iconExtensions.put("spec", specExtensions);
    }


    /**
     * Looks up a drawable named ic_ plus the type, such as ic_image, or ic_doc for a docx found
     * under spec. getIdentifier returns 0 when no such drawable exists, which falls back to
     * ic_other.
     */
    public static int getIconResource(Context context, String extension) {
        String type = matchType(iconExtensions, extension);
        int iconId = context.getResources().getIdentifier("ic_" + type, "drawable", context.getPackageName());
        if (iconId > 0) {
            return iconId;
        } else {
            return R.drawable.ic_other;
        }
    }

    public static String getFileType(String fileName, int dirFlag) {
        // dirFlag == 1 marks a folder; every other value is matched by extension.
        if (dirFlag == 1) {
            return "folder";
        }

        return matchType(typeExtensions, fileName);
    }

    /**
     * The argument may be a whole file name that getExtension reduces, and the comparison is exact
     * and case-sensitive. HashMap order is unspecified, so an extension listed under two
     * categories gets whichever entry comes first. A spec match is folded, so docx becomes doc, et
     * becomes xls and dps becomes ppt; other spec extensions are returned as they are.
     */
    private static String matchType(HashMap<String, String[]> list, String extension) {
        extension = getExtension(extension);
        // An empty extension skips the search and gives other.
        if (extension.length() > 0) {
            for (Map.Entry<String, String[]> entry : list.entrySet()) {
                String[] exts = entry.getValue();
                for (String ext : exts) {
                    if (ext.equals(extension)) {
                        if (entry.getKey().equals("spec")) {
                            // spec 类型按办公文档类别归并
                            if (extension.equals("doc") || extension.equals("docx") || extension.equals("wps") || extension.equals("rtf")) {
                                return "doc";
                            } else if (extension.equals("xls") || extension.equals("xlsx") || extension.equals("et")) {
                                return "xls";
                            } else if (extension.equals("ppt") || extension.equals("pptx") || extension.equals("dps")) {
                                return "ppt";
                            } else {
                                return extension;
                            }
                        } else {
                            return entry.getKey();
                        }
                    }
                }
            }
        }
        return "other";
    }

    public static boolean isDesignFile(String fileName) {
        // The extension is lowercased, so PSD counts too; images count through FileUtils.isImage.
        String ext = getExtension(fileName).toLowerCase();

        if (ext.equals("ai") || ext.equals("psd") || FileUtils.isImage(fileName)) {
            return true;
        }

        return false;
    }

    public static boolean isDocument(String fileName) {
        return !TextUtils.isEmpty(getDocumentType(fileName));
    }

    public static boolean isPreviewable(String fileName) {
        // The checks stop at the first true. isDocument already runs isTextFile through
        // getDocumentType, so a text file passes only at the last check.
        if (FileTypeUtils.isDocument(fileName) || FileTypeUtils.isDesignFile(fileName) || FileTypeUtils.isViewable(fileName) ||
                isTextFile(fileName)) {
            return true;
        }

        return false;
    }


    /**
     * 获取文档类型（"doc" 或 "cad"），非文档返回空字符串
     */
    public static String getDocumentType(String fileName) {
        // Text files are excluded first, so a text extension listed under doc still gives an empty
        // string.
        if (isTextFile(fileName)) {
            return "";
        }

        if (extensionMap != null) {
            String ext = getExtension(fileName).toLowerCase();
            for (Map.Entry<String, String[]> entry : extensionMap.entrySet()) {
                // Only the doc and cad entries are searched, against the lowercased extension.
                if ((entry.getKey()).equals("doc") || (entry.getKey()).equals("cad")) {
                    String[] exts = entry.getValue();
                    for (String _ext : exts) {
                        if (_ext.equals(ext)) {
                            return entry.getKey();
                        }
                    }
                }
            }
        }
        return "";

    }

    public static boolean isGkNote(String fileName) {
        // Compared without lowercasing, unlike isDesignFile.
        return getExtension(fileName).equals("gknote");
    }


    public static boolean isTextFile(String fileName) {
        // Throws if the application instance is null; any "text/" type counts, for example
        // text/plain.
        return GKApplication.getInstance().getMimeType(fileName).contains("text/");

    }

    public static boolean isVideo(String fileName) {
        // Searches only the video entry of extensionMap, and returns false while the map is null.
        if (extensionMap != null) {
            String ext = getExtension(fileName).toLowerCase();
            for (Map.Entry<String, String[]> entry : extensionMap.entrySet()) {
                if ((entry.getKey()).equals("video")) {
                    String[] exts = entry.getValue();
                    for (String _ext : exts) {
                        if (_ext.equals(ext)) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }
}
