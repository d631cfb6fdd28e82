package com.velvovik.library.util;

import com.google.gson.Gson;

/**
 * Base of the app's file caches: objects kept as JSON files.
 */
public class JsonCache {
    private static final Gson GSON = new Gson();

    /**
     * The object as JSON text ("null" for null).
     */
    public static String toJson(Object object) {
        return GSON.toJson(object);
    }

    /**
     * Writes the object as JSON to the file (made with its folder when missing); false when it
     * can't be written.
     */
    public static boolean writeJson(String path, Object object) {
        return FileUtils.writeFile(path, toJson(object), "UTF-8");
    }
}
