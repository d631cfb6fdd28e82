package com.velvovik.nativelib;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Merges the dateline ranges stored for a dialog. A dialog's pieces are the ranges of message
 * datelines the app holds without gaps, written as "start-end" (ChatDataBaseManager.buildPiecesRange)
 * and joined with ",", for example "100-200,300-400". combine sorts the ranges by their start and
 * merges the ones that overlap or touch (the next range starting at most one after the current
 * end), so the result is the smallest list of disjoint ranges in ascending order, in the same
 * format. "300-400,100-200,150-250,401-500" gives "100-250,300-500".
 */
public final class PiecesCombineInvoker {

    private PiecesCombineInvoker() {
    }

    /**
     * Returns "" when the input is null, empty or holds no well-formed range. A piece that is not
     * two decimal numbers separated by "-" is skipped; a range written end first is turned round.
     */
    public static String combine(String pieces) {
        if (pieces == null || pieces.isEmpty()) {
            return "";
        }
        List<long[]> ranges = new ArrayList<>();
        for (String piece : pieces.split(",")) {
            long[] range = parseRange(piece.trim());
            if (range != null) {
                ranges.add(range);
            }
        }
        if (ranges.isEmpty()) {
            return "";
        }

        Collections.sort(ranges, new Comparator<long[]>() {
            @Override
            public int compare(long[] a, long[] b) {
                if (a[0] != b[0]) {
                    return a[0] < b[0] ? -1 : 1;
                }
                return a[1] < b[1] ? -1 : (a[1] == b[1] ? 0 : 1);
            }
        });

        StringBuilder out = new StringBuilder();
        long start = ranges.get(0)[0];
        long end = ranges.get(0)[1];
        for (int i = 1; i < ranges.size(); i++) {
            long[] next = ranges.get(i);
            // end < Long.MAX_VALUE keeps end + 1 from overflowing.
            if (next[0] <= end || (end < Long.MAX_VALUE && next[0] == end + 1)) {
                if (next[1] > end) {
                    end = next[1];
                }
            } else {
                append(out, start, end);
                start = next[0];
                end = next[1];
            }
        }
        append(out, start, end);
        return out.toString();
    }

    private static void append(StringBuilder out, long start, long end) {
        if (out.length() > 0) {
            out.append(',');
        }
        out.append(start).append('-').append(end);
    }

    /**
     * "start-end" with both parts decimal (a leading "-" marks a negative start); null when the
     * piece is not of that form.
     */
    private static long[] parseRange(String piece) {
        if (piece.isEmpty()) {
            return null;
        }
        int dash = piece.indexOf('-', 1);
        if (dash < 0) {
            return null;
        }
        try {
            long start = Long.parseLong(piece.substring(0, dash).trim());
            long end = Long.parseLong(piece.substring(dash + 1).trim());
            if (start > end) {
                long t = start;
                start = end;
                end = t;
            }
            return new long[]{start, end};
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
