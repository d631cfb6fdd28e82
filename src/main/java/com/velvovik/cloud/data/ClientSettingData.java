/*
 * Turns a client-settings response into flags and lists the app reads through getters. fromBundle
 * checks that the bundled "response" is a JSON object, and parse then does the work; fromJson
 * sends a string through the same parse as a code-200 success. A success response carries a
 * client_setting value that is itself JSON, and inside it a ui value that is JSON again. So
 * parsing goes three levels deep, and each inner level that fails to parse leaves the fields below
 * it at their defaults. An error response fills only the inherited error code and message.
 */
package com.velvovik.cloud.data;

import android.os.Bundle;

import com.velvovik.library.data.ResponseData;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ClientSettingData extends ResponseData {
    private boolean watermark;
    /**
     * Starts as an empty list from the constructor. parse replaces it only when ui holds a
     * link_expire_period array or when the response is an error, so it is not null unless a caller
     * sets null.
     */
    private ArrayList<String> linkExpirePeriods;

    private boolean accessAll = false;
    private boolean accessLib = false;
    private boolean accessPassword = false;
    /**
     * Becomes true as soon as link_access_control has at least one entry, even when none of the
     * entries is "all", "lib" or "password".
     */
    private boolean accessControlEnabled = false;
    private boolean useCustomLoginUrl;
    private String customLoginUrl;
    private String loginWithSlash;
    private boolean hideEditPassword;
    private boolean showEditPassword;
    private String source;
    private String clientSetting;
    /**
     * Holds the whole response body, and only on code 200. Since fromJson parses a body as a
     * success, fromJson(getRawJson()) builds an object with the same settings.
     */
    private String rawJson;
    private boolean forceHttp;

    public ClientSettingData(){
        linkExpirePeriods = new ArrayList<>();
    }

    public boolean isWatermark() {
        return watermark;
    }

    public void setWatermark(boolean watermark) {
        this.watermark = watermark;
    }

    public boolean isAccessControlEnabled() {
        return accessControlEnabled;
    }

    public void setAccessControlEnabled(boolean accessControlEnabled) {
        this.accessControlEnabled = accessControlEnabled;
    }

    public boolean isAccessAll() {
        return accessAll;
    }

    public void setAccessAll(boolean accessAll) {
        this.accessAll = accessAll;
    }

    public boolean isAccessLib() {
        return accessLib;
    }

    public void setAccessLib(boolean accessLib) {
        this.accessLib = accessLib;
    }

    public boolean isAccessPassword() {
        return accessPassword;
    }

    public void setAccessPassword(boolean accessPassword) {
        this.accessPassword = accessPassword;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public void setClientSetting(String clientSetting) {
        this.clientSetting = clientSetting;
    }

    public ArrayList<String> getLinkExpirePeriods() {
        return linkExpirePeriods;
    }

    public void setLinkExpirePeriods(ArrayList<String> linkExpirePeriods) {
        this.linkExpirePeriods = linkExpirePeriods;
    }

    public boolean isUseCustomLoginUrl() {
        return useCustomLoginUrl;
    }

    public void setUseCustomLoginUrl(boolean useCustomLoginUrl) {
        this.useCustomLoginUrl = useCustomLoginUrl;
    }

    public String getCustomLoginUrl() {
        return customLoginUrl;
    }

    public void setCustomLoginUrl(String customLoginUrl) {
        this.customLoginUrl = customLoginUrl;
    }

    public String getLoginWithSlash() {
        return loginWithSlash;
    }

    public void setLoginWithSlash(String loginWithSlash) {
        this.loginWithSlash = loginWithSlash;
    }

    public boolean isHideEditPassword() {
        return hideEditPassword;
    }

    public void setHideEditPassword(boolean hideEditPassword) {
        this.hideEditPassword = hideEditPassword;
    }

    public boolean isShowEditPassword() {
        return showEditPassword;
    }

    public void setShowEditPassword(boolean showEditPassword) {
        this.showEditPassword = showEditPassword;
    }

    /**
     * Returns null when the bundle has no "response" or it is not a JSON object: new
     * JSONObject(null) and bad text both throw, and the catch swallows them. On success the string
     * is parsed once more inside parse, together with the bundled "code".
     */
    public static ClientSettingData fromBundle(Bundle bundle) {

        JSONObject jsonObject = null;
        String response = null;
        try {
            response = bundle.getString("response");
            jsonObject = new JSONObject(response);
        } catch (Exception e) {
        }
        if (jsonObject == null) {
            return null;
        }
        return parse(response,bundle.getInt("code"));
    }

    private static ClientSettingData parse(String response,int code) {
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(response);
        } catch (Exception e) {
        }
        if (jsonObject == null) {
            return null;
        }

        ClientSettingData clientSettingData = new ClientSettingData();
        // The code is stored on every path, so callers can tell success from error before they
        // read any setting.
        clientSettingData.setCode(code);

        if (code == 200) {
            clientSettingData.rawJson=response;

            clientSettingData.setSource(jsonObject.optString("source"));
            // optString returns the text of a nested object as well as a plain string, so
            // client_setting parses whether it is sent as an embedded JSON string or as an object.
            // When it is absent, "" fails to parse, ziJson stays null, and only source and
            // clientSetting are filled.
            String client_setting = jsonObject.optString("client_setting");
            clientSettingData.setClientSetting(client_setting);

            JSONObject ziJson = null;
            try {
                ziJson = new JSONObject(client_setting);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (ziJson != null) {
                JSONObject uiJson = null;
                try {
                    // ui is read the same way as client_setting. If it is missing or not JSON,
                    // uiJson is null and everything except watermark keeps its default.
                    uiJson = new JSONObject(ziJson.optString("ui"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Only the value 1 counts as on. A value of 2, or a missing key, gives false. This
                // flag is set before the ui check, so it survives a bad ui value.
                clientSettingData.setWatermark(ziJson.optInt("watermark") == 1);
                if (uiJson != null) {
                    JSONArray array = uiJson.optJSONArray("link_expire_period");
                    if (array != null) {
                        ArrayList<String> expirePeriods = new ArrayList<>();
                        for (int i = 0; i < array.length(); i++) {
                            expirePeriods.add(array.optString(i));
                        }
                        clientSettingData.setLinkExpirePeriods(expirePeriods);
                    }

                    // These keys come from client_setting, not from ui, yet they are applied only
                    // inside the uiJson block. Without a valid ui they stay false or null.
                    clientSettingData.setUseCustomLoginUrl(ziJson.optInt("use_custom_login_url") == 1);
                    clientSettingData.setCustomLoginUrl(ziJson.optString("custom_login_url"));
                    clientSettingData.setLoginWithSlash(ziJson.optString("login_with_slash"));

                    // An absent force_http falls back to 0, which means off.
                    clientSettingData.setForceHttp(ziJson.optInt("force_http", 0) == 1);

                    JSONArray linkControlJsonArr = uiJson.optJSONArray("link_access_control");
                    if (linkControlJsonArr != null) {
                        ArrayList<String> linkControlArr = new ArrayList<>();
                        if(linkControlJsonArr.length() > 0){
                            clientSettingData.setAccessControlEnabled(true);
                        }
                        for (int i = 0; i < linkControlJsonArr.length(); i++) {
                            linkControlArr.add(linkControlJsonArr.optString(i));
                        }
                        // The checks are exact string matches. For example, ["all","password"]
                        // gives accessAll true, accessLib false, accessPassword true and
                        // accessControlEnabled true, while ["ALL"] turns on only
                        // accessControlEnabled.
                        clientSettingData.setAccessAll(linkControlArr.contains("all"));
                        clientSettingData.setAccessLib(linkControlArr.contains("lib"));
                        clientSettingData.setAccessPassword(linkControlArr.contains("password"));
                    }

                    // These two flags are read separately, so both can be true or both false. The
                    // code does not make them exclusive.
                    clientSettingData.setHideEditPassword(uiJson.optInt("hide_edit_password") == 1);
                    clientSettingData.setShowEditPassword(uiJson.optInt("show_edit_password") == 1);

                }
            }
        } else {
            // An error response resets the list to a new empty one, so callers can iterate it
            // without a null check.
            clientSettingData.setLinkExpirePeriods(new ArrayList<String>());
            clientSettingData.setErrorCode(jsonObject.optInt("error_code"));
            clientSettingData.setErrorMsg(jsonObject.optString("error_msg"));
        }
        return clientSettingData;
    }

    /**
     * Skips the bundle step and the code check, so any parseable JSON object is treated as a
     * successful settings body.
     */
    public static ClientSettingData fromJson(String jsonStr) {
        return parse(jsonStr,200);
    }

    public String getRawJson() {
        return rawJson;
    }

    public boolean isForceHttp() {
        return forceHttp;
    }

    public void setForceHttp(boolean forceHttp) {
        this.forceHttp = forceHttp;
    }
}
