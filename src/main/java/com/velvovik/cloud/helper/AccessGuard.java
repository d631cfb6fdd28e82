/*
 * A lazily created singleton that limits how many devices an account may use. checkLimit rejects
 * any OauthData reporting three or more devices and sends an account broadcast when it does.
 */
package com.velvovik.cloud.helper;

import com.velvovik.cloud.data.OauthData;
import com.velvovik.cloud.util.CloudUtils;

public class AccessGuard {

    private AccessGuard() {
    }

    private static class InstanceHolder {
        private static final AccessGuard INSTANCE = new AccessGuard();
    }

    public static AccessGuard getInstance() {
        return InstanceHolder.INSTANCE;
    }

    public boolean checkLimit(OauthData oauthData) {
        if (oauthData.getDeviceCount() >= 3) {
            CloudUtils.sendAccountBroadcast();
            return false;
        }
        return true;
    }
}
