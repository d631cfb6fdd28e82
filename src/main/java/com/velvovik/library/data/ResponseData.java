package com.velvovik.library.data;

import android.os.Bundle;

import org.json.JSONObject;

/**
 * Result of a server call: the HTTP status as code, the error body's error_code and error_msg,
 * and an object a caller may attach.
 */
public class ResponseData {
    protected int code;
    protected int error_code;
    protected String error_msg;
    private Object obj;

    /**
     * Reads the Bundle that HttpUtils returns. Null when the response is not a JSON object.
     */
    public static ResponseData create(Bundle bundle) {
        JSONObject json;
        try {
            json = new JSONObject(bundle.getString("response"));
        } catch (Exception e) {
            return null;
        }
        ResponseData data = new ResponseData();
        data.setCode(bundle.getInt("code"));
        if (data.getCode() != 200) {
            data.setErrorCode(json.optInt("error_code"));
            data.setErrorMsg(json.optString("error_msg"));
        }
        return data;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public int getErrorCode() {
        return error_code;
    }

    public void setErrorCode(int errorCode) {
        this.error_code = errorCode;
    }

    public String getErrorMsg() {
        return error_msg;
    }

    public void setErrorMsg(String errorMsg) {
        this.error_msg = errorMsg;
    }

    public Object getObj() {
        return obj;
    }

    public void setObj(Object obj) {
        this.obj = obj;
    }
}
