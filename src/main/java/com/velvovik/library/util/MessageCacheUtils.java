package com.velvovik.library.util;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.velvovik.library.AppController;
import com.velvovik.library.data.MessageListData;

import java.io.File;

/**
 * Keeps the last page of notice messages as a JSON file in the app's cache, so the message screen
 * can show them before the server answers.
 */
public class MessageCacheUtils {
    private static final String FILE_NAME = "message_cache.json";

    private static File cacheFile() {
        return new File(AppController.getAppContext().getCacheDir(), FILE_NAME);
    }

    /**
     * The messages saved last; null when there are none or they can't be read.
     */
    public static MessageListData getMessageCache() {
        String json = FileUtils.readFile(cacheFile().getPath(), "UTF-8");
        if (json == null || json.isEmpty()) {
            return null;
        }
        try {
            return new Gson().fromJson(json, MessageListData.class);
        } catch (JsonParseException e) {
            AppLog.logError("MessageCacheUtils", "read: " + e);
            return null;
        }
    }

    /**
     * Saves the messages in place of the ones saved before; null removes the cache.
     */
    public static void saveMessageCache(MessageListData data) {
        File file = cacheFile();
        if (data == null) {
            file.delete();
            return;
        }
        if (!JsonCache.writeJson(file.getPath(), data)) {
            file.delete();
        }
    }
}
