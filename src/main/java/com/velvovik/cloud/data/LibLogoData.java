/*
 * Holds a library logo choice with its URL, description and value, parsed from a JSON object or
 * built directly, and exposes the URL through the ImageSource interface.
 */
package com.velvovik.cloud.data;

import com.velvovik.library.data.ImageSource;
import com.velvovik.library.data.ResponseData;

import org.json.JSONObject;

public class LibLogoData extends ResponseData implements ImageSource {

    private static final String KEY_URL = "url";
    private static final String KEY_DESC = "description";
    private static final String KEY_VALUE = "value";

    private String url;
    private String description;
    private String value;

    public LibLogoData() {
    }

    /**
     * Arguments come as url, description, value; each is assigned to its field by name.
     */
    public LibLogoData(String url, String description, String value) {
        this.url = url;
        this.value = value;
        this.description = description;
    }

    /**
     * Returns null for a null object; missing keys become "".
     */
    public static LibLogoData create(JSONObject obj) {

        if (obj == null) {
            return null;
        }

        LibLogoData data = new LibLogoData();
        data.setUrl(obj.optString(KEY_URL));
        data.setDescription(obj.optString(KEY_DESC));
        data.setValue(obj.optString(KEY_VALUE));

        return data;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }


    /**
     * Reports LIBRARY whatever the url or value, and getAvatarUrl hands back the same string as
     * getUrl.
     */
    @Override
    public AvatarType getAvatarType() {
        return AvatarType.LIBRARY;
    }

    @Override
    public String getAvatarUrl() {
        return getUrl();
    }
}
