/*
 * Orders letter strings by the rank that AppConstants.letterOrder maps each of them to.
 */
package com.velvovik.cloud.data;

import java.util.Comparator;

import com.velvovik.cloud.AppConstants;

/**
 * 按预设的字母顺序表比较两个字母，未在表中的视为相等
 */
public class LetterOrderComparator implements Comparator {

    @Override
    public int compare(Object left, Object right) {
        // Casts both arguments to String, so sorting any non-String element with this comparator
        // throws ClassCastException.
        return compareByOrder((String) left, (String) right);
    }

    /**
     * Example: if left ranks 3 and right ranks 5, the result is -1; the reverse gives 1, and equal
     * ranks give 0.
     */
    public int compareByOrder(String left, String right) {
        if (AppConstants.letterOrder.get(left) == null || AppConstants.letterOrder.get
                (right) == null) {
            return 0;
        } else {
            if (AppConstants.letterOrder.get(left) > AppConstants
                    .letterOrder.get(right)) {
                return 1;
            } else if (AppConstants.letterOrder.get(left) <
                    AppConstants.letterOrder.get(right)) {
                return -1;
            } else {
                return 0;
            }
        }
    }

}
