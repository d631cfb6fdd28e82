/*
 * Keeps one Socket.IO connection to a chat server and mirrors its dialogs, messages, read marks
 * and settings into the local chat database. A connect thread looks up the server address.
 * initSocket then builds the signed socket and attaches listeners. The server's "connected" event
 * runs three cursor-based syncs, whose datelines are persisted so later connects resume from where
 * the last one stopped. Outgoing requests go through emit, which tags each payload with a session
 * id so the "response" and "err" events can find the caller's callback among recent pending
 * requests. Callbacks and delayed reconnects run on the main thread through one handler, and
 * certain error codes trigger a token refresh and a reconnect ten seconds later.
 */
package com.velvovik.cloud.auth;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.LruCache;

import com.velvovik.cloud.GKApplication;
import com.velvovik.cloud.VelvovikConfig;
import com.velvovik.cloud.R;
import com.velvovik.cloud.data.ServerAddress;
import com.velvovik.cloud.data.ServerAddressListData;
import com.velvovik.cloud.data.Dialog2;
import com.velvovik.cloud.data.DialogList;
import com.velvovik.cloud.data.DialogMessage;
import com.velvovik.cloud.data.FileListResult2;
import com.velvovik.cloud.data.DialogReadStatus;
import com.velvovik.cloud.data.DialogReadStatusListResult;
import com.velvovik.cloud.data.DialogSetting;
import com.velvovik.cloud.data.DialogSettingListResult;
import com.velvovik.cloud.data.NotificationItem;
import com.velvovik.cloud.exception.ChatAuthError;
import com.velvovik.cloud.fragmentitem.DialogFragment;
import com.velvovik.cloud.manager.ChatDataBaseManager;
import com.velvovik.cloud.manager.DataDifferentialHelper;
import com.velvovik.cloud.notification.NotificationHelper;
import com.velvovik.cloud.util.CloudApi;
import com.velvovik.cloud.util.DialogHelper;
import com.velvovik.library.BaseHttpEngine;
import com.velvovik.library.util.AppLog;
import com.velvovik.library.util.TextFormatter;
import com.google.gson.Gson;

import java.io.File;
import java.lang.ref.WeakReference;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Socket.IO Manager.
 *
 * Handles connection to the custom Socket.IO chat server via io.socket.
 * Provides: message sending (with response callback), dialog read status,
 * dialog settings, message loading, file upload.
 */
public class SocketIOManager implements ChatDataBaseManager.DynamicNoticeListener {

    /**
     * Dialog ids starting with any of these prefixes are handled as group dialogs. Their messages
     * sync in pages of 50 and go to the differential helper rather than to saveMessage or
     * insertMessagesSilently.
     */
    private static final ArrayList<String> groupPrefixes = new ArrayList<>();
    static {
        groupPrefixes.add("org:");
        groupPrefixes.add("sys_in:");
        groupPrefixes.add("ent:");
    }

    /**
     * volatile lets the double-checked locking in getInstance publish a fully constructed instance
     * to other threads. release sets it back to null.
     */
    private static volatile SocketIOManager instance;

    /**
     * The unsynchronized null test keeps later calls lock-free. The second test inside the class
     * lock stops two threads that both saw null from each creating a manager.
     */
    public static SocketIOManager getInstance() {
        if (instance == null) {
            synchronized (SocketIOManager.class) {
                if (instance == null) {
                    instance = new SocketIOManager();
                }
            }
        }
        return instance;
    }

    private SocketIOManager() {
    }

    /**
     * Precondition: dialogId is not null, since startsWith is called on it directly. Example:
     * "org:12" matches the first prefix and returns true, while "private:7" matches none and
     * returns false.
     */
    private boolean hasGroupPrefix(String dialogId) {
        for (String prefix : groupPrefixes) {
            if (dialogId.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    // ==================== Connection State ====================
    private static final int CONNECTION_STATE_CONNECTING = 0;
    /**
     * These values are kept in connectionState. Each change goes through setConnectionState, which
     * also sends an update broadcast through DialogFragment.
     */
    private static final int CONNECTION_STATE_CONNECTED = 1;
    private static final int CONNECTION_STATE_DISCONNECTED = 2;
    /**
     * Set after the post-connect sync, and also when that sync ended on a ChatAuthError. It marks
     * the end of the sync attempt, not its success.
     */
    private static final int CONNECTION_STATE_CONNECTED_SYNCED = 3;

    /**
     * Starts as connecting. closeSocket does not change it, so it keeps its last value until the
     * next connect attempt or socket event.
     */
    private int connectionState = CONNECTION_STATE_CONNECTING;

    // ==================== Response Callback ====================

    public interface ResponseCallback {
        /**
         * type is the requestType given to emit: 2 for sendMessage, 0 for setDialogRead. On
         * failure object is the sent DialogMessage; on success it is the server's parsed reply.
         * isException is true both for local send failures (errorCode 0) and for server "err"
         * events (errorCode taken from the event).
         */
        void onResult(int type, Object object, boolean isException, int errorCode);
    }

    // ==================== State ====================

    private Socket socket;
    /**
     * Thread that resolves the server and opens the socket. startConnect only starts a new one
     * while this is null, and reconnect interrupts and clears it first. A finished thread stays
     * referenced until the next reconnect.
     */
    private Thread connectThread;
    /**
     * The chosen server. reconnect clears it so the connect thread asks for the server list again.
     */
    private ServerAddress hostInfo;
    /**
     * Root URL for the HTTP endpoints, set from hostInfo in initSocket. While it is empty,
     * uploadFile, setDialogSetting and loadMessages show a connecting toast and return null.
     */
    private String baseUrl;

    /**
     * Pending sent messages keyed by session_id.
     * Maps session_id -> (request type, object, callback) for response/error matching.
     */
    private final LruCache<String, PendingRequest> pendingRequests = new LruCache<>(8);

    /**
     * Bound to the main looper. Both the reconnects it schedules and the callbacks posted through
     * it therefore run on the UI thread.
     */
    private final ReconnectHandler handler = new ReconnectHandler(this);

    /**
     * Dialog-list cursor sent to /dialogs2. It is advanced and persisted by syncDialogs, by
     * non-group messages in onMessage and by fetchDialog. initSocket resets it to 0 when the local
     * database file is missing.
     */
    private long dialogCursor;
    /**
     * Read-status cursor sent to /dialogs/read. Only syncDialogsRead advances it.
     */
    private long readCursor;
    /**
     * Settings cursor sent to /dialogs/setting. Only syncDialogsSettings advances it, so live
     * dialogSetting events do not move it.
     */
    private long settingCursor;

    /**
     * Serializes emit, so each send and its pending-request registration happen as one step
     * relative to other emits.
     */
    private final Object lock = new Object();

    /**
     * Holds the manager only weakly, so delayed messages queued on the main looper do not keep it
     * reachable. Message 0 is the delayed reconnect request.
     */
    private static class ReconnectHandler extends Handler {
        private final WeakReference<SocketIOManager> owner;

        public ReconnectHandler(SocketIOManager manager) {
            super(Looper.getMainLooper());
            owner = new WeakReference<>(manager);
        }

        @Override
        public void handleMessage(Message msg) {
            SocketIOManager manager = owner.get();
            // Only message 0 is acted on. If the account was removed during the delay, the socket
            // is closed instead of reopened.
            if (manager != null && msg.what == 0) {
                if (VelvovikConfig.hasAccount(GKApplication.getInstance())) {
                    manager.reconnect();
                } else {
                    manager.closeSocket();
                }
            }
        }
    }

    // ==================== Pending Request Tracking ====================

    private class PendingRequest {
        /**
         * Stored in pendingRequests under the session id. On error, type and object go back to the
         * callback unchanged; on success, object is replaced by the server's reply.
         */
        int type;
        Object object;
        ResponseCallback callback;

        private PendingRequest(int type, Object object, ResponseCallback callback) {
            this.type = type;
            this.object = object;
            this.callback = callback;
        }
    }

    // ==================== Socket Event Listeners ====================

    private Emitter.Listener onDisconnect = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            // Both this listener and onConnectError act only when the event carries an argument.
            // An event without arguments leaves the state unchanged.
            if (args.length > 0) {
                AppLog.logDebug("YKSocketIOManager", "disconnect:" + args[0].toString());
                setConnectionState(CONNECTION_STATE_DISCONNECTED);
            }
        }
    };

    private Emitter.Listener onConnectError = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            if (args.length > 0) {
                AppLog.logDebug("YKSocketIOManager", "connect error:" + args[0].toString());
                setConnectionState(CONNECTION_STATE_DISCONNECTED);
            }
        }
    };

    private Emitter.Listener onConnected = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            if (args.length > 0) {
                AppLog.logDebug("YKSocketIOManager", "mOnConnected:" + args[0].toString());

                // The listener is registered again on every connect, so database notices reach
                // onNotice from then on.
                ChatDataBaseManager.getInstance().setDynamicListener(SocketIOManager.this);
                setConnectionState(CONNECTION_STATE_CONNECTED);

                // Order matters: syncDialogs fills pendingMessages through syncMessagesInDialog,
                // so flushPending must run after it. These requests return their results directly,
                // so they block the thread that delivered this event until all of them finish.
                try {
                    syncDialogs();
                    syncDialogsRead();
                    syncDialogsSettings();
                    DialogFragment.sendRefreshBroadcast(GKApplication.getInstance());
                    flushPending();
                } catch (ChatAuthError error) {
                    // Each sync throws ChatAuthError(101) on codes 40101, 40102 or 40310, and the
                    // remaining steps of the try block are then skipped. Messages that were not
                    // flushed stay queued for the next connect. A reconnect is queued only if the
                    // network is up and refreshToken returns true.
                    if (error.getErrorCode() == 101 && TextFormatter.isNetworkAvailable()) {
                        if (CloudApi.getInstance().refreshToken()) {
                            // Removing any queued message 0 first keeps at most one reconnect
                            // scheduled, even if several errors arrive within the ten seconds.
                            handler.removeMessages(0);
                            handler.sendEmptyMessageDelayed(0, 10 * 1000);
                        }
                    }
                    AppLog.logError("YKSocketIOManager", "getAllDialogs:" + error.getErrorMessage());
                }

                setConnectionState(CONNECTION_STATE_CONNECTED_SYNCED);
            }
        }
    };

    private Emitter.Listener onError = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            if (args.length > 0) {
                AppLog.logDebug("YKSocketIOManager", "err:" + args[0].toString());

                try {
                    // Error payloads are JSON text. optInt yields 0 and optString yields "" when a
                    // field is absent, so an error without a session id reaches no callback.
                    JSONObject json = new JSONObject(args[0].toString());
                    final int errorCode = json.optInt("error_code");
                    final String sessionId = json.optString("session_id");

                    // If it's an auth error, try to refresh token
                    if (errorCode == 40101 || errorCode == 40102 || errorCode == 40310) {
                        CloudApi.getInstance().refreshToken();
                        // Unlike onConnected, the reconnect is queued whatever refreshToken
                        // returns.
                        handler.removeMessages(0);
                        handler.sendEmptyMessageDelayed(0, 10 * 1000);
                    }

                    // If we have a pending request for this session_id, deliver the error
                    if (!TextUtils.isEmpty(sessionId)) {
                        // The entry can be gone already, because pendingRequests keeps only the
                        // eight most recently used session ids. In that case the error is dropped.
                        final PendingRequest request = pendingRequests.get(sessionId);
                        if (request != null) {
                            final ResponseCallback callback = request.callback;
                            Runnable runnable = new Runnable() {
                                @Override
                                public void run() {
                                    if (callback != null) {
                                        callback.onResult(request.type, request.object, true, errorCode);
                                    }
                                }
                            };
                            // Posted to the main looper so callers can touch the UI inside
                            // onResult.
                            handler.post(runnable);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    AppLog.logError("YKSocketIOManager", "json excption: value:" + args[0].toString());
                }
            }
        }
    };

    private Emitter.Listener onDialogRead = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            if (args.length > 0) {
                AppLog.logDebug("YKSocketIOManager", "read:" + args[0].toString());

                String value = args[0].toString();
                try {
                    // Marks the whole dialog read locally and refreshes through scheduleUpdate.
                    // Events without a dialog_id are ignored.
                    JSONObject json = new JSONObject(value);
                    final String dialogId = json.optString("dialog_id");
                    if (!TextUtils.isEmpty(dialogId)) {
                        ChatDataBaseManager.getInstance().markDialogRead(dialogId);
                        ChatDataBaseManager.getInstance().scheduleUpdate();
                    }
                } catch (JSONException e) {
                    AppLog.logError("YKSocketIOManager", "json excption: value:" + args[0].toString());
                }
            }
        }
    };

    private Emitter.Listener onDialogSetting = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            if (args.length > 0) {
                AppLog.logDebug("YKSocketIOManager", "setting:" + args[0].toString());

                String value = args[0].toString();
                try {
                    JSONObject json = new JSONObject(value);
                    final String dialogId = json.optString("dialog_id");
                    // setting arrives as a JSON string nested inside the event, so it is parsed a
                    // second time. A missing, empty or malformed string ends the handler without
                    // changes.
                    String settingStr = json.optString("setting");

                    if (settingStr == null || settingStr.isEmpty()) {
                        return;
                    }

                    JSONObject settingJson = null;
                    try {
                        settingJson = new JSONObject(settingStr);
                    } catch (JSONException je) {
                        // malformed - ignore
                    }

                    if (settingJson == null) {
                        return;
                    }

                    // A negative value, including the -1 default for an absent key, leaves that
                    // flag as stored. A positive value means on and 0 means off. Example:
                    // {"top":1} sets top to true and leaves not-disturb unchanged.
                    int top = settingJson.optInt("top", -1);
                    int notDisturb = settingJson.optInt("not_disturb", -1);

                    // Settings for dialogs not yet in the local database are dropped rather than
                    // stored.
                    Dialog2 dialog = ChatDataBaseManager.getInstance().getDialog(dialogId);
                    if (dialog == null) {
                        return;
                    }

                    // Starting from the stored setting keeps whichever flag this event does not
                    // carry.
                    DialogSetting setting = dialog.getSettings();
                    if (setting == null) {
                        setting = new DialogSetting();
                    }

                    if (top >= 0) {
                        setting.setTop(top > 0);
                    }

                    if (notDisturb >= 0) {
                        setting.setNotDisturb(notDisturb > 0);
                    }

                    setting.setDialogId(dialogId);
                    setting.toSettingJson();

                    ChatDataBaseManager.getInstance().insertDialogSetting(setting);
                    ChatDataBaseManager.getInstance().scheduleUpdate();
                } catch (JSONException e) {
                    AppLog.logError("YKSocketIOManager", "json excption: value:" + args[0].toString());
                }
            }
        }
    };

    private Emitter.Listener onMessage = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            if (args.length > 0) {
                AppLog.logDebug("YKSocketIOManager", "message:" + args[0].toString());

                try {
                    JSONObject json = new JSONObject(args[0].toString());
                    // Payloads without an act field are ignored.
                    if (!json.has("act")) {
                        return;
                    }

                    final DialogMessage dialogMessage = DialogMessage.fromJson(json);
                    // For group dialogs, only acts listed in allActions are handled: a missing
                    // dialog is fetched, a known one only moves its last-message dateline, and in
                    // both cases the message goes to the differential helper. For other dialogs, a
                    // missing dialog is fetched and fetchDialog stores the message; a known one
                    // goes through handleIncomingMessage.
                    if (DialogMessage.isNotifyType(dialogMessage.getAct())) {
                        if (hasGroupPrefix(dialogMessage.getDialogId())) {
                            if (DialogMessage.allActions.contains(dialogMessage.getAct())) {
                                if (!ChatDataBaseManager.getInstance().hasDialog(dialogMessage.getDialogId())) {
                                    fetchDialog(dialogMessage);
                                } else {
                                    ChatDataBaseManager.getInstance().updateLastMessageDateline(dialogMessage.getDialogId(), dialogMessage.getDateline());
                                }

                                DataDifferentialHelper.getInstance().dealDataDifferentialData(dialogMessage, true);
                            }
                        } else if (!ChatDataBaseManager.getInstance().hasDialog(dialogMessage.getDialogId())) {
                            fetchDialog(dialogMessage);
                        } else {
                            handleIncomingMessage(dialogMessage);
                            // Only this non-group path advances dialogCursor here. Group messages
                            // move it only through fetchDialog or a later syncDialogs.
                            dialogCursor = dialogMessage.getDateline();
                            VelvovikConfig.setDialogDateline(GKApplication.getInstance(), dialogCursor);
                        }
                    }

                    if (DialogMessage.isEntAction(dialogMessage.getAct())) {

                    }
                } catch (JSONException e) {
                    AppLog.logError("YKSocketIOManager", "json excption: value:" + args[0].toString());
                }
            }
        }
    };

    private Emitter.Listener onResponse = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            if (args.length > 0) {
                AppLog.logDebug("YKSocketIOManager", "response:" + args[0].toString());

                try {
                    JSONObject json = new JSONObject(args[0].toString());
                    // getJSONObject throws when result is missing. The catch below then logs it
                    // and drops the response.
                    final DialogMessage dialogMessage = DialogMessage.fromJson(json.getJSONObject("result"));
                    if (dialogMessage != null) {
                        final String sessionId = json.optString("session_id");
                        // A response whose session id has no entry is parsed but not delivered.
                        // This happens when no callback was given or the entry was evicted from
                        // the eight-entry cache.
                        final PendingRequest request = pendingRequests.get(sessionId);
                        if (request != null) {
                            final ResponseCallback callback = request.callback;
                            if (request.object instanceof DialogMessage) {
                                // The reply gets the sent message's dialog id, and the session id
                                // as its local id, so the caller can match it to the local copy it
                                // created.
                                dialogMessage.setDialogId(((DialogMessage) request.object).getDialogId());
                                dialogMessage.setLocalId(sessionId);
                            }

                            Runnable runnable = new Runnable() {
                                @Override
                                public void run() {
                                    if (callback != null) {
                                        callback.onResult(request.type, dialogMessage, false, 0);
                                    }
                                }
                            };
                            handler.post(runnable);
                        }
                    }
                } catch (JSONException e) {
                    AppLog.logError("YKSocketIOManager", "json excption: value:" + args[0].toString());
                }
            }
        }
    };

    // ==================== Public API ====================

    private void initSocket() {
        // Runs on the connect thread once hostInfo is set. baseUrl is filled first, which makes
        // the HTTP helpers usable even if the socket cannot be built.
        baseUrl = hostInfo.getFullUrl();
        AppLog.logDebug("YKSocketIOManager", "initSocketConnect");

        // Without the local database file every cursor restarts at 0, so the syncs fetch from the
        // start instead of from stored datelines.
        if (isLocalDbMissing()) {
            dialogCursor = 0;
            readCursor = 0;
            settingCursor = 0;
        } else {
            dialogCursor = VelvovikConfig.getDialogDateline(GKApplication.getInstance());
            readCursor = VelvovikConfig.getReadDialogDateline(GKApplication.getInstance());
            settingCursor = VelvovikConfig.getDialogSettingDateline(GKApplication.getInstance());
        }

        long loginDateline = VelvovikConfig.getLoginDateline(GKApplication.getInstance());
        // A login dateline of 0 falls back to the current time in milliseconds. That value is what
        // goes into the signed query.
        if (loginDateline == 0) {
            loginDateline = System.currentTimeMillis();
        }
        AppLog.logDebug("YKSocketIOManager", "YKSocketIOManager: login dateline" + loginDateline);

        final IO.Options options = new IO.Options();
        // forceNew gives a new connection instead of reusing one cached for the same URL. The
        // client retries on its own with delays growing from 1 s up to 10 s, and tries websocket
        // before polling.
        options.forceNew = true;
        options.reconnection = true;
        options.path = hostInfo.getSocketIoPath();
        options.reconnectionDelay = 1000;
        options.reconnectionDelayMax = 10000;
        options.transports = new String[]{"websocket", "polling"};

        HashMap<String, String> map = new HashMap<>();
        map.put("token", CloudApi.getInstance().getToken());
        map.put("dateline", loginDateline + "");
        // The signature is computed over token and dateline before sign is added, so sign is not
        // part of what it signs.
        map.put("sign", CloudApi.getInstance().createSignature(map));
        // The query goes onto the /dialog namespace URL. The log line below prints the URL without
        // this query.
        String value = TextFormatter.buildUrl(hostInfo.getBaseUrl() + "/dialog", map);

        AppLog.logDebug("YKSocketIOManager", "connect url:" + hostInfo.getBaseUrl() + "/dialog" + ",path:" + hostInfo.getSocketIoPath());
        try {
            socket = IO.socket(value, options);
        } catch (URISyntaxException e) {
            // On a malformed URL, socket stays null because closeSocket already cleared it. The
            // connect thread then skips connect, and no listeners are attached.
            e.printStackTrace();
            return;
        }

        // Listeners are attached before the connect thread calls connect, so no early event is
        // missed. closeSocket removes these same eight.
        socket.on("disconnect", onDisconnect);
        socket.on("connect_error", onConnectError);
        socket.on("connected", onConnected);
        socket.on("err", onError);
        socket.on("dialogRead", onDialogRead);
        socket.on("dialogSetting", onDialogSetting);
        socket.on("message", onMessage);
        socket.on("response", onResponse);
    }

    /**
     * Send a message to a dialog.
     *
     * @param dialogMessage The message to send
     * @param callback      Response callback (nullable)
     * @param dialog        The dialog (not used)
     */
    public void sendMessage(DialogMessage dialogMessage, ResponseCallback callback, Dialog2 dialog) {
        // Request type 2 is what the callback later receives as type. The message's local id
        // becomes the session id that matches the server's reply.
        emit("sendMessage", dialogMessage.toMap(), dialogMessage, callback, 2);
    }

    /**
     * Mark a dialog as read.
     */
    public void setDialogRead(String dialogId) {
        HashMap<String, Object> map = new HashMap<>();
        map.put("dialog_id", dialogId);

        // This message only supplies a fresh local id to use as the session id. With no callback
        // nothing is tracked, and failures pass silently.
        DialogMessage dialogMessage = new DialogMessage();
        dialogMessage.generateLocalId();

        emit("setDialogRead", map, dialogMessage, null, 0);
    }

    private void emit(String action, HashMap<String, Object> map, DialogMessage dialogMessage, ResponseCallback callback, int requestType) {
        synchronized (lock) {
            // Both the socket and the network must be up. Otherwise nothing is queued or retried;
            // the callback learns of the failure only through the posted isException call.
            if (isConnected() && TextFormatter.isNetworkAvailable()) {
                HashMap<String, Object> payload = new HashMap<>();
                String localId = dialogMessage.getLocalId();
                // putAll runs after session_id is set, so a session_id key in map would replace
                // the local id.
                payload.put("session_id", localId);
                payload.putAll(map);

                Gson gson = new Gson();
                // The payload is sent as a single JSON string argument, not as a JSON object.
                String json = gson.toJson(payload);
                AppLog.logDebug("YKSocketIOManager", action + ":" + json);

                socket.emit(action, json);

                // Requests without a callback are not tracked, so their response and err events
                // are only logged.
                if (callback != null) {
                    pendingRequests.put(localId, new PendingRequest(requestType, dialogMessage, callback));
                }
            } else {
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) {
                            callback.onResult(requestType, dialogMessage, true, 0);
                        }
                    }
                };
                handler.post(runnable);
            }
        }
    }

    /**
     * Shares a library file with members: posts it to the chat server's /file, which sends each
     * receiver a message holding the file and the permissions granted.
     */
    public AsyncTask uploadFile(int entId, ArrayList<Integer> receivers, String fileJson, String permissionJson, String content, String deadline, BaseHttpEngine.ResponseCallback callback) {
        // An empty baseUrl means this manager has not resolved a server yet. The toast informs the
        // user, and null signals that no task was started.
        if (TextUtils.isEmpty(baseUrl)) {
            DialogHelper.showToast(R.string.tip_is_connecting_chat_service);
            return null;
        } else {
            String url = baseUrl + "/file";
            return CloudApi.getInstance().sendShareMessage(entId, url, receivers, fileJson, permissionJson, content, deadline, callback);
        }
    }

    /**
     * Update dialog settings (top / not_disturb).
     */
    public AsyncTask setDialogSetting(String dialogId, int isTop, int notDisturb, BaseHttpEngine.ResponseCallback callback) {
        AppLog.logDebug("YKSocketIOManager", "setDialogSetting");
        if (TextUtils.isEmpty(baseUrl)) {
            DialogHelper.showToast(R.string.tip_is_connecting_chat_service);
            return null;
        } else {
            // Example: dialog id org:5 gives baseUrl + /dialog/org:5/member. The id is inserted
            // unencoded.
            String url = baseUrl + String.format("/dialog/%s/member", dialogId);
            return CloudApi.getInstance().updateDialogSettings(url, isTop, notDisturb, callback);
        }
    }

    // ==================== Connection Management ====================

    public int getConnectionState() {
        return connectionState;
    }

    private void setConnectionState(int state) {
        // Every call sends the broadcast, including when the state is set to the value it already
        // has.
        this.connectionState = state;
        DialogFragment.sendUpdateBroadcast(GKApplication.getInstance());
    }

    public void tryConnect() {
        AppLog.logDebug("YKSocketIOManager", "try connect");
        // An open socket is left alone. Anything else, including a socket that exists but is not
        // connected, goes through a full reconnect with a new server lookup.
        if (socket != null && socket.connected()) {
            AppLog.logDebug("YKSocketIOManager", "is already connect");
        } else {
            reconnect();
        }
    }

    public boolean isConnected() {
        return socket != null && socket.connected();
    }

    public static void release() {
        // Only the socket is closed here. The next getInstance builds a new manager.
        if (instance != null) {
            instance.closeSocket();
            instance = null;
        }
    }

    private void closeSocket() {
        if (socket != null) {
            // Named listeners are detached before disconnect, so the disconnect fires no
            // onDisconnect and the state stays as it was. The trailing off() then drops any
            // remaining listeners.
            socket.off("message", onMessage);
            socket.off("err", onError);
            socket.off("dialogRead", onDialogRead);
            socket.off("dialogSetting", onDialogSetting);
            socket.off("connected", onConnected);
            socket.off("disconnect", onDisconnect);
            socket.off("connect_error", onConnectError);
            socket.off("response", onResponse);
            socket.disconnect();
            socket.off();
            socket = null;
        }
    }

    // ==================== Message Handlers ====================

    private void handleIncomingMessage(DialogMessage dialogMessage) {
        // Outside private: and remind: dialogs, every incoming message raises the unread count.
        // Inside them, only messages whose sender differs from the current member id do.
        if (!dialogMessage.getDialogId().startsWith("private:") && !dialogMessage.getDialogId().startsWith("remind:")) {
            ChatDataBaseManager.getInstance().increaseUnreadCount(dialogMessage.getDialogId());
        } else if (dialogMessage.getSender() != CloudApi.getInstance().getMemberId()) {
            ChatDataBaseManager.getInstance().increaseUnreadCount(dialogMessage.getDialogId());
        }

        ChatDataBaseManager.getInstance().saveMessage(dialogMessage, true);
    }

    private void fetchDialog(final DialogMessage dialogMessage) {
        // Fetches the dialog asynchronously for a message whose dialog is not stored. Nothing is
        // stored until a reply with code 200 arrives; another code is only logged, and a null
        // result is ignored.
        createDialog(dialogMessage.getDialogId(), new BaseHttpEngine.ResponseCallback() {
            @Override
            public void onResult(int type, Object object, int status) {
                if (object != null) {
                    Dialog2 dialog = (Dialog2) object;
                    if (dialog.getCode() == 200) {
                        ChatDataBaseManager.getInstance().insertDialog(dialog);

                        // Mirrors onMessage. For a group dialog only the dateline moves; otherwise
                        // the triggering message is saved, uncounted: the server's unread count
                        // already holds it. Both paths advance the persisted dialog cursor.
                        if (hasGroupPrefix(dialogMessage.getDialogId())) {
                            ChatDataBaseManager.getInstance().updateLastMessageDateline(dialogMessage.getDialogId(), dialogMessage.getDateline());
                        } else {
                            ChatDataBaseManager.getInstance().saveMessage(dialogMessage, true);
                        }

                        dialogCursor = dialogMessage.getDateline();
                        VelvovikConfig.setDialogDateline(GKApplication.getInstance(), dialogCursor);
                    } else {
                        AppLog.logDebug("YKSocketIOManager", "error:" + dialog.getErrorMsg());
                    }
                }
            }
        });
    }

    /**
     * Create a dialog.
     */
    public AsyncTask createDialog(String dialogId, BaseHttpEngine.ResponseCallback callback) {
        // Requests the dialog with this id from baseUrl + /dialog. fetchDialog treats the
        // callback's object as a Dialog2.
        String url = baseUrl + "/dialog";
        return CloudApi.getInstance().getFileDetailAsync(url, dialogId, callback);
    }

    // ==================== Pending Messages ====================

    private final ArrayList<DialogMessage> pendingMessages = new ArrayList<>();

    private void flushPending() {
        // Hands the group messages gathered during sync to the differential helper in one batch.
        // The list is then cleared so the next connect starts empty.
        if (pendingMessages.size() > 0) {
            DataDifferentialHelper.getInstance().dealDataList(pendingMessages);
            pendingMessages.clear();
        }
    }

    private void collectPending(ArrayList<DialogMessage> dialogMessages) {
        // Only messages whose act is in allActions are kept, the same filter onMessage applies to
        // live group messages.
        for (DialogMessage dialogMessage : dialogMessages) {
            String act = dialogMessage.getAct();
            if (DialogMessage.allActions.contains(act)) {
                pendingMessages.add(dialogMessage);
            }
        }
    }

    // ==================== Sync ====================

    private void syncDialogs() throws ChatAuthError {
        String url = baseUrl + "/dialogs2";
        // Asks for dialogs changed since dialogCursor. Each dialog is stored, and its messages are
        // synced one dialog at a time before the cursor moves. A ChatAuthError midway therefore
        // leaves the cursor at its old value, and the next connect repeats the batch.
        DialogList dialogList = CloudApi.getInstance().getDialogList(url, dialogCursor);
        if (dialogList != null) {
            if (dialogList.getCode() == 200) {
                ArrayList<Dialog2> dialogs = dialogList.getDialogs();
                if (dialogs.size() > 0) {
                    ChatDataBaseManager.getInstance().insertDialogs(dialogList.getDialogs());

                    for (Dialog2 dialog : dialogs) {
                        syncMessagesInDialog(dialog);
                    }

                    // The first dialog's dateline becomes the persisted cursor, and an empty list
                    // leaves it unchanged. A null result, or a non-200 code other than the three
                    // auth codes, is ignored without error.
                    dialogCursor = dialogs.get(0).getDateline();
                    VelvovikConfig.setDialogDateline(GKApplication.getInstance(), dialogCursor);
                }
            } else if (dialogList.getErrorCode() == 40101 || dialogList.getErrorCode() == 40102 || dialogList.getErrorCode() == 40310) {
                throw new ChatAuthError(101);
            }
        }
    }

    private void syncDialogsRead() throws ChatAuthError {
        String url = baseUrl + "/dialogs/read";
        // Same pattern as syncDialogs, applied to read marks. All changes since readCursor are
        // applied in one call, and the first entry's read dateline becomes the persisted cursor.
        DialogReadStatusListResult dialogReadStatusListResult = CloudApi.getInstance().getDialogUpdates(url, readCursor);

        AppLog.logDebug("YKSocketIOManager", "getDialogsRead:" + url);
        if (dialogReadStatusListResult != null) {
            if (dialogReadStatusListResult.getCode() == 200) {
                ArrayList<DialogReadStatus> readStatusList = dialogReadStatusListResult.getReadStatusList();
                if (readStatusList.size() > 0) {
                    ChatDataBaseManager.getInstance().updateReadDatelines(dialogReadStatusListResult.getReadStatusList());
                    readCursor = readStatusList.get(0).getReadDateline();
                    VelvovikConfig.setReadDialogDateline(GKApplication.getInstance(), readCursor);
                }
            } else if (dialogReadStatusListResult.getErrorCode() == 40101 || dialogReadStatusListResult.getErrorCode() == 40102 || dialogReadStatusListResult.getErrorCode() == 40310) {
                throw new ChatAuthError(101);
            }
        }
    }

    private void syncDialogsSettings() throws ChatAuthError {
        String url = baseUrl + "/dialogs/setting";
        // Same pattern for settings. All changes since settingCursor are applied together, and the
        // first entry's dateline becomes the persisted cursor.
        DialogSettingListResult dialogSettingListResult = CloudApi.getInstance().getDialogSettings(url, settingCursor);

        AppLog.logDebug("YKSocketIOManager", "getDialogsSettings:" + url);
        if (dialogSettingListResult != null) {
            if (dialogSettingListResult.getCode() == 200) {
                ArrayList<DialogSetting> settingList = dialogSettingListResult.getSettingList();
                if (settingList.size() > 0) {
                    ChatDataBaseManager.getInstance().updateDialogSettings(dialogSettingListResult.getSettingList());
                    settingCursor = settingList.get(0).getDateline();
                    VelvovikConfig.setDialogSettingDateline(GKApplication.getInstance(), settingCursor);
                }
            } else if (dialogSettingListResult.getErrorCode() == 40101 || dialogSettingListResult.getErrorCode() == 40102 || dialogSettingListResult.getErrorCode() == 40310) {
                throw new ChatAuthError(101);
            }
        }
    }

    private void syncMessagesInDialog(Dialog2 dialog) throws ChatAuthError {
        String dialogId = dialog.getId();
        // When the stored last-message dateline is not positive, no history is fetched. Only the
        // dialog's own dateline is recorded, as the starting point for later syncs.
        long dateline = ChatDataBaseManager.getInstance().getLastMessageDateline(dialogId);

        AppLog.logDebug("YKSocketIOManager", "getMessagesInDialog:" + dialogId);
        if (dateline > 0) {
            FileListResult2 fileListResult2;
            // Group dialogs page in the "down" direction, 50 at a time, from /message. Other
            // dialogs ask /messages with a count of 10 from the same dateline.
            if (hasGroupPrefix(dialogId)) {
                String url = baseUrl + String.format("/dialog/%s/message", dialogId);
                fileListResult2 = CloudApi.getInstance().getFileChanges(url, dialogId, dateline, 50, "down", false);
            } else {
                String url = baseUrl + String.format("/dialog/%s/messages", dialogId);
                fileListResult2 = CloudApi.getInstance().getFileChangesSince(url, dialogId, dateline, 10);
            }

            if (fileListResult2 != null) {
                if (fileListResult2.getCode() == 200) {
                    int count = fileListResult2.getItems().size();
                    if (count > 0) {
                        ArrayList<DialogMessage> dialogMessages = fileListResult2.getItems();
                        // Messages are sorted before the first and last entries are read as the
                        // bounds of the fetched range.
                        ChatDataBaseManager.getInstance().sortMessages(dialogMessages);

                        if (hasGroupPrefix(dialogId)) {
                            // Group messages are not inserted here; they wait in pendingMessages
                            // for flushPending. Only the dialog's last dateline moves, to that of
                            // the last sorted message.
                            collectPending(dialogMessages);
                            ChatDataBaseManager.getInstance().updateLastMessageDateline(dialogId, dialogMessages.get(count - 1).getDateline());

                            // A full page of 50 means more may follow. The recursive call reads
                            // the new last dateline and fetches the next page, and the 300 ms
                            // sleep runs after that call returns. Example: 120 new messages give
                            // pages of 50, 50 and 20, and the page of 20 ends the recursion.
                            if (count >= 50) {
                                syncMessagesInDialog(dialog);
                                try {
                                    Thread.sleep(300);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        } else {
                            // The fetched range, from the first to the last dateline, is merged
                            // into the dialog's stored pieces. If dynamic datelines are recorded
                            // for the dialog, they are merged and cleared first.
                            ChatDataBaseManager.getInstance().insertMessagesSilently(dialogMessages);

                            ChatDataBaseManager.getInstance().updateLastMessageDateline(dialogId, dialogMessages.get(count - 1).getDateline());
                            if (ChatDataBaseManager.getInstance().isDynamicDatelineEmpty(dialogId)) {
                                ChatDataBaseManager.getInstance().combineDialogPieces(dialogId, dialogMessages.get(0).getDateline(), dialogMessages.get(count - 1).getDateline());
                            } else {
                                ChatDataBaseManager.getInstance().combineAndClearDynamicDatelines(dialogId);
                                ChatDataBaseManager.getInstance().combineDialogPieces(dialogId, dialogMessages.get(0).getDateline(), dialogMessages.get(count - 1).getDateline());
                            }
                        }
                    }
                } else if (fileListResult2.getErrorCode() == 40101 || fileListResult2.getErrorCode() == 40102 || fileListResult2.getErrorCode() == 40310) {
                    throw new ChatAuthError(101);
                }
            }
        } else {
            ChatDataBaseManager.getInstance().updateLastMessageDateline(dialogId, dialog.getDateline());
        }
    }

    // ==================== Message Loading ====================

    /**
     * Load messages from a dialog (history pagination).
     */
    public AsyncTask loadMessages(String dialogId, int count, long dateline, BaseHttpEngine.ResponseCallback callback) {
        if (TextUtils.isEmpty(baseUrl)) {
            DialogHelper.showToast(R.string.tip_is_connecting_chat_service);
            return null;
        } else {
            String url = baseUrl + String.format("/dialog/%s/message", dialogId);
            // Pages asynchronously in the "up" direction, the opposite of the "down" paging used
            // by group sync. It always uses the /message endpoint, whatever the dialog type.
            return CloudApi.getInstance().getFileChangesAsync(url, dialogId, dateline, count, "up", true, callback);
        }
    }

    // ==================== Connection Thread ====================

    private void reconnect() {
        // Interrupting the old thread ends it if it is sleeping between server lookups. Clearing
        // the field lets startConnect create a new one.
        if (connectThread != null) {
            connectThread.interrupt();
            connectThread = null;
        }

        closeSocket();
        // Clearing hostInfo forces a fresh server lookup.
        hostInfo = null;
        startConnect();
    }

    private synchronized void startConnect() {
        // Synchronized with this null check, so two concurrent calls cannot both start a thread.
        // The state becomes connecting even if the thread then exits at once.
        if (connectThread == null) {
            connectThread = createConnectThread();
            connectThread.start();
            setConnectionState(CONNECTION_STATE_CONNECTING);
        }
    }

    private Thread createConnectThread() {
        return new Thread() {
            @Override
            public void run() {
                // With no network the thread ends without a socket, and the state stays connecting
                // until another connect attempt.
                if (!TextFormatter.isNetworkAvailable()) {
                    return;
                }

                // A null result, or a non-200 reply while an account exists, is retried every 10
                // s. A 200 reply ends the loop, and its first listed server is the one used; an
                // empty list leaves hostInfo null.
                while (hostInfo == null) {
                    ServerAddressListData serverAddressListData = CloudApi.getInstance().getDialogServers();
                    if (serverAddressListData != null) {
                        if (serverAddressListData.getCode() == 200) {
                            ArrayList<ServerAddress> serverAddresses = serverAddressListData.getServers();
                            if (serverAddresses.size() > 0) {
                                hostInfo = serverAddresses.get(0);
                            }
                            break;
                        } else if (!VelvovikConfig.hasAccount(GKApplication.getInstance())) {
                            break;
                        }
                    }

                    try {
                        // An interrupt from reconnect ends this thread here.
                        Thread.sleep(10000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        return;
                    }
                }

                if (hostInfo == null) {
                    AppLog.logDebug("YKSocketIOManager", "socket io host is empty");
                    return;
                }

                // initSocket attaches the listeners before connect is called. Connection results
                // then arrive only through those listeners.
                initSocket();
                if (socket != null) {
                    socket.connect();
                }
            }
        };
    }

    // ==================== Utilities ====================

    private boolean isLocalDbMissing() {
        // The database path is the configured prefix plus a fixed file name. If the file is
        // missing, initSocket restarts all cursors at 0.
        String databaseName = VelvovikConfig.getDatabasePrefix() + "cipher_chat3.db";
        File file = new File(databaseName);
        if (!file.exists()) {
            AppLog.logError("YKSocketIOManager", "checkDataNormal not exist");
            return true;
        }
        return false;
    }

    public synchronized void onNetworkChanged(Context context) {
        // Without an account nothing happens. With an access token, the existing socket is asked
        // to connect again, and nothing happens if there is none; without a token a full reconnect
        // runs.
        if (VelvovikConfig.hasAccount(context)) {
            if (CloudApi.getInstance().hasAccessToken()) {
                if (socket != null) {
                    socket.connect();
                }
            } else {
                reconnect();
            }
        }
    }

    @Override
    public void onNotice(NotificationItem notification) {
        // Called by the chat database through the listener registered in onConnected. Each notice
        // is queued, then showPendingNotifications runs right away.
        NotificationHelper.getInstance().addPendingNotification(notification);
        NotificationHelper.getInstance().showPendingNotifications();
    }
}
