package com.velvovik.cloud;

import android.content.Context;
import android.text.TextUtils;

import com.velvovik.cloud.util.CloudApi;
import com.velvovik.library.util.AppLog;

/**
 * Turns the server settings (SharedPreferences "server": ip_host, is_deploy, passport_host) into
 * the VelvovikConfig fields every request is built from. It runs when the application starts and
 * after each change of those settings (the start screen's address dialog, the domain found by
 * client-login, the site of a login-key sign-in, logout).
 *
 * <ul>
 * <li>With "private deployment" on and an address entered, everything (API, passport, web pages)
 * is that address. Without a scheme it is reached over http, so "127.0.0.1:8080" gives
 * http://127.0.0.1:8080.</li>
 * <li>Otherwise the enterprise domain found at sign-in (passport_host) is used, then the address
 * entered, then the public domain (VelvovikConfig.defaultDomain), over https unless the source
 * configuration forbids it (VelvovikConfig.httpsEnabled false).</li>
 * </ul>
 * An address may carry its own scheme and a path prefix ("https://drive.example.com/api").
 */
public class LoginStateHelper {

    /**
     * The OAuth client this app signs in as (client_id) and the secret every request is signed
     * with; the server must know the same pair.
     */
    public static final String CLIENT_ID = "velvovik-android";
    public static final String CLIENT_SECRET = "stub-secret-7f3a9c2e41d84b06";

    private LoginStateHelper() {
    }

    public static synchronized void updateLoginState(Context context) {
        boolean deploy = VelvovikConfig.isDeploy(context);
        String ipHost = clean(VelvovikConfig.getIpHost(context));
        String passportHost = clean(VelvovikConfig.getPassportHost(context));

        String address;
        if (deploy && !TextUtils.isEmpty(ipHost)) {
            address = ipHost;
        } else if (!TextUtils.isEmpty(passportHost)) {
            address = passportHost;
        } else if (!TextUtils.isEmpty(ipHost)) {
            address = ipHost;
        } else {
            address = VelvovikConfig.defaultDomain;
        }

        String scheme;
        String host;
        if (address.regionMatches(true, 0, "https://", 0, 8)) {
            scheme = "https://";
            host = address.substring(8);
        } else if (address.regionMatches(true, 0, "http://", 0, 7)) {
            scheme = "http://";
            host = address.substring(7);
        } else {
            scheme = (deploy && !TextUtils.isEmpty(ipHost)) || !VelvovikConfig.httpsEnabled ? "http://" : "https://";
            host = address;
        }
        while (host.endsWith("/")) {
            host = host.substring(0, host.length() - 1);
        }

        String oldBase = VelvovikConfig.urlScheme + VelvovikConfig.apiHost;
        String base = scheme + host;

        VelvovikConfig.urlScheme = scheme;
        // API host, passport host and web domain are one server here.
        VelvovikConfig.apiHost = host;
        VelvovikConfig.passportHost = host;
        VelvovikConfig.webDomain = host;
        VelvovikConfig.clientId = CLIENT_ID;
        VelvovikConfig.clientSecret = CLIENT_SECRET;
        // Signed web address (CloudApi.getSignedUrl): scheme, encoded target, token, t, n, encoded
        // sign.
        VelvovikConfig.ssoUrlFormat = "%s" + host + "/sso?url=%s&token=%s&t=%s&n=%s&sign=%s";
        // Thumbnail of a list item that came without one (FileItem2.getDownloadUrl): hash,
        // filehash, encoded name, mount id; "&big=1" is appended for the large picture.
        VelvovikConfig.thumbnailUrlFormat = base + "/thumb/%2$s?hash=%1$s&name=%3$s&mount_id=%4$s";
        // Picture sent in a chat (ChatDataBaseManager.uploadFile): filehash, extension.
        VelvovikConfig.chatImageUrlFormat = base + "/dl/%1$s/image.%2$s";
        // Member avatar: member id, enterprise id, size in pixels.
        VelvovikConfig.USER_FACE_URL = base + "/avatar/%d?ent_id=%d&size=%d";
        // Avatar of a chat sender: the encoded sender key.
        VelvovikConfig.AVATAR_URL_FORMAT = base + "/avatar/%s";
        // Second sign-in check page; the check's id is appended.
        VelvovikConfig.secondVerifyUrl = base + "/account/second_verify?id=";

        if (!base.equals(oldBase)) {
            // CloudApi reads the host once per instance.
            CloudApi.clearInstance();
        }
        AppLog.logInfo("LoginStateHelper", "server " + base + (deploy ? " (private deployment)" : ""));
    }

    private static String clean(String value) {
        return value == null ? "" : value.trim();
    }
}
