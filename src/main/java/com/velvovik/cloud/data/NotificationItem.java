/*
 * Turns one chat DialogMessage into the title and text of a notification. fromMessage looks the
 * dialog up through ChatDataBaseManager to get the title. It picks the text by dialog id prefix:
 * reminder dialogs, system dialogs, and ordinary chats, where images, shared files and plain text
 * each get their own wording built from string resources.
 */
package com.velvovik.cloud.data;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.velvovik.cloud.GKApplication;
import com.velvovik.cloud.R;
import com.velvovik.cloud.manager.ChatDataBaseManager;

public class NotificationItem {

	private boolean read = false;
	private String content;
	private String title;
	private Bitmap avatar;
	private int notifyId;
	private String dialogKey;
	private String action;
	

	/**
	 * The notification id is the message's sender id and the avatar is always left null; the title
	 * stays null whenever the dialog is not found in the local database.
	 */
	public static NotificationItem fromMessage(DialogMessage message) {
		NotificationItem item = new NotificationItem();
		item.setNotifyId(message.getSender());
		item.setAvatar(null);
		item.setDialogKey(message.getDialogId());
		item.setAction(message.getAct());
		String senderStr = "";
		// senderStr stays empty when the message carries no metadata, which the file branch below
		// relies on to drop the separator.
		EnterpriseDialogInfo enterpriseDialogInfo = message.getMetadata();
		if (enterpriseDialogInfo != null) {
			senderStr = enterpriseDialogInfo.getSenderName();
		}
		Dialog2 dialog = ChatDataBaseManager.getInstance().getDialog(message.getDialogId());

		if (message.getDialogId().startsWith("remind:")) {
			// Only the first file is named, so a non-null file list must hold at least one entry;
			// with no files at all, content stays null.
			if (message.getFiles() != null) {
				FileMessageData remindFile = message.getFiles().get(0);
				if (dialog != null) {
					item.setTitle(dialog.getName());
				}
				item.setContent(String.format(GKApplication.getInstance().getString(R.string.yk_notify_content_remind), senderStr, remindFile.getFileName()));
			}
		} else if (message.getDialogId().startsWith("sys:")) {
			if (dialog != null) {
				item.setTitle(dialog.getName());
			}
			// getAct() must be non-null for system dialogs; any action other than bind_device, or
			// missing metadata, leaves content null.
			if (message.getAct().equals("bind_device") && enterpriseDialogInfo != null) {
				String deviceName = enterpriseDialogInfo.getDeviceName();
				item.setContent(String.format(GKApplication.getInstance().getString(R.string.yk_notify_content_bind_device), deviceName));
			}
		} else {
			if (message.hasImage()) {
				// In ordinary chat the title is taken from the dialog when it exists in the
				// local database.
				item.setTitle(dialog != null ? dialog.getName() : null);
				item.setContent(String.format(GKApplication.getInstance().getString(R.string.yk_notify_content_file_message), senderStr,
						"[" + GKApplication.getInstance().getString(R.string.yk_dialog_lastmessage_img) + "]"));
			} else {
				String content;
				if (message.getFiles() != null && message.getFiles().size() > 0) {
					FileMessageData firstFile = message.getFiles().get(0);
					String append;
					if (firstFile.getItemType() == 1) {
						append = "[" + GKApplication.getInstance().getString(R.string.yk_dialog_lastmessage_folder) + "]" + " " + firstFile.getFileName();
					} else {
						append = "[" + GKApplication.getInstance().getString(R.string.yk_dialog_lastmessage_file) + "]" + " " + firstFile.getFileName();
					}

					// The full-width colon is added only when a sender name exists, e.g. sender
					// "A" and folder "Docs" give "A：[folder label] Docs", while an empty sender
					// gives "[folder label] Docs".
					content = senderStr + (TextUtils.isEmpty(senderStr) ? "" : "：") + append;

				} else {

					content = String.format(GKApplication.getInstance().getString(R.string.yk_notify_content_file_message), senderStr, message.getContent());
				}

				item.setTitle(dialog != null ? dialog.getName() : null);
				item.setContent(content);
			}
		}

		return item;
	}

	public void setNotifyId(int notifyId) {
		this.notifyId = notifyId;
	}

	public void setAvatar(Bitmap bitmap) {
		avatar = bitmap;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {

		this.title = title;
	}

	public String getDialogKey() {
		return dialogKey;
	}

	public void setDialogKey(String dialogKey) {
		this.dialogKey = dialogKey;
	}

	public void setAction(String action) {
		this.action = action;
	}

	public boolean isRead() {
		return read;
	}

}
