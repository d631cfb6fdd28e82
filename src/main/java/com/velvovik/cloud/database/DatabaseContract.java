/*
 * Shared constants for the download provider: the content URI of its netinfo table, a status
 * check, and the states a file can be in.
 */
package com.velvovik.cloud.database;

import android.net.Uri;
import android.provider.BaseColumns;

public class DatabaseContract {
    public  static final class NetInfo implements BaseColumns {
        public static Uri CONTENT_URI = Uri.parse("content://com.velvovik.cloud.downloadprovider/netinfo");

        /**
         * Returns true for 400 through 599, the 4xx and 5xx range. For example, 404 gives true,
         * while 399 and 600 give false.
         */
        public static boolean isErrorCode(int status) {
            return status >= 400 && status < 600;
        }

    }


    public static enum FileState
    {
        UPLOADING,//正在上传
        ORG_FOLDER_CREATE,//文件树，文件夹创建
        DOWNLOADING,//正在下载
        NORMALLY,//正常
        SYNCED,//同步完成
        REMOTE,//云端
        DELETED,//删除
        DISKDELETE,//本地删除
        ADDED_UPLOAD_QUEUE,//添加到上传队列
        UPLOAD_CANCELING,//取消上传
        CACHING,//正在缓存，已缓存的文件正在修改
        UPLOADING_ERROR,//上传错误
        CACHING_ERROR,//缓存错误

    }


}
