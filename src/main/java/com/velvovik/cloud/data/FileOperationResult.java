/*
 * Holds the outcome of a file operation request, built by parse from a Bundle carrying the JSON
 * reply and status code, plus an ent id and path the caller supplies. On code 200 it copies the
 * file's state, hash, version and size and collects the upload server addresses; on any other code
 * it keeps only error_code and error_msg. Callers read the first upload address through
 * getFirstUpload.
 */
package com.velvovik.cloud.data;

import android.os.Bundle;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class FileOperationResult {
    private int code;
    private int errorCode;
    private String errorMsg;
    private int state;
    private String hash;
    private int version;
    private int entId;
    private String path;
    private long fileSize;
    private ArrayList<String> uploads;

    /**
     * entId and path are not read from the reply; they are passed in and stored only on success,
     * so an error result keeps their defaults of 0 and null.
     */
    public static FileOperationResult parse(Bundle bundle, int entId, String path) {
        JSONObject jObject = null;
        try {
            jObject = new JSONObject(bundle.getString("response"));
        } catch (Exception e) {
        }
        if (jObject == null) {
            // Response text that can't be parsed yields null instead of a result, so callers must
            // check for null before reading the code.
            return null;
        }
        FileOperationResult result = new FileOperationResult();
        int code = bundle.getInt("code");
        result.setCode(code);
        if (code == 200) {
            result.setState(jObject.optInt("state"));
            result.setHash(jObject.optString("hash"));
            result.setVersion(jObject.optInt("version"));
            result.setFileSize(jObject.optLong("filesize"));
            result.setEntId(entId);
            result.setPath(path);

            JSONArray uploadArray = jObject.optJSONArray("uploads");
            if (uploadArray != null) {
                ServerAddress serverAddress = null;
                ArrayList<String> uploads = new ArrayList<>();
                for (int i = 0; i < uploadArray.length(); i++) {
                    // Each entry is turned into a full URL through ServerAddress, and entries that
                    // give null are dropped, so uploads can be empty even when the array is not.
                    // If "uploads" is absent, the list stays null.
                    serverAddress = ServerAddress.fromJson(uploadArray.optJSONObject(i));
                    if (serverAddress != null) {
                        uploads.add(serverAddress.getFullUrl());
                    }
                }

                result.setUploads(uploads);
            }

        } else {
            result.setErrorCode(jObject.optInt("error_code"));
            result.setErrorMsg(jObject.optString("error_msg"));
        }
        return result;

    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public String getHash() {
        return hash;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    @Override
    public String toString() {
        return "FileOperationData [code=" + code
                + ", error_code=" + errorCode + ", error_msg=" + errorMsg + ", version=" + version + "]";
    }

    public void setEntId(int entId) {
       this.entId = entId;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public String getFirstUpload() {
        // Returns an empty string, not null, when no upload address was parsed, whether the list
        // was never set or is empty.
        return uploads != null && uploads.size() > 0 ? uploads.get(0) : "";
    }

    public void setUploads(ArrayList<String> uploads) {
        this.uploads = uploads;
    }
}
