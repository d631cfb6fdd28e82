package com.velvovik.cloud.activitys;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.velvovik.cloud.R;
import com.velvovik.cloud.adapter.RemarkListAdapter;
import com.velvovik.cloud.data.DialogMessage;
import com.velvovik.cloud.data.EnterpriseInfo;
import com.velvovik.cloud.data.FileItem2;
import com.velvovik.cloud.data.MemberData;
import com.velvovik.cloud.data.MemberMessageData;
import com.velvovik.cloud.data.MessageListData;
import com.velvovik.cloud.data.Permissions;
import com.velvovik.cloud.manager.MountDataBaseManager;
import com.velvovik.cloud.util.CacheStorage;
import com.velvovik.cloud.util.CloudApi;
import com.velvovik.cloud.util.FileTypeUtils;
import com.velvovik.library.BaseHttpEngine;
import com.velvovik.library.activitys.ToolbarActivity;
import com.velvovik.library.data.ResponseData;
import com.velvovik.library.image.ImageLoader;
import com.velvovik.library.util.ClipboardWatcher;
import com.velvovik.library.util.TextFormatter;
import com.velvovik.library.util.ToastUtils;

import io.github.rockerhieu.emojicon.EmojiconEditText;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

public class FileRemarkActivity extends ToolbarActivity implements AdapterView.OnItemClickListener, BaseHttpEngine.ResponseCallback {

    private AsyncTask sendTask;
    private AsyncTask commentTask;
    private TextView countView;
    private FileItem2 fileData;
    private ListView listView;
    private ImageView thumbnailView;
    private TextView nameView;
    private TextView sizeView;
    private Button remindButton;
    private Button sendButton;
    private EmojiconEditText inputEdit;
    private ImageLoader imageLoader;
    private RemarkListAdapter adapter;
    private TextView emptyView;
    private View headerView;
    private int pageOffset = 0;
    private final static int pageLimit = 20;
    private final static int MSG_LOAD_NEXT_PAGE = 1;
    private boolean hasMore = true;//true：还有更多批注未加载
    private boolean loadingMore = false;

    private ArrayList<MemberData> remindMembers = new ArrayList<>();
    private boolean remindAll;
    private boolean listReady;//列表初始时滚动到底部之后为true

    private int fileEntId;

    private int totalCount = 0;

    private final Handler uiHandler = new RemarkHandler(this);

    private static class RemarkHandler extends Handler {
        private final WeakReference<FileRemarkActivity> activityRef;

        public RemarkHandler(FileRemarkActivity activity) {
            super(Looper.getMainLooper());
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            FileRemarkActivity activity = activityRef.get();
            if (activity != null) {
                if (msg.what == MSG_LOAD_NEXT_PAGE) {
                    activity.loadNextPage();
                }
            }
        }
    }

    private int selectedPosition = 0;
    private ClipboardWatcher mentionWatcher;
    private boolean hasReplyMember;
    private MemberData replyMember;
    private HashMap<String, Integer> mentionedMembers = new HashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.yk_activity_file_remark);
        setTitle(R.string.yk_activity_title_file_remark);

        fileData = getIntent().getParcelableExtra("filedata");
        fileEntId = MountDataBaseManager.getInstance().getEntIdByMountId(fileData.getMountId());
        replyMember = getIntent().getParcelableExtra("member_data");
        if (replyMember != null) {
            hasReplyMember = true;
        }
        initViews();
        showFileAndLoadRemarks();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        int position = ((AdapterView.AdapterContextMenuInfo) menuInfo).position;
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.yk_menu_file_remark_copy, menu);
        selectedPosition = position;
        super.onCreateContextMenu(menu, v, menuInfo);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        MemberMessageData remarkData = (MemberMessageData) listView.getItemAtPosition(selectedPosition);
        if (item.getItemId() == R.id.yk_file_remark_copy_menu) {
            copyComment(remarkData);
        }
        return super.onContextItemSelected(item);
    }

    private void initViews() {

        int size = getResources().getDimensionPixelSize(R.dimen.list_item_image_size);
        imageLoader = new ImageLoader(this, size);
        imageLoader.initCacheDir(this, ".thumbnail/");
        imageLoader.setLoadingImages(R.drawable.ic_ai, R.drawable.ic_psd, R.drawable.ic_image);

        thumbnailView = (ImageView) findViewById(R.id.remark_file_item_pic);
        nameView = (TextView) findViewById(R.id.remark_file_item_name);
        sizeView = (TextView) findViewById(R.id.remark_file_item_size);
        sendButton = (Button) findViewById(R.id.remark_send_btn);
        remindButton = (Button) findViewById(R.id.remark_remind_btn);
        inputEdit = (EmojiconEditText) findViewById(R.id.remark_edit);
        listView = (ListView) findViewById(R.id.list);
        listView.setEmptyView(findViewById(R.id.empty_ll));
        emptyView = (TextView) findViewById(R.id.empty);
        countView = (TextView) findViewById(R.id.remark_message_count);


        headerView = getLayoutInflater().inflate(R.layout.yk_list_small_header_view, null);
        headerView.setVisibility(View.GONE);

        sendButton.setEnabled(false);
        inputEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                sendButton.setEnabled(s.length() > 0 && !TextUtils.isEmpty(s.toString().trim()) && s.length() <= 800);
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() > 800) {
                    ToastUtils.showToast(FileRemarkActivity.this,
                            String.format(FileRemarkActivity.this.getString(R.string.tip_content_limit), 800));
                    s.delete(800, s.length()); //超出部分字符直接删掉
                }
            }
        });
        inputEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    TextFormatter.hideSoftInput(FileRemarkActivity.this, inputEdit);
                }
            }
        });
        inputEdit.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    scrollToBottom();
                }
                return false;
            }
        });
        mentionWatcher = new ClipboardWatcher(this);
        mentionWatcher.attachTo(inputEdit);
        remindButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(FileRemarkActivity.this, RemindMemberListActivity.class);
                intent.putExtra("mount_id", fileData.getMountId());
                intent.putExtra("remind_member_type", 0);
                startActivityForResult(intent, 1013);
            }
        });

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String commentContent = inputEdit.getText().toString();
                MemberMessageData remark = new MemberMessageData();
                int entId = MountDataBaseManager.getInstance().getEntIdByMountId(fileData.getMountId());
                EnterpriseInfo enterpriseInfo = MountDataBaseManager.getInstance().getEntById(entId);
                remark.setDateline(System.currentTimeMillis());
                remark.setMemberName(enterpriseInfo.getMemberName());
                remark.setMemberId(CloudApi.getInstance().getMemberId());
                remark.setMessage(commentContent);
                adapter.addRemark(remark);
                adapter.notifyDataSetChanged();
                inputEdit.setText("");
                sendButton.setEnabled(false);
                String content = commentContent;
                if (commentContent.contains("@all\u0001")) {
                    if (remindAll) {
                        content = commentContent.replace("@all\u0001", "[@ id=all]@all[/@]" + " ");
                        content = content.replaceAll("\u0001", " ");
                    }
                } else {
                    content = DialogMessage.formatMentions(content, remindMembers, mentionedMembers);
                }
                sendTask = CloudApi.getInstance().addRemark(fileData.getMountId(), fileData.getFullPath(), fileData.getFileHash(), fileData.getFileSize(),
                        content, FileRemarkActivity.this);
            }
        });


        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            private boolean atTop;
            private int scrollState;

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                this.scrollState = scrollState;
                checkLoadMore();
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (firstVisibleItem == 0 && listReady && hasMore && !loadingMore) { //并非刚刚初始化成功或已经无更多的情况
                    if (listView.getChildAt(0) != null) {
                        atTop = listView.getChildAt(0).getTop() == 0;
                    }
                } else {
                    atTop = false;
                }
            }

            private void checkLoadMore() {
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && atTop) {
                    loadingMore = true;
                    headerView.setVisibility(View.VISIBLE);
                    uiHandler.removeMessages(MSG_LOAD_NEXT_PAGE);
                    uiHandler.sendEmptyMessage(MSG_LOAD_NEXT_PAGE);
                }
            }


        });
        listView.setOnItemClickListener(this);
        registerForContextMenu(listView);
    }

    private void showFileAndLoadRemarks() {

        if (fileData != null) {
            nameView.setText(fileData.getFileName());

            if (fileData.getDirFlag() == 1) {
                Permissions permissions = fileData.getPermission();

                if (permissions != null && permissions.getCollectionType().equals("private")) {
                    thumbnailView.setImageResource(R.drawable.yk_ic_collection_folder);
                } else {
                    thumbnailView.setImageResource(R.drawable.yk_ic_dir);
                }
                sizeView.setVisibility(View.GONE);
            } else {
                thumbnailView.setImageResource(fileData.getIconRes(this));
                if (FileTypeUtils.isThumbnailSupported(fileData.getFileName())) {
                    if (FileTypeUtils.getExtension(fileData.getFileName()).equals("ai")) {
                        thumbnailView.setTag(2);
                    } else if (FileTypeUtils.getExtension(fileData.getFileName()).equals("psd")) {
                        thumbnailView.setTag(1);
                    } else {
                        thumbnailView.setTag(0);
                    }
                    String url = fileData.getDownloadUrl();


                    imageLoader.loadImage(url, thumbnailView, false);
                }
                sizeView.setVisibility(View.VISIBLE);
                sizeView.setText(TextFormatter.formatFileSize(this, fileData.getFileSize()));
            }
            MessageListData data = CacheStorage.loadFileRemarks();
            ArrayList<MemberMessageData> commentDatas;
            if (data == null) {
                commentDatas = null;
            } else {
                commentDatas = data.getMessages();
            }
            adapter = new RemarkListAdapter(this, commentDatas);
            hasMore = adapter.getCount() == pageLimit; //根据上次是否满页判定
            if (hasMore) {
                listView.addHeaderView(headerView);
            }

            listView.setAdapter(adapter);
            scrollToBottom();

            emptyView.setText(R.string.tip_is_loading);

            pageOffset = 0;
            commentTask = CloudApi.getInstance().getRemarks(fileData.getMountId(), fileEntId,
                    fileData.getFullPath(), pageOffset, pageLimit, FileRemarkActivity.this);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // position counts the header view, so resolve the item through the list itself
        MemberMessageData memberMessageData = (MemberMessageData) parent.getItemAtPosition(position);
        if (memberMessageData != null && memberMessageData.getMemberId() != CloudApi.getInstance().getMemberId()) {
            scrollToBottom();
            EditText editText = inputEdit;
            editText.setText("");
            String commentRemindMember = getString(R.string.yk_file_remark_reply) + "@" + memberMessageData.getMemberName() + ":\u0001";

            editText.getText().insert(0, commentRemindMember);
            TextFormatter.showSoftInput(this, editText);
            mentionedMembers.clear();
            mentionedMembers.put(memberMessageData.getMemberName(), memberMessageData.getMemberId());
        }
    }

    private void showComments(ArrayList<MemberMessageData> results) {
        if (pageOffset > 0) { //加载更多
            if (results.size() < pageLimit) {
                hasMore = false;
                listView.removeHeaderView(headerView);
            }

            if (results.size() > 0) {
                adapter.prependRemarks(results);
                int offset = getResources().getDimensionPixelSize(R.dimen.loading_more_progress_bar_height);
                int index = results.size();
                if (listView.getHeaderViewsCount() > 0) {
                    index++;
                }
                listView.setSelectionFromTop(index, offset);
            }

            loadingMore = false;
        } else {
            adapter.setRemarks(results);
            adapter.notifyDataSetChanged();
            hasMore = results.size() == pageLimit;
            if (hasMore && listView.getHeaderViewsCount() == 0) {
                listView.addHeaderView(headerView);
            } else if (!hasMore) {
                listView.removeHeaderView(headerView);
            }

            scrollToBottom();
            if (hasReplyMember) {
                EditText editText = inputEdit;
                editText.setText("");
                String commentRemindMember = getString(R.string.yk_file_remark_reply) + "@" + replyMember.getName() + ":\u0001";
                editText.getText().insert(0, commentRemindMember);
                TextFormatter.showSoftInput(this, editText);
                mentionedMembers.clear();
                mentionedMembers.put(replyMember.getName(), replyMember.getMemberId());
            }
        }
    }

    private void loadNextPage() {
        pageOffset += pageLimit;
        commentTask = CloudApi.getInstance().getRemarks(fileData.getMountId(), fileEntId, fileData.getFullPath(),
                pageOffset, pageLimit, FileRemarkActivity.this);
    }

    private void onLoadMoreFailed() {
        if (loadingMore && pageOffset > 0) {
            pageOffset -= pageLimit;
            loadingMore = false;
            headerView.setVisibility(View.GONE);
        }
    }

    private void copyComment(MemberMessageData remarkData) {
        String message = remarkData.getMessage();
        if (!TextUtils.isEmpty(message)) {
            TextFormatter.copyToClipboard(this, message);
            ToastUtils.showResToast(R.string.tip_is_copyed_to_clipboard);
        }
    }

    @Override
    public void onResult(int requestCode, Object httpResult, int netWorkCode) {
        if (netWorkCode == 1) {
            if (requestCode == 186) {
                onLoadMoreFailed();
            }
            ToastUtils.showResToast(R.string.tip_net_is_not_available);
            return;
        }
        if (requestCode == 185) {
            if (httpResult != null) {
                ResponseData responseData = (ResponseData) httpResult;
                if (responseData.getCode() == 200) {

                    totalCount += 1;
                    countView.setText(String.format(getResources().getString(R.string.yk_file_remark_count), totalCount));

                    remindAll = false;
                } else {
                    ToastUtils.showErrorToast(responseData.getErrorMsg());
                }
            } else {
                ToastUtils.showResToast(R.string.tip_connect_server_failed);
            }
        } else if (requestCode == 186) {
            emptyView.setText(R.string.yk_file_remark_empty_view_text);
            if (httpResult != null) {
                MessageListData results = (MessageListData) httpResult;

                if (results.getCode() == 200) {
                    ArrayList<MemberMessageData> memberMessageDatas = results.getMessages();

                    totalCount = results.getCount();
                    countView.setText(String.format(getResources().getString(R.string.yk_file_remark_count), results.getCount()));

                    showComments(memberMessageDatas);
                } else {
                    onLoadMoreFailed();
                    ToastUtils.showErrorToast(results.getErrorMsg());
                }
            } else {
                onLoadMoreFailed();
                ToastUtils.showResToast(R.string.tip_connect_server_failed);
            }
        }
    }

    private void scrollToBottom() {
        listView.post(new Runnable() {
            @Override
            public void run() {
                listView.setSelection(listView.getHeaderViewsCount() > 0 ? adapter.getCount() : adapter.getCount() - 1);
                listReady = true;
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == 1013 && resultCode == RESULT_OK) {
            boolean pickedAll = intent.getBooleanExtra("remind_is_all", false);
            remindAll |= pickedAll;
            ArrayList<MemberData> picked = intent.getParcelableArrayListExtra("member_datas");
            if (picked != null) {
                remindMembers.addAll(picked);
            }
            String result = pickedAll ? "@all\u0001" : intent.getStringExtra("remind_persons");
            if (inputEdit != null) {
                int cursorPos = inputEdit.getSelectionStart();
                inputEdit.getText().insert(cursorPos, result);
                TextFormatter.showSoftInput(this, inputEdit);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (imageLoader != null) {
            imageLoader.setPauseWork(true);
        }
    }


    @Override
    public void onResume() {
        super.onResume();

        if (imageLoader != null) {
            imageLoader.setPauseWork(false);
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        if (imageLoader != null) {
            imageLoader.closeCache();
            imageLoader = null;
        }
        if (commentTask != null) {
            commentTask.cancel(true);
        }
        if (sendTask != null) {
            sendTask.cancel(true);
        }
        if (mentionWatcher != null) {
            mentionWatcher.unregisterListener();
        }
    }
}
