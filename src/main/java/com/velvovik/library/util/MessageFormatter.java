package com.velvovik.library.util;

/**
 * Tidies message text (remarks, chat messages) the same way when it is sent and when it is shown:
 * one kind of line break, no control characters, no blanks at the ends.
 */
public class MessageFormatter {

    /**
     * The text with "\r\n" and "\r" made "\n", control characters other than line breaks and tabs
     * removed, and leading and trailing blanks trimmed; "" for null.
     */
    public static String format(String text) {
        if (text == null) {
            return "";
        }
        String unified = text.replace("\r\n", "\n").replace('\r', '\n');
        StringBuilder sb = new StringBuilder(unified.length());
        for (int i = 0; i < unified.length(); i++) {
            char c = unified.charAt(i);
            if (c == '\n' || c == '\t' || !Character.isISOControl(c)) {
                sb.append(c);
            }
        }
        return sb.toString().trim();
    }
}
