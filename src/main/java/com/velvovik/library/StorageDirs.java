package com.velvovik.library;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * The device folders the app stores into. Both paths are read once, when the class loads, and do
 * not follow later storage changes.
 */
public class StorageDirs {
    //基础文件夹
    public static final String EXTERNAL_DIR = Environment.getExternalStorageDirectory().toString();
    //相机拍摄的照片文件
    public static final String DCIM_DIR = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).toString();

    /**
     * The app's cache folder: on the external storage when it is mounted, else the internal one.
     */
    public static File getCacheDirectory(Context context) {
        File dir = null;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            dir = context.getExternalCacheDir();
        }
        if (dir == null) {
            dir = context.getCacheDir();
        }
        return dir;
    }
}
