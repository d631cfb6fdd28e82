/*
 * Decodes one status response for a link into status, percent, url, server and id. It reads the
 * bundled "response" text and "code". On code 200 the five values are copied, and on any other
 * code only the inherited error code and message are set.
 */
package com.velvovik.cloud.data;

import android.os.Bundle;

import com.velvovik.library.data.ResponseData;

import org.json.JSONObject;

public class LinkStatusData extends ResponseData {
    private int status;
    private String id;
    private int percent;
    private String url;
    private String server;

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setPercent(int percent) {
        this.percent = percent;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getServer() {
        return server;
    }

    public void setServer(String server) {
        this.server = server;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * Returns null when "response" is missing or is not a JSON object. Otherwise it always returns
     * an object that carries the bundled code.
     */
    public static LinkStatusData fromBundle(Bundle bundle) {
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(bundle.getString("response"));
        } catch (Exception e) {
        }

        if (jsonObject == null) {
            return null;
        }

        LinkStatusData linkStatusData = new LinkStatusData();
        int code = bundle.getInt("code");
        linkStatusData.setCode(code);

        // Missing keys fall back to the org.json defaults. For example, a body with only status 2
        // gives percent 0, and url, server and id all "".
        if (code == 200) {
            linkStatusData.setStatus(jsonObject.optInt("status"));
            linkStatusData.setPercent(jsonObject.optInt("percent"));
            linkStatusData.setUrl(jsonObject.optString("url"));
            linkStatusData.setServer(jsonObject.optString("server"));
            linkStatusData.setId(jsonObject.optString("id"));
        } else {
            // On an error the status fields stay at their Java defaults: 0 for the ints and null
            // for the strings.
            linkStatusData.setErrorCode(jsonObject.optInt("error_code"));
            linkStatusData.setErrorMsg(jsonObject.optString("error_msg"));
        }
        return linkStatusData;
    }
}
