package com.velvovik.cloud.util;

import com.velvovik.library.util.AppLog;

/**
 * Usage events, recorded in the crash reporter's log with the other remote log lines.
 */
public class StatisticsUtils {
    private static final String TAG = "statistics:";

    private StatisticsUtils() {
    }

    /**
     * The notice screen was opened.
     */
    public static void trackMessageView() {
        AppLog.logRemote(TAG, "message_view");
    }
}
