package com.velvovik.cloud.fragmentitem;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.velvovik.cloud.R;
import com.velvovik.cloud.account.CloudClient;
import com.velvovik.cloud.activitys.GalleryUrlActivity;
import com.velvovik.cloud.activitys.MainViewActivity;
import com.velvovik.cloud.activitys.PreviewActivity;
import com.velvovik.cloud.activitys.VideoPreviewActivity;
import com.velvovik.cloud.adapter.ChatMessageAdapter;
import com.velvovik.cloud.adapter.MemberClickListener;
import com.velvovik.cloud.adapter.MessageActionListener;
import com.velvovik.cloud.chat.ChatSender;
import com.velvovik.cloud.data.UploadResponse;
import com.velvovik.cloud.download.FileDownloader;
import com.velvovik.cloud.helper.MentionHelper;
import com.velvovik.cloud.views.MessageListView;
import com.velvovik.library.TaskCallback;
import com.velvovik.library.data.ChatMessage;
import com.velvovik.library.data.ChatMetaData;
import com.velvovik.library.data.FileInfo;
import com.velvovik.library.data.LibraryData;
import com.velvovik.library.data.ResultData;
import com.velvovik.library.data.SelectableItem;
import com.velvovik.library.dialog.AlertDialogBuilder;
import com.velvovik.library.net.ChatManager;
import com.velvovik.library.net.ChatMessageListener;
import com.velvovik.library.net.LibraryStore;
import com.velvovik.library.util.FileIconUtils;
import com.velvovik.library.util.FormatUtils;
import com.velvovik.library.util.ToastUtils;

import java.util.ArrayList;
import java.util.Arrays;

public class ChatFragment extends Fragment implements MessageActionListener, MemberClickListener, TaskCallback,
        ChatMessageListener {

    private static ChatFragment instance;

    MessageListView messageList;
    EditText editText;
    Button sendButton;
    View headerView;

    boolean hasMore = true;
    boolean loadingMore;
    boolean flagUnused = false;

    private boolean loaded;
    private long lastTime;
    private int loadedCount;
    private long pendingTime;
    private int pendingPosition;
    private int lastScrollCount;
    private View fileItemView;

    private MentionHelper mentionHelper;

    ArrayList<ChatMessage> chatList;
    ChatMessageAdapter chatAdapter;

    String chatName;
    int chatId;
    int chatType;
    int permission;
    AsyncTask sendTask;
    FileInfo mountProperty;
    SelectableItem selectedFile;

    public static synchronized ChatFragment getInstance() {
        if (instance == null) {
            instance = new ChatFragment();
        }

        return instance;
    }

    public static void refreshIfCreated() {
        if (instance != null) {
            instance.handler.sendEmptyMessage(8);
        }
    }

    final Handler handler = new ChatHandler(this);

    private void initViews() {
        messageList = (MessageListView) g().findViewById(R.id.message_list);
        View empty = g().findViewById(R.id.empty_ll);
        messageList.setEmptyView(empty);

        headerView = b().getLayoutInflater().inflate(R.layout.chat_header, null);
        headerView.setVisibility(View.GONE);

        editText = (EditText) g().findViewById(R.id.chat_edit);
        sendButton = (Button) g().findViewById(R.id.chat_send_btn);
        sendButton.setEnabled(false);

        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.toString().length() > 0) {
                    sendButton.setEnabled(true);
                } else {
                    sendButton.setEnabled(false);
                }
            }
        });

        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
            }
        });

        mentionHelper = new MentionHelper(b());
        mentionHelper.attach(editText);

        messageList.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                                 int totalItemCount) {
                if (firstVisibleItem < 1 && !loadingMore && hasMore) {
                    loadingMore = true;
                    headerView.setVisibility(View.VISIBLE);
                    messageList.post(new Runnable() {
                        @Override
                        public void run() {
                            loadMore();
                        }
                    });
                }
            }
        });

        messageList.setOnSizeChangedListener(new MessageListView.OnSizeChangedListener() {
            @Override
            public void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
                scrollToLast(false, oldHeight - height);
            }
        });

        g().findViewById(R.id.chat_at_btn).setOnClickListener(new MentionButtonListener(this));

        g().findViewById(R.id.chat_add_btn).setOnClickListener(new AddFileButtonListener(this));
    }

    /**
     * reset member variables default values
     */
    private void resetState() {
        loaded = false;
        loadingMore = false;
        hasMore = true;
        lastScrollCount = 0;

        hideFileItem();
    }

    private void scrollToBottom() {
        messageList.post(new Runnable() {
            @Override
            public void run() {
                if (Build.VERSION.SDK_INT >= 16) {
                    messageList.smoothScrollToPosition(chatAdapter.getCount());
                    lastScrollCount = chatAdapter.getCount();
                } else {
                    messageList.setSelection(chatAdapter.getCount());
                }
            }
        });
    }

    final void loadMore() {
        ArrayList<ChatMessage> list;
        loadedCount += 50;
        list = ChatManager.getInstance().getMessages(chatId, lastTime, 0,
                loadedCount, 50);
        if (list.size() < 50) {
            hasMore = false;
            messageList.removeHeaderView(headerView);
        }
        if (list.size() > 0) {
            chatAdapter.addMessages(list);
            int delta = c().getDimensionPixelSize(
                    R.dimen.loading_more_progress_bar_height);
            messageList.setSelectionFromTop(messageList.getHeaderViewsCount() > 0 ? list.size() + 1 : list.size(), delta);
        }
        loadingMore = false;
    }

    final void hideFileItem() {
        if (fileItemView != null) {
            fileItemView.setVisibility(View.GONE);
            selectedFile = null;
        }
    }

    private void requestOpenFile(ChatMetaData meta, int type) {
        ToastUtils.showLoadingDialog(b(), a(R.string.tip_is_handling), sendTask);
        sendTask = CloudClient.getInstance().requestFileInfo(meta.getHash(), meta.getMount_id(),
                meta.getDir(), new OpenFileCallback(this, type, meta));
    }

    private void scrollToLast(boolean forceScroll, int bottomPadding) {
        final int lastVisibleItemPos = messageList.getLastVisiblePosition();
        int lastItemPosition;
        if (messageList.getHeaderViewsCount() > 0) {
            lastItemPosition = chatAdapter.getCount();
        } else {
            lastItemPosition = chatAdapter.getCount() - 1;
        }

        if (lastVisibleItemPos < 0 || lastItemPosition < 0) {
            return;
        }

        View lastChild = messageList.getChildAt(lastVisibleItemPos - messageList.getFirstVisiblePosition());
        int lastChildBottom = 0;
        int lastChildHeight = 0;
        if (lastChild != null) {
            lastChildBottom = lastChild.getBottom();
            lastChildHeight = lastChild.getHeight();
        }

        int listHeight = messageList.getHeight();
        boolean isTallerThanList = lastChildHeight > listHeight; // last item is taller than list view
        boolean needScroll = forceScroll || ((bottomPadding != 0 || lastItemPosition != lastScrollCount) && lastChildBottom + bottomPadding <= listHeight - messageList.getPaddingBottom());

        if (needScroll || (isTallerThanList && lastItemPosition == lastVisibleItemPos)) {
            if (Math.abs(bottomPadding) > 200) {
                if (isTallerThanList) {
                    messageList.setSelectionFromTop(lastItemPosition, listHeight - lastChildHeight); // show last item at the top of list
                } else {
                    messageList.setSelection(lastItemPosition); // show last item at the bottom of list
                }
            } else {
                if (lastItemPosition - lastVisibleItemPos > 20) { // too many items to scroll, just jump to the last one
                    messageList.setSelection(lastItemPosition);
                } else {
                    if (isTallerThanList) {
                        messageList.setSelectionFromTop(lastItemPosition, listHeight - lastChildHeight); // show last item at the top of list
                    } else if (Build.VERSION.SDK_INT >= 16) {
                        messageList.smoothScrollToPosition(lastItemPosition);
                    } else {
                        messageList.setSelection(lastItemPosition);
                    }
                    lastScrollCount = lastItemPosition;
                }
            }
        }
    }

    /**
     * Method used to initialize the chat history. Will create a new adapter to manage the chat list and scroll to the bottom of the list,
     * only if this is the first time the data for a specific chat is being set
     * */
    public void initChatData() {
        if (!loaded) {
            if (e()) {
                lastTime = System.currentTimeMillis();
                ChatManager.getInstance().updateReadTime(
                        chatId,
                        lastTime);
                if (pendingTime > 0) {
                    chatList = new ArrayList<ChatMessage>();
                    pendingPosition = ChatManager.getInstance()
                            .loadMessagesSince(chatList, chatId, lastTime,
                                    pendingTime);
                } else {
                    chatList = ChatManager.getInstance().getMessages(
                            chatId, lastTime, 0, 0, 50);
                }
                int permission = CloudClient.getInstance().getPermission();
                chatAdapter = new ChatMessageAdapter(b(),
                        chatList, permission, chatId, this,
                        this);
                sendButton.setOnClickListener(new SendButtonListener(this, permission));
                hasMore = chatAdapter.getCount() == 50;
                if (hasMore) {
                    messageList.addHeaderView(headerView);
                }
                messageList.setAdapter(chatAdapter);
                ChatManager.getInstance().addListener(this, getClass().getSimpleName());
                if (pendingTime == 0) {
                    scrollToBottom();
                } else {
                    messageList.setSelection(pendingPosition);
                }
                pendingTime = 0;
            }

            loaded = true;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.chat_layout, container, false);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        switch (requestCode) {
            case 1013:
                if (resultCode == Activity.RESULT_OK) {
                    String labelString = intent.getStringExtra("remind_persons");
                    {
                        if (editText != null) {
                            int start = editText.getSelectionStart();
                            editText.getText().insert(start, labelString);
                            FormatUtils.showKeyboard(b(), editText);
                        }
                    }
                }
                break;
            case 1014:
                if (resultCode == Activity.RESULT_OK) {
                    SelectableItem item = intent.getParcelableExtra("filedata");
                    showSelectedFile(item);
                }
                break;
        }
    }

    @Override
    public void onResult(int what, Object result, int resultCode) {

        if (what == 99) {
            if (resultCode != 1 && resultCode != 2) {
                if (result != null) {
                    ResultData baseResult = (ResultData) result;
                    ChatMessage message = (ChatMessage) baseResult.getObj();
                    ArrayList<ChatMessage> list = new ArrayList<ChatMessage>();
                    list.add(message);
                    if (baseResult.getCode() == 200) {
                        message.setStatus(0);
                        ChatManager.getInstance().saveMessages(list);
                        ChatManager.getInstance().updateMessage(message);
                    } else {
                        message.setStatus(2);
                        chatAdapter.notifyDataSetChanged();
                        ChatManager.getInstance().saveMessages(list);
                    }
                }
            } else {
                ArrayList<ChatMessage> list = new ArrayList<ChatMessage>();
                ChatMessage message = (ChatMessage) result;
                message.setStatus(2);
                list.add(message);
                chatAdapter.notifyDataSetChanged();
                ChatManager.getInstance().saveMessages(list);
                if (resultCode == 2) {
                    ToastUtils.showToast(R.string.tip_is_connecting_chat_service);
                } else {
                    ToastUtils.showToast(R.string.tip_net_is_not_available);
                }
            }
        }

        if (resultCode == 1) {
            ToastUtils.showToast(R.string.tip_net_is_not_available);
            ToastUtils.dismissLoadingDialog(b());
        } else if (what == 124) {
            ToastUtils.dismissLoadingDialog(b());
            if (result != null) {
                UploadResponse response = (UploadResponse) result;
                if (response.getCode() == 200) {
                    if (response.getOperateType() == 2) {
                        if (response.getPermission().isDownloadable() || response.getPermission().isPreviewable()) {
                            FileListFragment.getInstance().redirectToFile(response.getMountId(), response.getFullpath());
                            ((MainViewActivity) b()).showPage(0, false);
                        } else {
                            ToastUtils.showTip(a(response.getDir() == 1 ? R.string.view_this_folder : R.string.view_this_file));
                        }
                    } else if (response.getOperateType() == 0) {
                        final SelectableItem fileData = (SelectableItem) response.getData();
                        if (response.getDir() == 1) {
                            FileListFragment.getInstance().navigateTo(response.getMountId(), response.getFullpath());
                            ((MainViewActivity) b()).showPage(0, false);
                        } else {
                            LibraryData library = LibraryStore.getLibrary(fileData.getMountId());
                            FileInfo property = library.getPropertyData();
                            if (property != null) {
                                if (response.getPermission().isDownloadable() || response.getPermission().isPreviewable()) {
                                    property.update(property);
                                    if (FileIconUtils.isImage(fileData.getFilename())) {
                                        Intent intent = new Intent(b(), GalleryUrlActivity.class);
                                        intent.putExtra("gallery_mode", 0);
                                        intent.putExtra("mount_id", fileData.getMountId());
                                        intent.putExtra("uuidhash", fileData.getUuidHash());
                                        intent.putExtra("filehash", fileData.getFileHash());
                                        intent.putExtra("filename", fileData.getFilename());
                                        intent.putExtra("fullpath", fileData.getFullpath());
                                        intent.putExtra("filesize", fileData.getFilesize());
                                        intent.putExtra("last_member_name", fileData.getLastMemberName());
                                        intent.putExtra("dateline", fileData.getDateline());
                                        intent.putExtra("mount_property_data", property);
                                        intent.putExtra("ent_id", library.getEntId());
                                        startActivity(intent);
                                    } else if (FileIconUtils.isDocument(fileData.getFilename())) {
                                        Intent intent = new Intent(b(),
                                                PreviewActivity.class);
                                        intent.putExtra("filedata", fileData);
                                        intent.putExtra("file_read", property.getFileRead());
                                        startActivity(intent);
                                    } else if (FileIconUtils.isVideo(fileData.getFilename())) {
                                        Intent intent = new Intent(b(), VideoPreviewActivity.class);
                                        intent.putExtra("filedata", fileData);
                                        intent.putExtra("file_read", property.getFileRead());
                                        startActivity(intent);
                                    } else if (response.getPermission().isDownloadable()) {
                                        FileDownloader.getInstance().download(b(), fileData, 0);
                                    } else {
                                        ToastUtils.showToast(R.string.unsupported_to_preview);
                                    }
                                } else {
                                    ToastUtils.showTip(a(R.string.view_file));
                                }
                            } else {
                                ToastUtils.showToast(R.string.lib_be_moved_or_have_not_be_synced);
                            }

                        }
                    } else if (response.getOperateType() == 1) {
                        SelectableItem file = (SelectableItem) response.getData();
                        if (response.getPermission().isDownloadable()) {
                            FileDownloader.getInstance().download(b(), file, 1);
                        } else {
                            ToastUtils.showToast(R.string.tip_you_need_to_have_download_permission);
                        }
                    }
                } else {
                    ToastUtils.showToastMessage(response.getErrorMsg());
                }
            } else {
                ToastUtils.showToast(R.string.tip_connect_server_failed);
            }
        }
    }

    /**
     * Sets the pending time for the conversation. Pending time is the timestamp of the chat message that the list
     * should start from.
     * */
    public void setPendingTime(long pendingTime) {
        if (loaded) {
            resetState();
        }
        this.pendingTime = pendingTime;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_chat, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }


    @Override
    public void onMessageClick(ChatMessage message) {
        if (message != null && message.getType().equals("file")) {
            requestOpenFile(message.getMetaData(), 0);
        }
    }

    public void setChatTarget(LibraryData item) {
        if (loaded) {
            resetState();
        }

        chatId = item.getChatId();
        permission = item.getEntId();
        chatType = item.getType();
        chatName = item.getName();
        mountProperty = item.getPropertyData();
    }

    public void showSelectedFile(SelectableItem item) {
        if (e()) {
            if (fileItemView == null) {
                fileItemView = b().findViewById(R.id.chat_file_item_ll);
            }
            fileItemView.setVisibility(View.VISIBLE);
            TextView name = (TextView) fileItemView.findViewById(R.id.chat_selected_file_name_tv);
            TextView size = (TextView) fileItemView.findViewById(R.id.chat_selected_filesize_tv);
            ImageView img = (ImageView) fileItemView.findViewById(R.id.chat_selected_file_img);
            Button del = (Button) fileItemView.findViewById(R.id.chat_selected_file_del_btn);
            name.setText(item.getFilename());
            if (item.getDir() == 1) {
                img.setImageResource(R.drawable.ic_dir);
                size.setText("");
            } else {
                img.setImageResource(FileIconUtils.getIconResId(b(), item.getFilename()));
                size.setText(FormatUtils.formatSize(b(), item.getFilesize()));
            }
            del.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    hideFileItem();
                }
            });
            selectedFile = item;
        }
    }

    @Override
    public void insertMention(String name) {
        if (!TextUtils.isEmpty(name)) {
            int start = editText.getSelectionStart();
            editText.getText().insert(start, "@" + name + "\u0001");
            FormatUtils.showKeyboard(b(), editText);
        }
    }

    @Override
    public boolean a(MenuItem item) {
        return super.a(item);
    }

    @Override
    public void showLongPressMenu(ChatMessage item) {
        String[] actioArray = b().getResources().getStringArray(
                R.array.chat_long_press_actions);
        ArrayList<String> list = new ArrayList<String>(
                Arrays.asList(actioArray));
        if (item != null) {
            final ChatMetaData meta = item.getMetaData();
            if (!item.getType().equals("file")) {
                list.remove(3);
                list.remove(2);
                actioArray = list.toArray(new String[2]);
            } else {
                if (meta.getDir() == 1) {
                    list.remove(3);
                    actioArray = list.toArray(new String[3]);
                }
            }

            AlertDialogBuilder.create(b()).setItems(actioArray).setTitle(chatName)
                    .setOnItemClickListener(new ChatActionClickListener(this, item, meta)).build().show();
        }
    }

    public void addLocalMessage(ChatMessage message) {
        chatAdapter.addMessage(message);
        ArrayList<ChatMessage> localMessageList = new ArrayList<ChatMessage>();
        localMessageList.add(message);
        ChatManager.getInstance().saveMessages(localMessageList);
        chatAdapter.notifyDataSetChanged();
        scrollToBottom();
        ChatSender.getInstance().send(message, this);
    }

    @Override
    public void d(Bundle savedInstanceState) {
        super.d(savedInstanceState);
        initViews();
    }

    /**
     * Method that notifies the Fragment that a new chat message needs to be added to the list.
     *
     * @param message
     */
    @Override
    public void onNewMessage(ChatMessage message) {
        if (chatAdapter != null && message.getTargetId().equals("" + chatId) && message.getState() == 0) {
            chatAdapter.addMessage(message);
            handler.removeMessages(6);
            handler.sendEmptyMessageDelayed(6, 200);
        }
    }

    /**
     * Passes an updated chat message to the handler
     * */
    public void postMessage(ChatMessage chatMessage) {
        if (handler != null) {
            Message message = new Message();
            message.what = 7;
            message.obj = chatMessage;
            handler.sendMessage(message);
        }
    }

    @Override
    public void o() {
        super.o();
        instance = null;
        if (mentionHelper != null) {
            mentionHelper.release();
        }
    }
}
