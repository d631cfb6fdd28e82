/*
 * Shows the enterprise announcements kept in the local chat store: the messages of the newest
 * "notice" dialog, in an AnnouncementAdapter. Leaving reports the notice dialogs read, locally and
 * to the server, and returns RESULT_OK so the message page refreshes its list and unread counts.
 */
package com.velvovik.cloud.activitys;

import android.os.Bundle;
import android.widget.ListView;
import android.widget.TextView;

import com.velvovik.cloud.R;
import com.velvovik.cloud.adapter.AnnouncementAdapter;
import com.velvovik.cloud.auth.SocketIOManager;
import com.velvovik.cloud.data.Dialog2;
import com.velvovik.cloud.data.DialogMessage;
import com.velvovik.cloud.manager.ChatDataBaseManager;
import com.velvovik.library.activitys.ToolbarActivity;

import java.util.ArrayList;

public class AnnouncementActivity extends ToolbarActivity {

    private ArrayList<Dialog2> noticeDialogs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_announcement);
        setTitle(R.string.scr_title_announcement);

        ListView listView = (ListView) findViewById(R.id.announcement_list);
        TextView emptyText = (TextView) findViewById(R.id.announcement_empty_tv);
        listView.setEmptyView(emptyText);
        emptyText.setText(R.string.scr_tip_no_announcement);

        noticeDialogs = ChatDataBaseManager.getInstance().getNoticeDialogs();
        Dialog2 newest = null;
        for (Dialog2 dialog : noticeDialogs) {
            if (newest == null || dialog.getDateline() > newest.getDateline()) {
                newest = dialog;
            }
        }
        if (newest != null) {
            setTitle(newest.getName());
            ArrayList<DialogMessage> messages = ChatDataBaseManager.getInstance().getDialogMessages(newest.getId());
            listView.setAdapter(new AnnouncementAdapter(this, messages, newest));
            // The newest announcement is at the bottom.
            listView.setSelection(messages.size() - 1);
        }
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
