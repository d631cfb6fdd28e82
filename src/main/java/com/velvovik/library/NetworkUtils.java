package com.velvovik.library;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The sync settings that network changes are checked against.
 */
public class NetworkUtils {

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences("Sync", Context.MODE_PRIVATE);
    }

    public static boolean isSyncEnabled(Context context) {
        return getBoolean(context, "SyncEnabled");
    }

    public static boolean getBoolean(Context context, String key) {
        return preferences(context).getBoolean(key, false);
    }
}
