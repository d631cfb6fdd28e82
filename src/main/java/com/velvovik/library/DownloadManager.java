package com.velvovik.library;

import android.content.Context;

import com.baidu.android.pushservice.PushManager;

/**
 * Holds the push channel's registration, so that push can be started again when the network
 * comes back.
 */
public class DownloadManager {
    private static final DownloadManager instance = new DownloadManager();
    private String pushInfo;

    public static DownloadManager getInstance() {
        return instance;
    }

    /**
     * The push registration saved by setPushInfo, or null when push was never started.
     */
    public String getPushInfo() {
        return pushInfo;
    }

    public void setPushInfo(String pushInfo) {
        this.pushInfo = pushInfo;
    }

    public void startPush(Context context) {
        PushManager.startWork(context, pushInfo);
    }
}
