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
import com.velvovik.cloud.activitys.FileListActivity;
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
import com.velvovik.library.BaseHttpEngine;
import com.velvovik.library.data.ChatMessage;
import com.velvovik.library.data.ChatMetaData;
import com.velvovik.library.data.FileInfo;
import com.velvovik.library.data.LibraryData;
import com.velvovik.library.data.ResponseData;
import com.velvovik.library.data.FileData;
import com.velvovik.library.dialog.DialogBuilder;
import com.velvovik.library.net.ChatManager;
import com.velvovik.library.net.ChatMessageListener;
import com.velvovik.library.net.LibraryStore;
import com.velvovik.cloud.util.CloudApi;
import com.velvovik.cloud.util.FileTypeUtils;
import com.velvovik.library.util.TextFormatter;
import com.velvovik.library.util.ToastUtils;

import java.util.ArrayList;
import java.util.Arrays;

public class ChatFragment extends Fragment implements MessageActionListener, MemberClickListener, BaseHttpEngine.ResponseCallback,
        ChatMessageListener {

    private static ChatFragment instance;

    MessageListView messageList;
    EditText editText;
    Button sendButton;
    View headerView;

    boolean hasMore = true;
    boolean loadingMore;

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
    int entId;
    AsyncTask sendTask;
    FileInfo mountProperty;
    FileData selectedFile;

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
        messageList = (MessageListView) getView().findViewById(R.id.message_list);
        View empty = getView().findViewById(R.id.empty_ll);
        messageList.setEmptyView(empty);

        headerView = getActivity().getLayoutInflater().inflate(R.layout.chat_header, null);
        headerView.setVisibility(View.GONE);

        editText = (EditText) getView().findViewById(R.id.chat_edit);
        sendButton = (Button) getView().findViewById(R.id.chat_send_btn);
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

        mentionHelper = new MentionHelper(getActivity());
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
                scrollToLast(false, height - oldHeight);
            }
        });

        getView().findViewById(R.id.chat_at_btn).setOnClickListener(new MentionButtonListener(this));

        getView().findViewById(R.id.chat_add_btn).setOnClickListener(new AddFileButtonListener(this));
    }

    /**
     * reset member variables default values
     */
    private void resetState() {
        loaded = false;
        loadingMore = false;
        hasMore = true;
        lastScrollCount = 0;
        loadedCount = 0;

        hideFileItem();
    }

    private void scrollToBottom() {
        messageList.post(new Runnable() {
            @Override
            public void run() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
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
            int delta = getResources().getDimensionPixelSize(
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
        sendTask = CloudClient.getInstance().requestFileInfo(meta.getHash(), meta.getMount_id(),
                meta.getDir(), new OpenFileCallback(this, type, meta));
        ToastUtils.showLoadingDialog(getActivity(), getString(R.string.tip_is_handling), sendTask);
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
                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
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
            if (isAdded()) {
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
                int memberId = CloudApi.getInstance().getMemberId();
                chatAdapter = new ChatMessageAdapter(getActivity(),
                        chatList, memberId, chatId, this,
                        this);
                sendButton.setOnClickListener(new SendButtonListener(this, memberId));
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
                            TextFormatter.showKeyboard(getActivity(), editText);
                        }
                    }
                }
                break;
            case 1014:
                if (resultCode == Activity.RESULT_OK) {
                    FileData item = intent.getParcelableExtra("filedata");
                    showSelectedFile(item);
                }
                break;
        }
    }

    @Override
    public void onResult(int what, Object result, int resultCode) {

        if (what == ChatSender.REQUEST_SEND) {
            if (resultCode != 1 && resultCode != 2) {
                if (result != null) {
                    ResponseData baseResult = (ResponseData) result;
                    ChatMessage message = (ChatMessage) baseResult.getObj();
                    ArrayList<ChatMessage> list = new ArrayList<ChatMessage>();
                    list.add(message);
                    if (baseResult.getCode() == 200) {
                        message.setStatus(ChatMessage.STATUS_SENT);
                        ChatManager.getInstance().saveMessages(list);
                        ChatManager.getInstance().updateMessage(message);
                    } else {
                        message.setStatus(ChatMessage.STATUS_FAILED);
                        chatAdapter.notifyDataSetChanged();
                        ChatManager.getInstance().saveMessages(list);
                    }
                }
            } else {
                ArrayList<ChatMessage> list = new ArrayList<ChatMessage>();
                ChatMessage message = (ChatMessage) result;
                message.setStatus(ChatMessage.STATUS_FAILED);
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
            ToastUtils.dismissLoadingDialog(getActivity());
        } else if (what == 124) {
            ToastUtils.dismissLoadingDialog(getActivity());
            if (result != null) {
                UploadResponse response = (UploadResponse) result;
                if (response.getCode() == 200) {
                    if (response.getOperateType() == 2) {
                        if (response.getPermission().getCanRead() || response.getPermission().getCanPreview()) {
                            openInLibrary(response.getMountId(), response.getFullpath(), response.getDir());
                        } else {
                            ToastUtils.showTip(getString(response.getDir() == 1 ? R.string.view_this_folder : R.string.view_this_file));
                        }
                    } else if (response.getOperateType() == 0) {
                        final FileData fileData = (FileData) response.getData();
                        if (response.getDir() == 1) {
                            openInLibrary(response.getMountId(), response.getFullpath(), response.getDir());
                        } else {
                            LibraryData library = LibraryStore.getLibrary(fileData.getMountId());
                            FileInfo property = library.getPropertyData();
                            if (property != null) {
                                if (response.getPermission().getCanRead() || response.getPermission().getCanPreview()) {
                                    property.update(property);
                                    if (FileTypeUtils.isImage(fileData.getFilename())) {
                                        Intent intent = new Intent(getActivity(), GalleryUrlActivity.class);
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
                                    } else if (FileTypeUtils.isDocument(fileData.getFilename())) {
                                        Intent intent = new Intent(getActivity(),
                                                PreviewActivity.class);
                                        intent.putExtra("filedata", fileData);
                                        intent.putExtra("file_read", property.getFileRead());
                                        startActivity(intent);
                                    } else if (FileTypeUtils.isVideo(fileData.getFilename())) {
                                        Intent intent = new Intent(getActivity(), VideoPreviewActivity.class);
                                        intent.putExtra("filedata", fileData);
                                        intent.putExtra("file_read", property.getFileRead());
                                        startActivity(intent);
                                    } else if (response.getPermission().getCanRead()) {
                                        FileDownloader.getInstance().download(getActivity(), fileData, 0);
                                    } else {
                                        ToastUtils.showToast(R.string.unsupported_to_preview);
                                    }
                                } else {
                                    ToastUtils.showTip(getString(R.string.view_file));
                                }
                            } else {
                                ToastUtils.showToast(R.string.lib_be_moved_or_have_not_be_synced);
                            }

                        }
                    } else if (response.getOperateType() == 1) {
                        FileData file = (FileData) response.getData();
                        if (response.getPermission().getCanRead()) {
                            FileDownloader.getInstance().download(getActivity(), file, 1);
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
     * Shows the folder, or the folder holding the file, in the library's file list.
     */
    private void openInLibrary(int mountId, String fullpath, int dir) {
        Intent intent = new Intent(getActivity(), FileListActivity.class);
        intent.putExtra("mount_id", mountId);
        intent.putExtra("fullpath", fullpath);
        intent.putExtra("dir", dir);
        intent.putExtra("is_redirect", true);
        startActivity(intent);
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
        entId = item.getEntId();
        chatType = item.getType();
        chatName = item.getName();
        mountProperty = item.getPropertyData();
    }

    public void showSelectedFile(FileData item) {
        if (isAdded()) {
            if (fileItemView == null) {
                fileItemView = getActivity().findViewById(R.id.chat_file_item_ll);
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
                img.setImageResource(FileTypeUtils.getIconResource(getActivity(), item.getFilename()));
                size.setText(TextFormatter.formatSize(getActivity(), item.getFilesize()));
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
            TextFormatter.showKeyboard(getActivity(), editText);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void showLongPressMenu(ChatMessage item) {
        String[] actioArray = getActivity().getResources().getStringArray(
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

            DialogBuilder.create(getActivity()).setItems(actioArray).setTitle(chatName)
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
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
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
    public void onDestroy() {
        super.onDestroy();
        instance = null;
        if (mentionHelper != null) {
            mentionHelper.release();
        }
    }

    /**
     * Message 6 redraws the list after new messages and scrolls to them when the list was at the
     * bottom, 7 redraws it after a message changed state, and 8 reloads the whole conversation.
     */
    private static class ChatHandler extends Handler {
        private final java.lang.ref.WeakReference<ChatFragment> fragmentRef;

        ChatHandler(ChatFragment fragment) {
            super(android.os.Looper.getMainLooper());
            fragmentRef = new java.lang.ref.WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            ChatFragment fragment = fragmentRef.get();
            if (fragment == null || !fragment.isAdded()) {
                return;
            }
            switch (msg.what) {
                case 6:
                    if (fragment.chatAdapter != null) {
                        fragment.chatAdapter.notifyDataSetChanged();
                        fragment.scrollToLast(false, 0);
                    }
                    break;
                case 7:
                    if (fragment.chatAdapter != null) {
                        fragment.chatAdapter.notifyDataSetChanged();
                    }
                    break;
                case 8:
                    fragment.resetState();
                    fragment.initChatData();
                    break;
            }
        }
    }

    /**
     * The "@" button: picks members of the conversation's library to mention (request 1013).
     */
    private static class MentionButtonListener implements View.OnClickListener {
        private final ChatFragment fragment;

        MentionButtonListener(ChatFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onClick(View v) {
            Intent intent = new Intent(fragment.getActivity(), com.velvovik.cloud.activitys.RemindMemberListActivity.class);
            intent.putExtra("remind_member_type", 0);
            intent.putExtra("mount_id", fragment.chatId);
            fragment.startActivityForResult(intent, 1013);
        }
    }

    /**
     * The "+" button: picks a library file to attach to the next message (request 1014).
     */
    private static class AddFileButtonListener implements View.OnClickListener {
        private final ChatFragment fragment;

        AddFileButtonListener(ChatFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onClick(View v) {
            Intent intent = new Intent(fragment.getActivity(), com.velvovik.cloud.activitys.FolderActivity.class);
            intent.putExtra("folder_action", "select_file");
            fragment.startActivityForResult(intent, 1014);
        }
    }

    /**
     * The send button: sends the typed text, as a file message when a file is attached, then
     * clears the input and the attachment.
     */
    private static class SendButtonListener implements View.OnClickListener {
        private final ChatFragment fragment;
        private final int memberId;

        SendButtonListener(ChatFragment fragment, int memberId) {
            this.fragment = fragment;
            this.memberId = memberId;
        }

        @Override
        public void onClick(View v) {
            String text = fragment.editText.getText().toString();
            FileData file = fragment.selectedFile;
            if (TextUtils.isEmpty(text.trim()) && file == null) {
                return;
            }
            ChatMessage message = new ChatMessage();
            message.setTargetId(String.valueOf(fragment.chatId));
            message.setText(text);
            message.setDateline(System.currentTimeMillis());
            message.setStatus(ChatMessage.STATUS_SENDING);
            if (file != null) {
                message.setType("file");
                message.setMetaData(new ChatMetaData(file.getMountId(), file.getMountId(), file.getFullpath(),
                        file.getFileHash(), file.getFilesize(), file.getUuidHash(), 0, file.getDir()));
            } else {
                message.setType("text");
            }
            fragment.addLocalMessage(message);
            fragment.editText.setText("");
            fragment.hideFileItem();
        }
    }

    /**
     * Answers the file-info request of an opened file message: the reply is marked with what the
     * user asked for (0 open, 1 save, 2 locate) and handled by the fragment's onResult.
     */
    private static class OpenFileCallback implements BaseHttpEngine.ResponseCallback {
        private final ChatFragment fragment;
        private final int type;
        private final ChatMetaData meta;

        OpenFileCallback(ChatFragment fragment, int type, ChatMetaData meta) {
            this.fragment = fragment;
            this.type = type;
            this.meta = meta;
        }

        @Override
        public void onResult(int requestId, Object result, int totalPage) {
            if (result instanceof UploadResponse) {
                ((UploadResponse) result).setOperateType(type);
            }
            if (fragment.isAdded()) {
                fragment.onResult(requestId, result, totalPage);
            }
        }
    }

    /**
     * The long-press menu of a message: copy its text, remove it from this conversation view, open
     * its file, or save its file.
     */
    private static class ChatActionClickListener implements DialogBuilder.OnItemClickListener {
        private final ChatFragment fragment;
        private final ChatMessage item;
        private final ChatMetaData meta;

        ChatActionClickListener(ChatFragment fragment, ChatMessage item, ChatMetaData meta) {
            this.fragment = fragment;
            this.item = item;
            this.meta = meta;
        }

        @Override
        public void onItemClick(int position) {
            switch (position) {
                case 0:
                    android.content.ClipboardManager clipboard = (android.content.ClipboardManager)
                            fragment.getActivity().getSystemService(android.content.Context.CLIPBOARD_SERVICE);
                    clipboard.setPrimaryClip(android.content.ClipData.newPlainText("message", item.getText()));
                    ToastUtils.showToast(R.string.tip_is_copyed_to_clipboard);
                    break;
                case 1:
                    if (fragment.chatList != null) {
                        fragment.chatList.remove(item);
                        fragment.chatAdapter.notifyDataSetChanged();
                    }
                    break;
                case 2:
                    fragment.requestOpenFile(meta, 0);
                    break;
                case 3:
                    fragment.requestOpenFile(meta, 1);
                    break;
            }
        }
    }
}
