package com.velvovik.library.util;

import android.text.TextUtils;

import java.util.Locale;

/**
 * The index letter and the sort key of a name, for lists grouped and sorted by name. Names that
 * do not start with a Latin letter (e.g. Chinese ones) go under '#'.
 */
public class LetterUtil {

    /**
     * "A" to "Z" for a name starting with a Latin letter (accents ignored), else "#".
     */
    public static String getLetter(String name) {
        if (TextUtils.isEmpty(name)) {
            return "#";
        }
        String first = java.text.Normalizer.normalize(name.trim(), java.text.Normalizer.Form.NFD);
        if (first.isEmpty()) {
            return "#";
        }
        char c = Character.toUpperCase(first.charAt(0));
        return c >= 'A' && c <= 'Z' ? String.valueOf(c) : "#";
    }

    public static String getIndex(String name) {
        return getLetter(name);
    }

    /**
     * A key under which names sort case-insensitively, with '#' names after the lettered ones,
     * and runs of digits in number order ("file2" before "file10").
     */
    public static String toSortKey(String name) {
        if (name == null) {
            return "";
        }
        String letter = getLetter(name);
        StringBuilder sb = new StringBuilder(name.length() + 8);
        sb.append("#".equals(letter) ? '\uffff' : letter.charAt(0));
        String lower = name.trim().toLowerCase(Locale.ROOT);
        int i = 0;
        while (i < lower.length()) {
            char c = lower.charAt(i);
            if (c >= '0' && c <= '9') {
                int end = i;
                while (end < lower.length() && lower.charAt(end) >= '0' && lower.charAt(end) <= '9') {
                    end++;
                }
                String digits = lower.substring(i, end).replaceFirst("^0+(?=.)", "");
                // the length first, so that longer numbers sort after shorter ones
                sb.append((char) ('0' + Math.min(digits.length(), 40))).append(digits);
                i = end;
            } else {
                sb.append(c);
                i++;
            }
        }
        return sb.toString();
    }
}
