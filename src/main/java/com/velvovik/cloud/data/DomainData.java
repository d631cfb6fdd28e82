/*
 * Turns a request bundle into a result holding its status code and, on success, the domain string
 * taken from the JSON response.
 */
package com.velvovik.cloud.data;

import android.os.Bundle;

import org.json.JSONObject;

import com.velvovik.library.data.ResponseData;

public class DomainData extends ResponseData {

    private String domain;

    /**
     * 取出请求返回值
     */
    public static DomainData fromBundle(Bundle bundle) {
        // A parse failure is swallowed and the object is still returned with its code, but domain
        // stays null unless the code is 200 and the response parsed.
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(bundle.getString("response"));
        } catch (Exception e) {

        }
        DomainData domainData = new DomainData();
        int code = bundle.getInt("code");
        domainData.setCode(code);

        if (code == 200 && jsonObject != null) {
            domainData.setDomain(jsonObject.optString("domain"));
        }

        return domainData;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

}
