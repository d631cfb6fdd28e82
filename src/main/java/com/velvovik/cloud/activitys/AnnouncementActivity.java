/*
 * Shows the enterprise announcements: the messages of the newest "notice" dialog, loaded from the
 * server as the conversation screen loads a dialog, in an AnnouncementAdapter; a row shows its
 * notice's title and text. Leaving reports the notice dialogs read, locally and
 * to the server, and returns RESULT_OK so the message page refreshes its list and unread counts.
 */
package com.velvovik.cloud.activitys;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.velvovik.cloud.R;
import com.velvovik.cloud.adapter.AnnouncementAdapter;
import com.velvovik.cloud.auth.SocketIOManager;
import com.velvovik.cloud.data.Dialog2;
import com.velvovik.cloud.data.DialogMessage;
import com.velvovik.cloud.data.FileListResult2;
import com.velvovik.cloud.manager.ChatDataBaseManager;
import com.velvovik.library.BaseHttpEngine;
import com.velvovik.library.activitys.ToolbarActivity;
import com.velvovik.library.dialog.DialogBuilder;
import com.velvovik.library.util.ToastUtils;

import java.util.ArrayList;

public class AnnouncementActivity extends ToolbarActivity implements AdapterView.OnItemClickListener {

    private ArrayList<Dialog2> noticeDialogs;
    private ListView listView;
    private TextView emptyText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_announcement);
        setTitle(R.string.scr_title_announcement);

        listView = (ListView) findViewById(R.id.announcement_list);
        emptyText = (TextView) findViewById(R.id.announcement_empty_tv);
        listView.setEmptyView(emptyText);
        listView.setOnItemClickListener(this);

        noticeDialogs = ChatDataBaseManager.getInstance().getNoticeDialogs();
        Dialog2 newest = null;
        for (Dialog2 dialog : noticeDialogs) {
            if (newest == null || dialog.getDateline() > newest.getDateline()) {
                newest = dialog;
            }
        }
        if (newest != null) {
            setTitle(newest.getName());
            syncNotices(newest);
        } else {
            emptyText.setText(R.string.scr_tip_no_announcement);
        }
    }

    /**
     * As the conversation screen loads a dialog: the newest page of notices from the server is
     * stored, then the stored notices are shown.
     */
    private void syncNotices(final Dialog2 dialog) {
        final String dialogId = dialog.getId();
        final long endTime = System.currentTimeMillis();
        AsyncTask task = SocketIOManager.getInstance().loadMessages(dialogId, 50, endTime, new BaseHttpEngine.ResponseCallback() {
            @Override
            public void onResult(int requestCode, Object result, int count) {
                if (result != null && ((FileListResult2) result).getCode() == 200) {
                    ChatDataBaseManager.getInstance().saveHistoryPage(dialogId, ((FileListResult2) result).getItems(), endTime);
                } else if (result != null) {
                    ToastUtils.showError(((FileListResult2) result).getErrorMsg());
                } else {
                    ToastUtils.showToast(count == 1 ? R.string.tip_net_is_not_available : R.string.tip_connect_server_failed);
                }
                showNotices(dialog);
            }
        });
        // No chat connection yet: the stored notices are shown.
        if (task == null) {
            showNotices(dialog);
        }
    }

    private void showNotices(Dialog2 dialog) {
        if (isFinishing()) {
            return;
        }
        emptyText.setText(R.string.scr_tip_no_announcement);
        ArrayList<DialogMessage> messages = ChatDataBaseManager.getInstance().getDialogMessages(dialog.getId());
        listView.setAdapter(new AnnouncementAdapter(this, messages, dialog));
        // The newest announcement is at the bottom.
        listView.setSelection(messages.size() - 1);
    }

    /** A notice's row ("View details") shows its title and text. */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        DialogMessage message = (DialogMessage) parent.getItemAtPosition(position);
        DialogBuilder.from(this).setTitle(message.getMetadata().getTitle())
                .setMessage(message.getContent()).setOnPositive(null).build().show();
    }

    @Override
    public void finish() {
        if (noticeDialogs != null) {
            for (Dialog2 dialog : noticeDialogs) {
                if (ChatDataBaseManager.getInstance().getUnreadCount(dialog.getId()) > 0) {
                    SocketIOManager.getInstance().setDialogRead(dialog.getId());
                }
                ChatDataBaseManager.getInstance().markDialogRead(dialog.getId());
            }
        }
        setResult(RESULT_OK);
        super.finish();
    }
}
