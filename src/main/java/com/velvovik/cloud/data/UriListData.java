/*
 * Parses a reply that lists URIs, taking the array under either "uris" or "urls". The constructor
 * does all the parsing; getUris returns null when neither key is present, when the code isn't 200,
 * or when the text isn't JSON.
 */
package com.velvovik.cloud.data;

import android.os.Bundle;

import com.velvovik.library.data.ResponseData;

import org.json.JSONArray;
import org.json.JSONObject;

public class UriListData extends ResponseData {
    private String uris[];


    public UriListData(Bundle b) {
        int code = b.getInt("code");
        setCode(code);

        JSONObject jObject = null;
        try {
            jObject = new JSONObject(b.getString("response"));
        } catch (Exception e) {
        }

        if (jObject != null) {
            if (code == 200) {
                // "uris" is checked first, so when both keys exist, "urls" is ignored. optString
                // turns any non-string element into its string form.
                if (jObject.has("uris")) {
                    JSONArray uriArray = jObject.optJSONArray("uris");
                    String[] uris = new String[uriArray.length()];
                    for (int i = 0; i < uriArray.length(); i++) {
                        uris[i] = uriArray.optString(i);
                    }
                    this.uris = uris;
                } else if (jObject.has("urls")) {
                    JSONArray uriArray = jObject.optJSONArray("urls");
                    String[] uris = new String[uriArray.length()];
                    for (int i = 0; i < uriArray.length(); i++) {
                        uris[i] = uriArray.optString(i);
                    }
                    this.uris = uris;
                }
            } else {
                setErrorCode(jObject.optInt("error_code"));
                setErrorMsg(jObject.optString("error_msg"));
            }
        }
    }

    public String[] getUris() {
        return uris;
    }
}
