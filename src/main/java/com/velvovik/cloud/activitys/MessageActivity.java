/*
 * Shows the user's notice messages: a cached copy is drawn first, then the first page is fetched,
 * and later pages are appended through a "load more" footer. Every network request reports back
 * through onResult, which branches on a method code and a status code. The adapter, the footer
 * views and lastDateline are therefore state shared between the paging calls and that callback.
 * Tapping an item marks it read and then opens a reply/view-file menu, an action menu, or a file
 * lookup whose result routes to a folder, gallery, preview or video screen. Up to 50 messages are
 * cached on pause, and all tasks are cancelled on destroy.
 */
package com.velvovik.cloud.activitys;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velvovik.cloud.GKApplication;
import com.velvovik.cloud.R;
import com.velvovik.cloud.adapter.NoticeAdapter;
import com.velvovik.cloud.adapter.MessageItemClickListener;
import com.velvovik.cloud.account.CloudClient;
import com.velvovik.cloud.data.FileItem2;
import com.velvovik.cloud.data.UploadResponse;
import com.velvovik.cloud.download.FileDownloader;
import com.velvovik.cloud.manager.FilePreviewer;
import com.velvovik.cloud.util.StatisticsUtils;
import com.velvovik.library.BaseHttpEngine;
import com.velvovik.library.activitys.ToolbarActivity;
import com.velvovik.library.data.ChatMessage;
import com.velvovik.library.data.ChatMetaData;
import com.velvovik.library.data.MessageData;
import com.velvovik.library.data.MessageListData;
import com.velvovik.cloud.data.LibraryMember;
import com.velvovik.cloud.data.Permissions;
import com.velvovik.library.data.MessageOption;
import com.velvovik.library.data.ResponseData;
import com.velvovik.library.data.FileData;
import com.velvovik.library.dialog.DialogBuilder;
import com.velvovik.library.net.ChatManager;
import com.velvovik.cloud.manager.MountDataBaseManager;
import com.velvovik.library.net.NetConstants;
import com.velvovik.cloud.manager.NetStatusReceiver;
import com.velvovik.cloud.util.FileTypeUtils;
import com.velvovik.library.util.TextFormatter;
import com.velvovik.library.util.MessageCacheUtils;
import com.velvovik.library.util.ToastUtils;
import com.velvovik.library.widget.PopMenu;
import com.velvovik.library.widget.PopMenuItem;

import java.util.ArrayList;

public class MessageActivity extends ToolbarActivity implements MessageItemClickListener, BaseHttpEngine.ResponseCallback {

    private ListView messageList;
    private NoticeAdapter adapter;
    private TextView emptyView;
    /**
     * Footer row under the list. It is removed once a page shorter than 50 arrives, so it is
     * present only while more pages may follow.
     */
    View footerView;
    ProgressBar footerProgress;
    TextView footerText;
    private NetStatusReceiver networkReceiver;

    /**
     * Paging cursor. It is zero until a full page of 50 arrives, then holds the dateline of that
     * page's last message. While it is zero, updateMessages replaces the list; once positive, it
     * appends.
     */
    long lastDateline;

    /**
     * Handles of requests that may still be running, kept only so onDestroy can cancel them.
     */
    AsyncTask messageTask;
    AsyncTask otherTask;
    AsyncTask fileInfoTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        setTransitionAnimations(R.anim.slide_in_from_bottom, R.anim.hold, R.anim.hold, R.anim.slide_out_to_bottom);

        requestProgressSpinner();

        super.onCreate(savedInstanceState);

        setTitle(R.string.notice);

        setContentView(R.layout.message_item_view);
        // Opening this screen counts as seeing the notices, so the app-wide unread count is reset
        // at once.
        GKApplication.getInstance().resetUnreadMessages();

        messageList = (ListView) findViewById(R.id.list);
        emptyView = (TextView) findViewById(R.id.empty_view);
        footerView = getLayoutInflater().inflate(R.layout.message_footer, null);
        footerText = (TextView) footerView.findViewById(R.id.message_footer_desc);
        footerProgress = (ProgressBar) footerView.findViewById(R.id.progress_bar);

        if (footerView != null) {
            footerView.setOnClickListener(new MessageLoadClickListener(this));
        }

        // The footer is added before initList calls setAdapter, because older ListView versions
        // accept footers only before an adapter is set.
        messageList.addFooterView(footerView);
        initList();
        // The loading tip stays in the empty view until a page result calls
        // showLoadingState(false).
        showLoadingState(true);
        // A zero dateline asks for the first page. The handle is kept for cancelling, and the
        // result arrives in onResult.
        messageTask = CloudClient.getInstance().getMessages(this, this, 0L);

        StatisticsUtils.trackMessageView();
    }

    @Override
    protected void onDestroy() {

        // cancel(true) also interrupts the worker, so a late result does not reach views of a
        // destroyed screen.
        if (messageTask != null) {
            messageTask.cancel(true);
        }

        if (otherTask != null) {
            otherTask.cancel(true);
        }

        if (fileInfoTask != null) {
            fileInfoTask.cancel(true);
        }

        // Pairs with the registration made in initList. The field is nulled there, so a repeated
        // call does nothing.
        unregisterNetworkReceiver();

        super.onDestroy();
    }

    /**
     * Shows a progress dialog, then looks the file up by hash, mount id and dir.
     * ChatFileSendCallback receives the result along with the view flag.
     */
    private void loadFileInfo(ChatMetaData chatMetaData, boolean view) {
        fileInfoTask = CloudClient.getInstance().requestFileInfo(chatMetaData.getHash(), chatMetaData.getMount_id(), chatMetaData.getDir(), new ChatFileSendCallback(this, chatMetaData, view));

        ToastUtils.showProgressDialog(this, this.getString(R.string.tip_is_handling), fileInfoTask);
    }

    private void showReplyDialog(final MessageData messageData) {

        final LibraryMember mountInfo = MountDataBaseManager.getInstance().getMountById(messageData.getMountId());

        // The reply is prefilled as "//@name:content " to quote the original. The editor caps
        // input at 800 characters, and the hint states the same limit.
        String title = String.format("//@%s:%s ", messageData.getMemberName(), messageData.getMetaData() == null ? "" : messageData.getMetaData().getContent());
        String hint = String.format(this.getString(R.string.tip_content_limit), 800);

        DialogBuilder builder = DialogBuilder.newInstance(MessageActivity.this)
                .setEditText(800, title, hint, true)
                .setOnCancelListener((DialogBuilder.ButtonCallback) null)
                .setOnConfirmListener(new MessageSendDialogListener(MessageActivity.this, mountInfo, messageData));
        builder.create().show();

        // The edit field exists only after create(), so the keyboard is opened after show to let
        // the user type at once.
        TextFormatter.showSoftInput(MessageActivity.this, (EditText) builder.getDialogView().findViewById(R.id.dialog_edit));
    }

    /**
     * lastDateline picks replace or append. The cached list and the first page arrive while it is
     * still 0 and replace the list; pages fetched after a full page of 50 arrive with it positive
     * and are appended.
     */
    private void updateMessages(ArrayList<MessageData> message) {

        if (lastDateline > 0) {
            adapter.appendMessages(message);
        } else {
            adapter.setMessages(message);
        }

        adapter.notifyDataSetChanged();
    }

    /**
     * One flag drives both the empty-view text and the progress indicator: true shows the loading
     * tip, false shows the no-message tip.
     */
    private void showLoadingState(boolean loading) {
        emptyView.setText(loading ? R.string.tip_is_loading : R.string.tip_no_message);
        enableProgress(loading);
    }

    /**
     * A single receiver listens for both system connectivity changes and the chat connection
     * broadcast.
     */
    private void registerNetworkReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction(NetConstants.ACTION_CHAT_CONNECTION);

        networkReceiver = new MessageNetReceiver(this);

        this.registerReceiver(networkReceiver, filter);
    }

    private void unregisterNetworkReceiver() {
        if (networkReceiver != null) {
            this.unregisterReceiver(networkReceiver);
            networkReceiver = null;
        }
    }

    /**
     * Single callback for every request. The method code selects the branch. The footer reset for
     * method 91 runs first, so even a failed load leaves the footer clickable again.
     */
    @Override
    public void onResult(int method, Object response, int code) {

        if (method == 91) {
            footerProgress.setVisibility(View.GONE);
            footerText.setText(R.string.load_more);
            footerView.setEnabled(true);
        }

        // 1 and 2 report that the network or the chat service is not reachable
        if (code == 1 || code == 2) {

            ToastUtils.dismissProgressDialog(this);

            // For method 99 the two codes give different toasts. Every other method also writes
            // the failure into the empty view.
            if (method == 99) {
                if (code == 2) {
                    ToastUtils.showToast(R.string.tip_is_connecting_chat_service);
                } else {
                    ToastUtils.showToast(R.string.tip_net_is_not_available);
                }
            } else {
                emptyView.setText(R.string.tip_net_is_not_available);
                ToastUtils.showToast(R.string.tip_net_is_not_available);
            }

            return;
        }

        if (method == 91) {

            // Reached by every method 91 result that passed the status check: it hides the
            // progress indicator and resets the empty view's text before any error text is set.
            showLoadingState(false);

            if (response != null) {
                MessageListData data = (MessageListData) response;
                if (data.getCode() == 200) {
                    ArrayList<MessageData> messages = data.getList();
                    if (messages != null) {
                        // A full page of 50 means more may follow. Example: 50 items keep the
                        // footer and set lastDateline to the 50th item's dateline; 30 items remove
                        // the footer and leave the cursor unchanged.
                        boolean hasMore = messages.size() >= 50;

                        if (messageList != null && messageList.getFooterViewsCount() > 0 && !hasMore) {
                            messageList.removeFooterView(footerView);
                        }

                        // This runs before lastDateline moves, so the first full page still
                        // replaces the list and only pages after it append.
                        updateMessages(messages);
                        if (hasMore) {
                            int index = messages.size() - 1;
                            if (index >= 0) {
                                lastDateline = messages.get(index).getDateline();
                            }
                        }
                    }
                } else {
                    emptyView.setText(data.getErrorMsg());
                }
            } else {
                emptyView.setText(R.string.tip_connect_server_failed);
            }

        } else if (method == 93) {
            if (response != null) {

                ResponseData data = (ResponseData) response;
                if (data.getCode() == 200) {

                    // On success, the main screen refreshes its message state before the adapter
                    // marks the message identified by the response object as handled.
                    MainViewActivity.getInstance().refreshUnreadCount();

                    adapter.markHandled(data.getObj().toString());
                    ToastUtils.showToast(R.string.sending_success);
                } else {
                    ToastUtils.showToastText(data.getErrorMsg());
                }
            } else {
                ToastUtils.showToast(R.string.tip_connect_server_failed);
            }
        } else if (method == 99) {
            ToastUtils.dismissProgressDialog(this);

            if (response != null) {
                ResponseData data = (ResponseData) response;
                if (data.getCode() == 200) {

                    // A success carries one ChatItemData. It is wrapped in a list because
                    // addChatItems takes a list.
                    ChatMessage chatItemData = (ChatMessage) data.getObj();

                    ArrayList<ChatMessage> chatItemDatas = new ArrayList<>();
                    chatItemDatas.add(chatItemData);

                    ChatManager.getInstance().addChatItems(chatItemDatas);

                    ToastUtils.showToast(R.string.sending_success);
                } else {
                    ToastUtils.showToastText(data.getErrorMsg());
                }
            } else {
                ToastUtils.showToast(R.string.tip_connect_server_failed);
            }
        } else if (method == 124) {

            ToastUtils.dismissProgressDialog(this);

            if (response != null) {
                UploadResponse res = (UploadResponse) response;

                if (res.getCode() == 200) {
                    // Type 2 opens the location in MainViewActivity and closes this screen. Type 0
                    // opens a single file according to its kind. Any other type does nothing here.
                    if (res.getOperateType() == 2) {
                        if (res.getPermission().getCanRead() || res.getPermission().getCanPreview()) {
                            Intent openIntent = new Intent(MessageActivity.this, MainViewActivity.class);
                            openIntent.putExtra("fullpath", res.getFullpath());
                            openIntent.putExtra("mount_id", res.getMountId());
                            openIntent.putExtra("dir", res.getDir());
                            openIntent.putExtra("redirect_file", 0);
                            startActivity(openIntent);
                            finish();
                        } else {
                            // Without download or preview rights, a toast names a folder when dir
                            // is 1 and a file otherwise.
                            ToastUtils.showLongToast(getString(res.getDir() == 1 ? R.string.view_this_folder : R.string.view_this_file));
                        }
                    } else if (res.getOperateType() == 0) {
                        FileData selectFile = (FileData) res.getData();
                        LibraryMember mountInfo = MountDataBaseManager.getInstance().getMountById(selectFile.getMountId());
                        Permissions mountPropertyData = mountInfo == null ? null : mountInfo.getProperties();
                        // A null property record for the file's mount is reported as the library
                        // being moved or not synced.
                        if (mountPropertyData != null) {

                            if (res.getPermission().getCanRead() || res.getPermission().getCanPreview()) {

                                // Checks run in the order image, document, video, and the first
                                // match wins. Only files of none of these kinds reach FileOpener,
                                // which also needs download rights; preview rights alone end in
                                // the unsupported toast.
                                if (FileTypeUtils.isImage(selectFile.getFilename())) {
                                    Intent galleryIntent = new Intent(MessageActivity.this, GalleryUrlActivity.class);
                                    galleryIntent.putExtra("gallery_mode", 0);
                                    galleryIntent.putExtra("mount_id", selectFile.getMountId());
                                    galleryIntent.putExtra("uuidhash", selectFile.getUuidHash());
                                    galleryIntent.putExtra("filehash", selectFile.getFilehash());
                                    galleryIntent.putExtra("filename", selectFile.getFilename());
                                    galleryIntent.putExtra("fullpath", selectFile.getFullpath());
                                    galleryIntent.putExtra("filesize", selectFile.getFilesize());
                                    galleryIntent.putExtra("last_member_name", selectFile.getLastMemberName());
                                    galleryIntent.putExtra("dateline", selectFile.getDateline());
                                    galleryIntent.putExtra("mount_property_data", mountPropertyData);
                                    galleryIntent.putExtra("ent_id", mountInfo.getEntId());
                                    startActivity(galleryIntent);

                                } else if (FileTypeUtils.isDocument(selectFile.getFilename())) {
                                    // PreviewActivity reads a FileItem2 and its preview type, which FilePreviewer sends.
                                    FileItem2 file = new FileItem2();
                                    file.setMountId(selectFile.getMountId());
                                    file.setHash(selectFile.getUuidHash());
                                    file.setFileHash(selectFile.getFilehash());
                                    file.setFileName(selectFile.getFilename());
                                    file.setFullPath(selectFile.getFullpath());
                                    file.setFileSize(selectFile.getFilesize());
                                    FilePreviewer.getInstance().previewFile(this, file, mountPropertyData.getFileRead(), 1, 0, false);

                                } else if (FileTypeUtils.isVideo(selectFile.getFilename())) {
                                    Intent intent = new Intent(this, VideoPreviewActivity.class);
                                    intent.putExtra("filedata", selectFile);
                                    intent.putExtra("file_read", mountPropertyData.getFileRead());
                                    startActivity(intent);

                                } else if (res.getPermission().getCanRead()) {
                                    FileDownloader.getInstance().download(this, selectFile, 0);

                                } else {
                                    ToastUtils.showToast(R.string.unsupported_to_preview);
                                }
                            } else {
                                ToastUtils.showLongToast(getString(R.string.view_file));
                            }
                        } else {
                            ToastUtils.showToast(R.string.lib_be_moved_or_have_not_be_synced);
                        }
                    }

                } else {
                    ToastUtils.showToastText(res.getErrorMsg());
                }
            } else {

                ToastUtils.showToast(R.string.tip_connect_server_failed);
            }

        } else if (method == 123) {
            if (response != null) {
                UploadResponse res = (UploadResponse) response;
                if (res.getCode() == 200) {

                }
            }
        }
    }

    /**
     * The adapter starts empty with this activity as its click listener. The cached list is drawn
     * while lastDateline is still zero, so it replaces rather than appends. The network receiver
     * is registered here once per creation.
     */
    private void initList() {
        adapter = new NoticeAdapter(this, new ArrayList<MessageData>(), this);
        messageList.setAdapter(adapter);
        messageList.setEmptyView(emptyView);

        MessageListData data = MessageCacheUtils.getMessageCache();

        if (data != null) {
            updateMessages(data.getList());
        }

        registerNetworkReceiver();
    }

    @Override
    public void onMessageItemClick(NoticeAdapter messageAdapter, int position, View view) {
        // Any tap on an item marks it read before the tapped view is examined. The local flag and
        // redraw take effect immediately, and the server is told separately.
        final MessageData messageData = (MessageData) messageAdapter.getItem(position);

        if (messageData.isUnread()) {
            messageData.setUnread(false);
            messageAdapter.notifyDataSetChanged();
            CloudClient.getInstance().markMessageRead((Context) this, messageData.getId());
        }

        if (view.getId() == R.id.message_action_iv || view.getId() == R.id.message_ll) {
            // Sort 0 messages get a Reply entry. View File is added only when the metadata exists
            // and has a non-empty full path.
            if (messageData.getSort() == 0) {

                PopMenu menu = new PopMenu(MessageActivity.this, R.layout.pop_menu);
                menu.setGravity(Gravity.RIGHT);

                ChatMetaData chatMetaData = messageData.getMetaData();
                if (chatMetaData != null && !TextUtils.isEmpty(chatMetaData.getFullpath())) {
                    PopMenuItem menuItemReply = new PopMenuItem(0, this.getString(R.string.reply), R.layout.pop_menu_btn);
                    PopMenuItem menuItemViewFile = new PopMenuItem(0, this.getString(R.string.view_file), R.layout.pop_menu_btn);

                    menu.addItem(menuItemReply);
                    menu.addItem(menuItemViewFile);
                } else {
                    PopMenuItem menuItemReply = new PopMenuItem(0, this.getString(R.string.reply), R.layout.pop_menu_btn);

                    menu.addItem(menuItemReply);
                }

                menu.show(view);

                // The metadata passed to the listener can be null when the message has only the
                // Reply entry.
                menu.setOnItemClickListener(new MessageOptionsListener(MessageActivity.this, messageData, chatMetaData));
                menu.setOnDismissListener(new MessageDismissListener(MessageActivity.this));
            } else if (messageData.getOptDataList().size() > 0 && messageData.getStat() == 0 && !messageData.isView()) {
                //== 消息按钮操作
                PopMenu menu = new PopMenu(MessageActivity.this, R.layout.pop_menu);
                // Reached only when the message has options, stat is 0 and isView is false.
                // Otherwise a tap only marks the message read.
                menu.setGravity(Gravity.RIGHT);

                // One menu entry per option title, in list order. The single-option path yields
                // the same one entry as the loop would.
                int optSize = messageData.getOptDataList().size();
                ArrayList<MessageOption> optionDatas = messageData.getOptDataList();
                if (optSize == 1) {
                    PopMenuItem menuItemReply = new PopMenuItem(0, optionDatas.get(0).getTitle(), R.layout.pop_menu_btn);
                    menu.addItem(menuItemReply);
                } else {
                    for (int index = 0; index < optSize; ++index) {
                        PopMenuItem menuItemReply = new PopMenuItem(0, optionDatas.get(index).getTitle(), R.layout.pop_menu_btn);
                        menu.addItem(menuItemReply);
                    }
                }

                menu.show(view);

                menu.setOnItemClickListener(new MessageOptionSelectListener(MessageActivity.this, messageData));
                menu.setOnDismissListener(new MessageCancelListener(MessageActivity.this));
            }
        } else if (view.getId() == R.id.message_item_file_view_ll) {
            ChatMetaData metaData = messageData.getMetaData();
            // A tap on the file area looks up the file with the view flag false.
            this.loadFileInfo(metaData, false);
        }
    }

    @Override
    protected void onPause() {

        // Caches at most the first 50 adapter messages, matching the page size. Example: 120
        // loaded messages save 50, and 12 save all 12.
        if (adapter != null) {

            ArrayList<MessageData> messageData = adapter.getMessages();

            if (messageData != null) {

                int num = messageData.size();
                num = Math.min(50, num);

                MessageListData newData = new MessageListData();

                ArrayList<MessageData> datas = new ArrayList<>();
                for (int index = 0; index < num; ++index) {
                    datas.add(messageData.get(index));
                }

                newData.setList(datas);

                MessageCacheUtils.saveMessageCache(newData);
            }
        }

        super.onPause();
    }

    /**
     * The "load more" footer: asks for the page after lastDateline; onResult (method 91) resets
     * the footer.
     */
    private static class MessageLoadClickListener implements View.OnClickListener {
        private final MessageActivity activity;

        MessageLoadClickListener(MessageActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View v) {
            activity.footerView.setEnabled(false);
            activity.footerProgress.setVisibility(View.VISIBLE);
            activity.footerText.setText(R.string.tip_is_loading);
            activity.messageTask = CloudClient.getInstance().getMessages(activity, activity, activity.lastDateline);
        }
    }

    /**
     * Answers the file lookup of a message: the reply is marked to open the file (view) or to show
     * it in its folder (type 2), and handled by onResult as method 124.
     */
    private static class ChatFileSendCallback implements BaseHttpEngine.ResponseCallback {
        private final MessageActivity activity;
        private final ChatMetaData meta;
        private final boolean view;

        ChatFileSendCallback(MessageActivity activity, ChatMetaData meta, boolean view) {
            this.activity = activity;
            this.meta = meta;
            this.view = view;
        }

        @Override
        public void onResult(int method, Object response, int code) {
            if (response instanceof UploadResponse) {
                ((UploadResponse) response).setOperateType(view ? 0 : 2);
            }
            if (!activity.isFinishing()) {
                activity.onResult(method, response, code);
            }
        }
    }

    /**
     * The confirm button of the reply dialog: sends the typed reply to the message; onResult
     * (method 93) marks the message handled.
     */
    private static class MessageSendDialogListener extends DialogBuilder.ButtonCallback {
        private final MessageActivity activity;
        private final LibraryMember mountInfo;
        private final MessageData messageData;

        MessageSendDialogListener(MessageActivity activity, LibraryMember mountInfo, MessageData messageData) {
            this.activity = activity;
            this.mountInfo = mountInfo;
            this.messageData = messageData;
        }

        @Override
        public void onClick(android.content.DialogInterface dialog) {
            EditText edit = (EditText) ((android.app.Dialog) dialog).findViewById(R.id.dialog_edit);
            String text = edit == null ? "" : edit.getText().toString().trim();
            if (TextUtils.isEmpty(text)) {
                return;
            }
            activity.otherTask = CloudClient.getInstance().replyMessage(activity, activity, messageData.getId(),
                    mountInfo == null ? messageData.getMountId() : mountInfo.getMountId(), text);
        }
    }

    /**
     * The menu of a plain message: 0 replies, 1 opens its file.
     */
    private static class MessageOptionsListener implements PopMenu.OnItemClickListener {
        private final MessageActivity activity;
        private final MessageData messageData;
        private final ChatMetaData meta;

        MessageOptionsListener(MessageActivity activity, MessageData messageData, ChatMetaData meta) {
            this.activity = activity;
            this.messageData = messageData;
            this.meta = meta;
        }

        @Override
        public void onItemClick(PopMenu pop, int mark, int which) {
            if (mark == 0) {
                activity.showReplyDialog(messageData);
            } else if (mark == 1 && meta != null) {
                activity.loadFileInfo(meta, true);
            }
        }
    }

    /**
     * The menu of a message that asks for an answer: sends the chosen option; onResult (method 93)
     * marks the message handled.
     */
    private static class MessageOptionSelectListener implements PopMenu.OnItemClickListener {
        private final MessageActivity activity;
        private final MessageData messageData;

        MessageOptionSelectListener(MessageActivity activity, MessageData messageData) {
            this.activity = activity;
            this.messageData = messageData;
        }

        @Override
        public void onItemClick(PopMenu pop, int mark, int which) {
            ArrayList<MessageOption> options = messageData.getOptDataList();
            if (mark >= 0 && mark < options.size()) {
                activity.otherTask = CloudClient.getInstance().handleMessageOption(activity, activity,
                        messageData.getId(), options.get(mark));
            }
        }
    }

    /**
     * Closing the plain message menu redraws the list, so the pressed row loses its highlight.
     */
    private static class MessageDismissListener implements PopMenu.OnDismissListener {
        private final MessageActivity activity;

        MessageDismissListener(MessageActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onDismiss() {
            activity.adapter.notifyDataSetChanged();
        }
    }

    /**
     * Closing the option menu without a choice redraws the list the same way.
     */
    private static class MessageCancelListener implements PopMenu.OnDismissListener {
        private final MessageActivity activity;

        MessageCancelListener(MessageActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onDismiss() {
            activity.adapter.notifyDataSetChanged();
        }
    }

    /**
     * When the network or the chat connection comes back and nothing is shown yet, the first page
     * is asked for again.
     */
    private static class MessageNetReceiver extends NetStatusReceiver {
        private final MessageActivity activity;

        MessageNetReceiver(MessageActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (TextFormatter.isNetworkAvailable(context) && activity.adapter != null
                    && activity.adapter.getCount() == 0 && activity.lastDateline == 0) {
                activity.showLoadingState(true);
                activity.messageTask = CloudClient.getInstance().getMessages(activity, activity, 0L);
            }
        }
    }

}
