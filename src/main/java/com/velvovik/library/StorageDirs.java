package com.velvovik.library;

import android.os.Environment;

/**
 * Both paths are read once, when the class loads, and do not follow later storage changes.
 */
public class StorageDirs {
    //基础文件夹
    public static final String EXTERNAL_DIR = Environment.getExternalStorageDirectory().toString();
    //相机拍摄的照片文件
    public static final String DCIM_DIR = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).toString();
}
