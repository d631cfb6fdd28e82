package com.velvovik.library.util;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Base64 of bytes and URL encoding of text, as the server expects them; and the escaping of chat
 * text whose characters lie beyond the Basic Multilingual Plane (emoji).
 */
public class EncodeUtils {

    public static String encode(byte[] bytes) {
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    public static byte[] decode(String base64) {
        return Base64.decode(base64, Base64.NO_WRAP);
    }

    public static String encode(String text) {
        try {
            return URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Opens and closes the escape of one character beyond the BMP in chat text. */
    private static final String CONTENT_ESCAPE_OPEN = "[u+";
    private static final String CONTENT_ESCAPE_CLOSE = "]";

    /**
     * Chat text with every character beyond the Basic Multilingual Plane (emoji and the like)
     * written as "[u+1F600]", so that it survives stores that take only 3-byte UTF-8; other text
     * is unchanged. decodeContent undoes it.
     */
    public static String encodeContent(String text) {
        if (text == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(text.length());
        int i = 0;
        while (i < text.length()) {
            int codePoint = text.codePointAt(i);
            if (Character.isSupplementaryCodePoint(codePoint)) {
                sb.append(CONTENT_ESCAPE_OPEN).append(Integer.toHexString(codePoint).toUpperCase())
                        .append(CONTENT_ESCAPE_CLOSE);
            } else {
                sb.appendCodePoint(codePoint);
            }
            i += Character.charCount(codePoint);
        }
        return sb.toString();
    }

    /**
     * Chat text with the "[u+XXXXX]" escapes of encodeContent turned back into their characters;
     * anything else (including malformed escapes) is left as it is.
     */
    public static String decodeContent(String text) {
        if (text == null || !text.contains(CONTENT_ESCAPE_OPEN)) {
            return text;
        }
        StringBuilder sb = new StringBuilder(text.length());
        int i = 0;
        while (i < text.length()) {
            int open = text.indexOf(CONTENT_ESCAPE_OPEN, i);
            if (open < 0) {
                sb.append(text, i, text.length());
                break;
            }
            sb.append(text, i, open);
            int close = text.indexOf(CONTENT_ESCAPE_CLOSE, open + CONTENT_ESCAPE_OPEN.length());
            int codePoint = -1;
            if (close > open + CONTENT_ESCAPE_OPEN.length() && close - open <= CONTENT_ESCAPE_OPEN.length() + 6) {
                try {
                    codePoint = Integer.parseInt(text.substring(open + CONTENT_ESCAPE_OPEN.length(), close), 16);
                } catch (NumberFormatException e) {
                    codePoint = -1;
                }
            }
            if (codePoint >= 0 && Character.isSupplementaryCodePoint(codePoint)) {
                sb.appendCodePoint(codePoint);
                i = close + CONTENT_ESCAPE_CLOSE.length();
            } else {
                sb.append(CONTENT_ESCAPE_OPEN);
                i = open + CONTENT_ESCAPE_OPEN.length();
            }
        }
        return sb.toString();
    }
}
