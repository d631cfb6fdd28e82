/*
 * Obtains a preview URL for a stored file by finding a document-preview server, opening a
 * Socket.IO connection to it and waiting for a completion event. startPreview takes the first
 * server the API returns for the "m-doc" type and caches it in servers. connectPreviewServer then
 * builds a signed query URL from the file's extension, hash and first download URL. The progress,
 * err and connect_error listeners end the session through onPreviewUrl or showError, and both of
 * these call release to disconnect. In async mode, errors and encryption notices are posted to the
 * main looper, while onUrl runs on whichever thread delivers the socket event.
 */
package com.velvovik.cloud.manager;

import android.os.Handler;
import android.os.Looper;

import com.velvovik.cloud.GKApplication;
import com.velvovik.cloud.R;
import com.velvovik.cloud.data.ServerAddress;
import com.velvovik.cloud.data.ServerAddressListData;
import com.velvovik.cloud.util.CloudApi;
import com.velvovik.cloud.util.FileTypeUtils;
import com.velvovik.library.task.BackgroundTask;
import com.velvovik.library.util.AppLog;
import com.velvovik.library.util.TextFormatter;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import org.json.JSONException;
import org.json.JSONObject;

public class PreviewHelper {
    /**
     * Used both as the key into servers and as the type argument to getServers.
     */
    private final String docType = "m-doc";
    /**
     * Filled by startPreview and set back to null by connectErrorListener after repeated connect
     * errors, so the next startPreview fetches the server list again.
     */
    private HashMap<String, ServerAddress> servers;
    private Socket socket;
    private int libraryId;
    private String fileHash;
    private String fileName;
    private PreviewCallback callback;
    private boolean isAsync;
    /**
     * startPreview does not reset this count, so connect errors from earlier runs on the same
     * instance still count toward the limit.
     */
    private int retryCount = 0;
    /**
     * Bound to the main looper, so Runnables posted here run on the UI thread.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());


    public PreviewHelper(String fileName, String fileHash, int libraryId) {
        this.fileName = fileName;
        this.libraryId = libraryId;
        this.fileHash = fileHash;
    }

    /**
     * The server lookup and getServers run and return their results on the calling thread;
     * previewAsync moves this work off the main thread. If canPreview returns false, nothing
     * further happens and no callback fires.
     */
    public void startPreview(PreviewCallback callback) {
        this.callback = callback;
        if (!callback.canPreview()) {
            return;
        }
        // The server list is fetched only when no m-doc entry is cached. Otherwise the cached
        // server is reused and the connection starts directly.
        if (null == servers || null == servers.get(docType)) {
            if (TextFormatter.isNetworkAvailable()) {
                // The result of getMountById is dereferenced without a check, so libraryId must
                // name a known mount.
                final String path = MountDataBaseManager.getInstance().getMountById(libraryId).getStoragePoint();
                final ServerAddressListData serversObject = CloudApi.getInstance().getServers(docType, path);
                // Any code other than 200 reports the API's own error message. A 200 with an empty
                // list reports that no preview server is available.
                if (serversObject.getCode() == 200) {
                    ArrayList<ServerAddress> servers = serversObject.getServers();
                    if (servers.size() > 0) {
                        if (null == this.servers) {
                            this.servers = new HashMap<>();
                        }
                        // Only the first server in the list is used; the others are ignored.
                        ServerAddress serverAddress = servers.get(0);
                        this.servers.put(docType, serverAddress);
                        connectPreviewServer();
                    } else {
                        showError(GKApplication.getInstance().getString(R.string.tip_no_preview_server_available));
                    }
                } else {
                    showError(serversObject.getErrorMsg());
                }
            } else {
                showError(GKApplication.getInstance().getString(R.string.tip_net_is_not_available));
            }
        } else {
            connectPreviewServer();
        }
    }

    /**
     * Sets isAsync before the task starts, so later errors and encryption notices are posted to
     * the main thread. The flag is never cleared, so it also applies to later direct startPreview
     * calls on this instance.
     */
    public BackgroundTask previewAsync(final PreviewCallback callback) {
        isAsync = true;
        return new BackgroundTask<Void, Void, Object>() {
            @Override
            protected Object doInBackground(Void... voids) {
                startPreview(callback);
                return null;
            }
        }.execute();
    }

    private void connectPreviewServer() {
        // Only the first URL is sent to the preview server. A null or empty array reports a
        // connection failure and no socket is opened.
        String[] urls = CloudApi.getInstance().getUrlsByFileHash(libraryId, fileHash, "in");
        if (null != urls && urls.length > 0) {
            HashMap<String, String> params = new HashMap<>();
            ServerAddress serverAddress = servers.get(docType);
            String baseUrl = serverAddress.getBaseUrl();
            String ext = FileTypeUtils.getFileExtension(fileName);
            params.put("ext", ext);
            params.put("filehash", fileHash);
            params.put("url", urls[0]);
            // The signature is built while the map holds only ext, filehash and url. "sign" is
            // added afterwards, so it does not sign itself.
            String sign = CloudApi.getInstance().buildSign(params, serverAddress.getSign());
            params.put("sign", sign);
            AppLog.logWarn("PreviewHelper", "params:" + params);
            baseUrl = TextFormatter.buildUrl(baseUrl, params);
            try {
                AppLog.logWarn("PreviewHelper", "connect url:" + baseUrl);
                IO.Options opts = new IO.Options();
                // forceNew makes the client open its own connection instead of sharing one already
                // cached for the same host.
                opts.forceNew = true;
                opts.path = serverAddress.getSocketIoPath();
                opts.transports = new String[]{"websocket", "polling"};
                socket = IO.socket(baseUrl, opts);
                // The listeners are attached before connect() so that no early event is missed.
                socket.on("progress", progressListener);
                socket.on("err", errorListener);
                socket.on("connect_error", connectErrorListener);
                socket.connect();
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }
        } else {
            showError(GKApplication.getInstance().getString(R.string.tip_connect_server_failed));
        }
    }

    private Emitter.Listener connectErrorListener = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            AppLog.logWarn("PreviewHelper", "connect_error:" + args[0]);
            // retryCount goes 0→1→2→3 over the first three connect errors, and nothing else
            // happens. On the fourth error the cached server is dropped and a timeout error is
            // reported.
            if (retryCount < 3) {
                retryCount++;
            } else {
                servers = null;
                showError(GKApplication.getInstance().getString(R.string.tip_connect_out_time));
            }
        }
    };

    /**
     * In async mode release() runs at once, before the posted onError executes. release also runs
     * when callback is null.
     */
    private void showError(final String message) {
        if (null != callback) {
            if (isAsync) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onError(message);
                    }
                });
            } else {
                callback.onError(message);
            }
        }
        release();
    }

    /**
     * onUrl is called directly, even in async mode, and the socket is released right after it
     * returns.
     */
    private void onPreviewUrl(String url) {
        if (null != callback) {
            callback.onUrl(url);
        }
        release();
    }

    private Emitter.Listener progressListener = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            // The payload must be a JSONObject; any other type throws ClassCastException here.
            JSONObject jsonObject = (JSONObject) args[0];
            int isencrypted = jsonObject.optInt("isencrypted");
            AppLog.logWarn("PreviewHelper", "isencrypted: " + isencrypted);
            // An isencrypted value of 1 triggers onEncrypted, posted in async mode and called
            // directly otherwise; the socket stays open for the password. Any other
            // positive value is reported as a password error. A value of 0 or a missing value
            // means a normal progress event.
            if (isencrypted > 0) {
                if (isencrypted == 1) {
                    if (callback != null && isAsync) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onEncrypted();
                            }
                        });
                    } else if (callback != null) {
                        callback.onEncrypted();
                    }
                } else {
                    showError(GKApplication.getInstance().getString(R.string.yk_preview_file_psw_tip));
                }
            } else {
                // Progress below 100 is ignored. Only the value 100 hands over the url field, and
                // optString gives an empty string when url is absent.
                int progress = jsonObject.optInt("progress");
                if (progress == 100) {
                    onPreviewUrl(jsonObject.optString("url"));
                }
            }
        }
    };

    private Emitter.Listener errorListener = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            JSONObject jsonObject = (JSONObject) args[0];
            // getInt runs before getString. If error_msg is missing, errCode keeps its parsed
            // value and the message stays empty. If error_code is missing, both keep their
            // defaults.
            int errCode = 0;
            String errorMessage = "";
            try {
                errCode = jsonObject.getInt("error_code");
                errorMessage = jsonObject.getString("error_msg");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            AppLog.logWarn("PreviewHelper", "err code:" + errCode + "\t errorMessage:" + errorMessage);
            showError(errorMessage);
        }
    };

    /**
     * off() with no arguments removes every listener. The socket field is not cleared, so
     * getSocket still returns the disconnected socket.
     */
    public void release() {
        if (null != socket) {
            socket.disconnect();
            socket.off("message", progressListener);
            socket.off();
        }
    }


    public Socket getSocket() {
        return socket;
    }

    /**
     * canPreview gates startPreview. Each run ends in onError or onUrl, and onEncrypted leaves the
     * socket open.
     */
    public interface PreviewCallback {
        boolean canPreview();

        void onError(String message);

        void onEncrypted();

        void onUrl(String url);
    }
}
