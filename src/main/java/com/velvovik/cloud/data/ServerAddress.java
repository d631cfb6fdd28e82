/*
 * Holds one server entry (hostnames, port, path, the https setting and a sign) and builds URLs
 * from it. getBaseUrl and getBaseUrlIn choose between HTTPS and HTTP using isHttps, the global
 * VelvovikConfig.httpsEnabled switch and a port of "0". getFullUrl, getFullUrlIn and
 * getSocketIoPath add the optional path to those results.
 */
package com.velvovik.cloud.data;

import android.text.TextUtils;

import com.velvovik.cloud.VelvovikConfig;

import org.json.JSONObject;

public class ServerAddress {

    private String hostname;
    private String hostnameIn;
    private String port;
    private String path;
    private String sign;
    private String https;

    public void setPort(String port) {
        this.port = port;
    }

    public String getSign() {
        return sign;
    }

    public void setSign(String sign) {
        this.sign = sign;
    }

    /**
     * Requires a non-null object; a null argument throws NullPointerException at the first
     * optString. Missing keys become "", and "hostname-in" fills the separate hostnameIn.
     */
    public static ServerAddress fromJson(JSONObject jsonObject) {
        ServerAddress serverAddressData = new ServerAddress();
        serverAddressData.setHostname(jsonObject.optString("hostname"));
        serverAddressData.setHostnameIn(jsonObject.optString("hostname-in"));
        serverAddressData.setPath(jsonObject.optString("path"));
        serverAddressData.setPort(jsonObject.optString("port"));
        serverAddressData.https = jsonObject.optString("https");
        serverAddressData.setSign(jsonObject.optString("sign"));
        return serverAddressData;
    }

    public ServerAddress() {
    }

    /**
     * True only for text that parses to a positive integer. For example, "443" gives true, while
     * "0", "-1", "abc" and "" give false. The parse failure for "abc" is caught and printed.
     */
    public boolean isHttps() {
        if (!TextUtils.isEmpty(https)) {
            try {
                int value = Integer.parseInt(https);
                if (value > 0) {
                    return true;
                }
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Adds "/" plus the path only when path is not empty. For example, hostname h, port "8080" and
     * path "api" give http, then h:8080/api.
     */
    public String getFullUrl() {
        return getBaseUrl() + (TextUtils.isEmpty(path) ? "" : ("/" + path));
    }

    public String getFullUrlIn() {
        return getBaseUrlIn() + (TextUtils.isEmpty(path) ? "" : ("/" + path));
    }

    public String getBaseUrl() {
        // Port "0" forces HTTPS even when VelvovikConfig.httpsEnabled is off. The HTTPS port comes from
        // the https field, and 443 is left out.
        if ((VelvovikConfig.httpsEnabled && isHttps()) || String.valueOf(port).equals("0")) {
            return "https://" + hostname + (TextUtils.isEmpty(https) ? "" : (https.equals("443") ? "" : (":" + https)));
        }
        // The HTTP branch uses port. Port "80" and an empty port add no port suffix, while any
        // other value, such as "8080", is appended after a colon.
        return "http://" + hostname + (TextUtils.isEmpty(port) ? "" : (port.equals("80") ? "" : (":" + port)));
    }

    /**
     * Works like getBaseUrl but uses hostnameIn. Both methods apply the same HTTPS rule, so the
     * two URLs always share one scheme.
     */
    public String getBaseUrlIn() {
        if ((VelvovikConfig.httpsEnabled && isHttps()) || String.valueOf(port).equals("0")) {
            return "https://" + hostnameIn + (TextUtils.isEmpty(https) ? "" : (https.equals("443") ? "" : (":" + https)));
        }
        return "http://" + hostnameIn + (TextUtils.isEmpty(port) ? "" : (port.equals("80") ? "" : (":" + port)));
    }

    public void setHostname(String hostname) {
        this.hostname = hostname;
    }

    public void setHostnameIn(String hostnameIn) {
        this.hostnameIn = hostnameIn;
    }

    /**
     * A path of "api" gives "/api/socket.io", and an empty path gives "/socket.io".
     */
    public String getSocketIoPath() {
        return (TextUtils.isEmpty(path) ? "" : ("/" + path)) + "/socket.io";
    }

    public void setPath(String path) {
        this.path = path;
    }

}
