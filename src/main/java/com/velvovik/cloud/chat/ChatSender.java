package com.velvovik.cloud.chat;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.velvovik.cloud.auth.SocketIOManager;
import com.velvovik.cloud.data.DialogMessage;
import com.velvovik.cloud.util.CloudApi;
import com.velvovik.library.BaseHttpEngine;
import com.velvovik.library.data.ChatMessage;
import com.velvovik.library.data.ChatMetaData;
import com.velvovik.library.data.ResponseData;
import com.velvovik.library.util.TextFormatter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends the messages of a library chat through the chat socket, to the group dialog of the
 * library ("org:" followed by the chat id). The result comes back as request 99: with status 1
 * when there is no network, with status 2 when the chat service is not connected (both carrying
 * the message itself), and otherwise as a ResponseData whose obj is the message and whose code is
 * 200 when the server took it.
 */
public class ChatSender {

    /** Request id the result of a send is reported under. */
    public static final int REQUEST_SEND = 99;

    private static final String GROUP_DIALOG_PREFIX = "org:";

    private static final ChatSender instance = new ChatSender();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private ChatSender() {
    }

    public static ChatSender getInstance() {
        return instance;
    }

    /**
     * Sends the message; callback may be null when nobody waits for the result.
     */
    public void send(final ChatMessage message, final BaseHttpEngine.ResponseCallback callback) {
        if (!TextFormatter.isNetworkAvailable()) {
            report(callback, message, 1);
            return;
        }
        if (!SocketIOManager.getInstance().isConnected()) {
            report(callback, message, 2);
            return;
        }

        DialogMessage dialogMessage = new DialogMessage();
        dialogMessage.generateLocalId();
        dialogMessage.setDialogId(GROUP_DIALOG_PREFIX + message.getTargetId());
        dialogMessage.setAct("message");
        dialogMessage.setContent(message.getText());
        dialogMessage.setDateline(message.getDateline());
        dialogMessage.setSender(CloudApi.getInstance().getMemberId());
        if ("file".equals(message.getType()) && message.getMetaData() != null) {
            dialogMessage.setFilesJson(toFilesJson(message.getMetaData()));
        }

        SocketIOManager.getInstance().sendMessage(dialogMessage, new SocketIOManager.ResponseCallback() {
            @Override
            public void onResult(int type, Object object, boolean isException, int errorCode) {
                ResponseData response = new ResponseData();
                response.setObj(message);
                if (isException) {
                    response.setCode(errorCode != 0 ? errorCode : 500);
                    response.setErrorCode(errorCode);
                } else {
                    response.setCode(200);
                }
                if (callback != null) {
                    callback.onResult(REQUEST_SEND, response, 0);
                }
            }
        }, null);
    }

    private void report(final BaseHttpEngine.ResponseCallback callback, final ChatMessage message, final int status) {
        if (callback == null) {
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onResult(REQUEST_SEND, message, status);
            }
        });
    }

    /**
     * The file of a file message in the form the chat server takes message files.
     */
    private static String toFilesJson(ChatMetaData meta) {
        JSONArray files = new JSONArray();
        try {
            JSONObject file = new JSONObject();
            String fullpath = meta.getFullpath();
            String name = TextUtils.isEmpty(fullpath) ? "" : TextFormatter.getNameFromPath(fullpath);
            file.put("mount_id", meta.getMount_id());
            file.put("hash", meta.getUuidHash());
            file.put("filehash", meta.getHash());
            file.put("filename", name);
            file.put("filesize", meta.getFilesize());
            file.put("dir", meta.getDir());
            file.put("fullpath", fullpath);
            files.put(file);
        } catch (JSONException e) {
            return "";
        }
        return files.toString();
    }
}
