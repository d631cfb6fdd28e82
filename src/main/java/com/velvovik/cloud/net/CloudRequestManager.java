package com.velvovik.cloud.net;

import android.os.AsyncTask;

import com.velvovik.cloud.data.FileItem2;
import com.velvovik.cloud.util.CloudApi;
import com.velvovik.library.BaseHttpEngine;

/**
 * The share-link request of the link settings screen, made through CloudApi.createFileLink
 * (/1/file/create_file_link).
 */
public class CloudRequestManager {
    private static final CloudRequestManager instance = new CloudRequestManager();

    private CloudRequestManager() {
    }

    public static CloudRequestManager getInstance() {
        return instance;
    }

    /**
     * Creates a link to the file, reported as action 118 with a ShareLinkData whose share id is
     * shareAction (what the screen does with the link: copy, send, mail, ...).
     *
     * @param expireTime     the deadline, a seconds timestamp as text ("" for none)
     * @param permissionCode one digit per right, preview / download / upload, e.g. "110"
     * @param scope          who may open the link
     * @param expireDays     "-1" keeps the link without a deadline
     */
    public AsyncTask requestShareLink(BaseHttpEngine.ResponseCallback callback, int shareAction, FileItem2 file,
                                      String expireTime, String permissionCode, String password,
                                      String scope, String expireDays) {
        int keep = "-1".equals(expireDays) ? 1 : 0;
        return CloudApi.getInstance().createFileLink(callback, shareAction, file, "", keep == 1 ? "" : expireTime,
                permissionCode, password, scope, keep, -1);
    }
}
