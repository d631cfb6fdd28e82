/*
 * Decodes the response to a share-link request. It keeps the returned link together with the share
 * id and FileItem2 that the caller supplies, so all three stay tied to one result.
 */
package com.velvovik.cloud.data;

import android.os.Bundle;

import com.velvovik.library.data.ResponseData;

import org.json.JSONObject;

public class ShareLinkData extends ResponseData {

    private int shareId;
    private String link;
    private FileItem2 info;

    /**
     * Returns null when "response" is missing or is not a JSON object. The shareId and item come
     * from the caller and are stored only on code 200. On an error response getShareId returns 0
     * and getInfo returns null.
     */
    public static ShareLinkData fromBundle(Bundle bundle, int shareId, FileItem2 item) {

        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(bundle.getString("response"));
        } catch (Exception e) {
        }
        if (jsonObject == null) {
            return null;
        }

        ShareLinkData shareLinkData = new ShareLinkData();
        int code = bundle.getInt("code");
        shareLinkData.setCode(code);

        if (code == 200) {
            shareLinkData.shareId = shareId;
            shareLinkData.link = jsonObject.optString("link");
            shareLinkData.info = item;
        } else {
            shareLinkData.setErrorMsg(jsonObject.optString("error_msg"));
            shareLinkData.setErrorCode(jsonObject.optInt("error_code"));
        }
        return shareLinkData;
    }

    public int getShareId() {
        return shareId;
    }

    public String getLink() {
        return link;
    }

    public FileItem2 getInfo() {
        return info;
    }
}
