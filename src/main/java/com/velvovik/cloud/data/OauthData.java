/*
 * Holds the result of an OAuth token request parsed from a request bundle: on status 200 the
 * access and refresh tokens, expiry, dateline and device count, otherwise the error and its
 * description. Unlike the other response types here it does not extend ResponseData and keeps its
 * own code field.
 */
package com.velvovik.cloud.data;

import android.os.Bundle;

import org.json.JSONObject;

public class OauthData {

    private String accessToken;
    private int expiresIn;
    private String refreshToken;
    private String errorDesc;
    private String error;
    private long dateline;
    private int deviceCount;
    /**
     * Stays 0 until fromBundle copies the bundle's code into it.
     */
    private int code = 0;

    public static OauthData fromBundle(Bundle bundle) {
        OauthData gkOauthData = null;

        JSONObject jsonObject = null;

        try {
            jsonObject = new JSONObject(bundle.getString("response"));
        } catch (Exception e) {

        }

        // Returns null when the response text cannot be parsed, so the caller then gets no code at
        // all.
        if (jsonObject == null) {
            return null;
        }

        gkOauthData = new OauthData();
        int code = bundle.getInt("code");
        gkOauthData.setCode(code);

        // Only an exact 200 counts as success; any other code, including 0 from a bundle without a
        // "code" entry, takes the error branch.
        if (code == 200) {
            gkOauthData.setAccessToken(jsonObject.optString("access_token"));
            gkOauthData.setExpiresIn(jsonObject.optInt("expires_in"));
            gkOauthData.setRefreshToken(jsonObject.optString("refresh_token"));
            gkOauthData.setDateline(jsonObject.optLong("dateline"));
            gkOauthData.setDeviceCount(jsonObject.optInt("device_count"));
        } else {
            // optString yields an empty string for absent keys, so an error body lacking these
            // fields leaves both as empty strings.
            gkOauthData.setErrorDesc(jsonObject.optString("error_description"));
            gkOauthData.setError(jsonObject.optString("error"));
        }

        return gkOauthData;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public void setExpiresIn(int expiresIn) {
        this.expiresIn = expiresIn;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }

    public String getErrorDesc() {
        return errorDesc;
    }

    public void setErrorDesc(String errorDesc) {
        this.errorDesc = errorDesc;
    }

    @Override
    public String toString() {
        // Reports code, error description and access token only; refresh token, expiry and error
        // are left out.
        return "OauthData [code=" + code + ", errorDesc=" + errorDesc + ", token=" + accessToken + "]";
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }

    public long getDateline() {
        return dateline;
    }

    public void setDateline(long dateline) {
        this.dateline = dateline;
    }

    public int getDeviceCount() {
        return deviceCount;
    }

    public void setDeviceCount(int deviceCount) {
        this.deviceCount = deviceCount;
    }
}
