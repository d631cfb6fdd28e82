/*
 * Shows one chat. The "dialog_data" extra names the dialog; the whole intent is handed to a
 * DialogMessageFragment as its arguments, which loads, sends and receives the messages. With
 * "is_redirect" the list opens at the message of the "dateline" extra. The activity is declared
 * singleTask, so the picker and drawing screens that hand files back ("dialog_message_upload_
 * localpaths" with "is_compress_upload") reach the open chat through onNewIntent, which sends them.
 * Leaving the chat reports it read, locally and to the server, and brings the main view forward to
 * refresh its message page unless "need_clear_when_finish" is false.
 */
package com.velvovik.cloud.activitys;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.velvovik.cloud.R;
import com.velvovik.cloud.auth.SocketIOManager;
import com.velvovik.cloud.data.Dialog2;
import com.velvovik.cloud.fragmentitem.DialogMessageFragment;
import com.velvovik.cloud.manager.ChatDataBaseManager;
import com.velvovik.library.activitys.ToolbarActivity;

import java.util.ArrayList;

public class DialogMessageActivity extends ToolbarActivity {

    private Dialog2 dialogData;
    private DialogMessageFragment messageFragment;
    private boolean needClearOnFinish;
    // The fragment clears the local unread count when it opens the chat, so it is kept from before.
    private boolean unreadOnOpen;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dialog_message);

        dialogData = getIntent().getParcelableExtra("dialog_data");
        // Without a dialog there is nothing to show, for example when files are handed back after
        // the chat was closed.
        if (dialogData == null) {
            finish();
            return;
        }
        needClearOnFinish = getIntent().getBooleanExtra("need_clear_when_finish", true);
        setTitle(dialogData.getName());

        Fragment restored = getSupportFragmentManager().findFragmentById(R.id.fragment_holder);
        if (restored instanceof DialogMessageFragment) {
            messageFragment = (DialogMessageFragment) restored;
        } else {
            showDialog(getIntent());
        }
    }

    private void showDialog(Intent intent) {
        unreadOnOpen = ChatDataBaseManager.getInstance().getUnreadCount(dialogData.getId()) > 0;
        messageFragment = new DialogMessageFragment();
        messageFragment.setArguments(intent.getExtras());
        applyRedirect(intent);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_holder, messageFragment)
                .commit();
    }

    /**
     * Points the fragment at the message time of a redirect; a dateline of 0 keeps the newest
     * messages.
     */
    private boolean applyRedirect(Intent intent) {
        if (intent.getBooleanExtra("is_redirect", false)) {
            long dateline = intent.getLongExtra("dateline", 0);
            if (dateline > 0) {
                messageFragment.setTargetTime(dateline);
                return true;
            }
        }
        return false;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (messageFragment == null) {
            return;
        }

        Dialog2 newDialog = intent.getParcelableExtra("dialog_data");
        if (newDialog != null && !newDialog.getId().equals(dialogData.getId())) {
            // Another chat replaces this one; the one being left is reported read first.
            markRead();
            dialogData = newDialog;
            needClearOnFinish = intent.getBooleanExtra("need_clear_when_finish", true);
            setIntent(intent);
            setTitle(dialogData.getName());
            showDialog(intent);
            return;
        }

        if (messageFragment.isAdded() && applyRedirect(intent)) {
            messageFragment.loadDialog();
        }

        // Files handed back by the image picker, the upload screen or the drawing board.
        ArrayList<String> paths = intent.getStringArrayListExtra("dialog_message_upload_localpaths");
        if (paths != null && paths.size() > 0 && messageFragment.isAdded()) {
            boolean compress = intent.getBooleanExtra("is_compress_upload", true);
            // The last argument becomes the messages' flags, which the upload passes on as the
            // mount id; chat uploads belong to no mount.
            messageFragment.sendFileList(paths, compress, 0);
        }
    }

    @Override
    public void onBackPressed() {
        // An open emoji or function panel is closed first.
        if (messageFragment != null && messageFragment.isAdded() && messageFragment.hideEmojiIfShown()) {
            return;
        }
        super.onBackPressed();
    }

    /**
     * Reports unread messages to the server, then marks the dialog read locally. Returns whether
     * the local mark changed anything.
     */
    private boolean markRead() {
        int unreadCount = ChatDataBaseManager.getInstance().getUnreadCount(dialogData.getId());
        if (unreadCount > 0 || unreadOnOpen) {
            SocketIOManager.getInstance().setDialogRead(dialogData.getId());
        }
        return ChatDataBaseManager.getInstance().markDialogRead(dialogData.getId());
    }

    @Override
    public void finish() {
        if (dialogData != null && markRead() && needClearOnFinish) {
            // The main view's message page refreshes its unread counts.
            Intent intent = new Intent(this, MainViewActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("back_message_view", true);
            startActivity(intent);
        }
        super.finish();
    }
}
