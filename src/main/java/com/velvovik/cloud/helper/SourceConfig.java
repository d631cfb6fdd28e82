/*
 * Keeps the client's source settings. The bundled asset source.json names a source, and that name
 * fixes a per-source config path under the app's cloud directory. loadSourceConfig sets the global
 * source name, copies the asset to that path on first run and otherwise prefers the saved copy,
 * then turns HTTPS off when the settings force HTTP. checkLogout, readConfig and saveConfig all
 * use that path, so loadSourceConfig must run before any of them.
 */
package com.velvovik.cloud.helper;

import android.content.res.AssetManager;
import android.text.TextUtils;

import com.bugtags.library.Bugtags;
import com.velvovik.cloud.GKApplication;
import com.velvovik.cloud.VelvovikConfig;
import com.velvovik.cloud.data.ClientSettingData;
import com.velvovik.cloud.util.CloudApi;
import com.velvovik.cloud.util.FileTypeUtils;
import com.velvovik.library.BaseHttpEngine;
import com.velvovik.library.util.FileUtils;

import java.io.File;
import java.io.IOException;

public class SourceConfig {
    private String sourceName;
    private String configPath;

    private SourceConfig() {
    }

    private static class InstanceHolder {
        private static final SourceConfig INSTANCE = new SourceConfig();
    }

    public static SourceConfig getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * source.json 配置
     */
    public void loadSourceConfig() {
        AssetManager assets = GKApplication.getInstance().getAssets();
        try {
            ClientSettingData sourceConfig = ClientSettingData.fromJson(FileUtils.readStream(assets.open("source.json")));

            if (sourceConfig != null) {
                sourceName = sourceConfig.getSource();
                VelvovikConfig.sourceName = sourceConfig.getSource();
                Bugtags.setUserData("source", VelvovikConfig.sourceName);
                // For a source named s, the path is velvovikCloudDir + "config/s" + separator +
                // "source.json".
                configPath = VelvovikConfig.velvovikCloudDir + "config/" + sourceName + File.separator + "source.json";
            }
            File file = new File(configPath);
            // On first run the bundled file is copied out and the parsed asset values are used.
            // Later runs read the saved file, which saveConfig may have rewritten, and fall back
            // to the asset values only if that file parses to null.
            if (!file.exists()) {
                FileTypeUtils.copyToFile(assets.open("source.json"), file);
            } else {
                ClientSettingData fileData = SourceConfig.getInstance().readConfig();
                if (fileData != null) {
                    sourceConfig = fileData;
                }
            }
            if (sourceConfig != null) {
                // Only forcing HTTP changes the flag; otherwise httpsEnabled keeps its current
                // value and is never set to true here.
                if (sourceConfig.isForceHttp()) {
                    VelvovikConfig.httpsEnabled = false;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void checkLogout(final Callback callback) {
        CloudApi.getInstance().getConfigSourceAsync(new BaseHttpEngine.ResponseCallback() {
            @Override
            public void onResult(int requestCode, Object object, int responseCode) {
                // The request's reply arguments are not used; the decision is taken from the saved
                // config file.
                ClientSettingData clientSettingData = readConfig();
                // 1: custom login url in use, 2: otherwise
                int result = 2;
                if (clientSettingData != null) {
                    if (clientSettingData.isUseCustomLoginUrl() && !TextUtils.isEmpty(clientSettingData.getCustomLoginUrl())) {
                        String sessionUrl = clientSettingData.getCustomLoginUrl();
                        // The logout flag is appended with the right separator: path/login becomes
                        // path/login?logout=1, and path/login?a=b becomes path/login?a=b&logout=1.
                        VelvovikConfig.customLoginUrl = sessionUrl + (sessionUrl.contains("?") ? "&" : "?") + "logout=1";
                        result = 1;
                    } else if (!TextUtils.isEmpty(clientSettingData.getLoginWithSlash())) {
                        VelvovikConfig.loginWithSlash = clientSettingData.getLoginWithSlash();
                    }
                    callback.onComplete(result);
                } else {
                    callback.onComplete(2);
                }

            }
        });
    }

    public void saveConfig(String json) {
        FileTypeUtils.writeFile(configPath, json, "UTF-8");
    }

    public ClientSettingData readConfig() {
        return ClientSettingData.fromJson(FileUtils.readFile(configPath, "UTF-8"));
    }

    public interface Callback {
        void onComplete(int status);
    }
}
