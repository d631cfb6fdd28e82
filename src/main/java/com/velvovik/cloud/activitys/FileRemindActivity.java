/*
 * Shows the file-reminder messages of one chat dialog, newest at the bottom, and lets the user act
 * on the file each message points to. On create, the dialog is read from the intent, the locally
 * stored time pieces of the dialog are merged and queried, and the server is asked for up to 50
 * older messages when the local page is short; both routes end in showMessages, which builds the
 * adapter and subscribes to live messages. Reaching the top of the list while idle queues a
 * delayed load-more through RemindHandler, which pages further back through the local store in
 * steps of 50 and falls back to the server in the same way. Tapping a message fetches fresh file
 * info in the background and then opens the remark screen, a preview or the containing folder,
 * after checks on the library and its enterprise. finish marks the dialog read and may return to
 * the main message view.
 */
package com.velvovik.cloud.activitys;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.velvovik.cloud.R;
import com.velvovik.cloud.adapter.RemindListAdapter;
import com.velvovik.cloud.data.Dialog2;
import com.velvovik.cloud.data.DialogMessage;
import com.velvovik.cloud.data.EnterpriseInfo;
import com.velvovik.cloud.data.FileItem2;
import com.velvovik.cloud.data.FileListResult2;
import com.velvovik.cloud.data.FileMessageData;
import com.velvovik.cloud.data.LibraryMember;
import com.velvovik.cloud.data.MemberData;
import com.velvovik.cloud.data.Permissions;
import com.velvovik.cloud.manager.ChatDataBaseManager;
import com.velvovik.cloud.manager.FilePreviewer;
import com.velvovik.cloud.manager.MountDataBaseManager;
import com.velvovik.cloud.notification.NotificationHelper;
import com.velvovik.cloud.auth.SocketIOManager;
import com.velvovik.cloud.util.CloudApi;
import com.velvovik.cloud.util.DialogHelper;
import com.velvovik.library.BaseHttpEngine;
import com.velvovik.library.activitys.ToolbarActivity;
import com.velvovik.library.image.ImageLoader;
import com.velvovik.library.image.NetworkUtils;
import com.velvovik.library.util.ToastUtils;
import com.velvovik.library.widget.PopMenu;
import com.velvovik.library.widget.PopMenuItem;
import com.google.gson.Gson;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

public class FileRemindActivity extends ToolbarActivity implements AbsListView.OnScrollListener, RemindListAdapter.OnRemindActionListener, ChatDataBaseManager.MessageListener {

    /**
     * Dialog taken from the intent in onCreate; most later calls use its id, so the intent must
     * carry "dialog_data".
     */
    private Dialog2 dialogData;
    /**
     * Shown messages; replaced by the database result in the normal path, or filled in place by
     * loadHistoryMessages in the redirect path.
     */
    private ArrayList<DialogMessage> remindItems = new ArrayList();
    private RemindListAdapter adapter;
    private ListView listView;
    private View headerView;
    private View remindEmptyView;
    private TextView emptyText;
    /**
     * Main-looper handler that holds the activity weakly; used to debounce load-more, scroll and
     * refresh requests.
     */
    private final Handler handler = new RemindHandler(this);

    /**
     * Row offset into the current local time piece for paging; it is raised by 50 before each
     * load-more query, and appendItems treats any value above zero as an older page to prepend.
     */
    private int offset = 0;
    /**
     * True from startLoadMore until appendItems finishes, so the scroll listener cannot queue a
     * second page meanwhile.
     */
    private boolean loadingMore = false;
    /**
     * Cleared once the server or the local piece shows no older messages; after that the header is
     * removed and no load-more starts.
     */
    private boolean hasMore = true;

    /**
     * Set once the first page is shown, so scrolling cannot trigger paging before the list has an
     * adapter.
     */
    private boolean loaded;
    private boolean needClearOnFinish;
    /**
     * Dateline to open at when the activity was started as a redirect; reset to 0 after the first
     * showMessages so later loads use the normal path.
     */
    private long redirectDateline = 0;
    private ImageLoader imageLoader;
    private AsyncTask loadTask;

    private AsyncTask replyTask;
    /**
     * Returned by loadHistoryMessages: key 0 is the list position to select and key 1 is the
     * paging offset to resume from.
     */
    private HashMap<Integer, Integer> scrollPositions;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.yk_activity_file_remind);
        this.setTitle(R.string.yk_activity_title_file_remind);

        // Clears shown notifications when the reminder list opens.
        NotificationHelper.getInstance().clearNotifications();

        dialogData = ((Dialog2) getIntent().getParcelableExtra("dialog_data"));
        needClearOnFinish = getIntent().getBooleanExtra("need_clear_when_finish", true);
        // A dateline is kept only for redirects and only when positive, so a missing extra
        // (default 0) leaves the normal bottom-anchored view.
        if (getIntent().getBooleanExtra("is_redirect", false)) {
            long dateline = getIntent().getLongExtra("dateline", 0);
            if (dateline > 0) {
                redirectDateline = dateline;
            }
        }

        initViews();
        // Views must exist before loading, because every load path ends in showMessages, which
        // touches listView and emptyText.
        loadRemind(dialogData.getId());
    }

    private void initViews() {
        imageLoader = new ImageLoader(this, getResources().getDimensionPixelSize(R.dimen.list_item_image_size));
        imageLoader.addImageCache(this, ".thumbnail/");

        View emptyView = findViewById(R.id.empty_rl);
        listView = (ListView) findViewById(R.id.list);
        // The empty view first shows the loading text; showMessages swaps in the empty-reminder
        // text and panel once loading is done.
        listView.setEmptyView(emptyView);
        emptyText = (TextView) emptyView.findViewById(R.id.empty);
        emptyText.setText(R.string.tip_is_loading);
        remindEmptyView = emptyView.findViewById(R.id.yk_remind_empty_view_rl);
        remindEmptyView.setVisibility(View.GONE);
        // Header acts as the loading indicator for older pages; it stays hidden until
        // startLoadMore shows it.
        headerView = getLayoutInflater().inflate(R.layout.yk_list_small_header_view, null);
        headerView.setVisibility(View.GONE);
        listView.addHeaderView(headerView);

        //列表滚动到顶部并停止时加载更早的消息
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            // Recomputed on each onScroll: true only when row 0 is first, its top edge sits
            // exactly at 0, the first page is loaded, more history may exist and no page is
            // loading.
            private boolean atTop;
            private int scrollState;

            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                this.scrollState = scrollState;
                loadMoreIfIdle();
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (firstVisibleItem == 0 && loaded && hasMore && !loadingMore) {
                    if (listView.getChildAt(0) != null) {
                        atTop = listView.getChildAt(0).getTop() == 0;
                    }
                } else {
                    atTop = false;
                }
            }

            private void loadMoreIfIdle() {
                if (scrollState == SCROLL_STATE_IDLE) {
                    if (atTop) {
                        startLoadMore();
                    }
                }
            }
        });
    }

    /**
     * Picks local or remote loading. Pending dynamic datelines are merged into the stored pieces
     * first, then up to 50 messages of the first piece are queried. Example: a piece that starts
     * at a dateline greater than 0 but holds 30 local rows goes to loadRemote with that start
     * time; a start time of 0 means the piece already reaches the start of the dialog, so the
     * local rows are shown even if fewer than 50.
     */
    private void loadRemind(final String dialogId) {
        boolean isEmpty = ChatDataBaseManager.getInstance().isDynamicDatelineEmpty(dialogId);
        if (!isEmpty) {
            ChatDataBaseManager.getInstance().combineAndClearDynamicDatelines(dialogId);
        }

        String piecesStr = ChatDataBaseManager.getInstance().getDialogPieces(dialogId);
        // With no stored pieces there is no local history, so the server is asked for the 50
        // messages before now.
        if (!piecesStr.isEmpty()) {
            ArrayList<Long> dialogPiece = ChatDataBaseManager.getInstance().parseDialogPieces(piecesStr);
            long startTime = dialogPiece.get(0);
            long endTime = dialogPiece.get(1);
            ArrayList<DialogMessage> items = ChatDataBaseManager.getInstance().queryMessages(dialogId, startTime, endTime, 0, 50);
            //本地数据不足一页时从服务器拉取
            if (items.size() < 50 && startTime > 0) {
                loadRemote(dialogId, startTime);
            } else {
                showMessages();
            }
        } else {
            loadRemote(dialogId, System.currentTimeMillis());
        }
    }

    /**
     * Fetches up to 50 messages older than timestamp and records the covered range as a piece
     * before showing the list. Every branch ends in showMessages, so the list appears even on
     * network or server errors, built from whatever the store holds.
     */
    private void loadRemote(String dialogId, final long timestamp) {
        loadTask = SocketIOManager.getInstance().loadMessages(dialogId, 50, timestamp, new BaseHttpEngine.ResponseCallback() {
            @Override
            public void onResult(int id, Object r, int code) {
                // Code 1 is handled as no network: a notice, then the local data is shown and the
                // callback returns early.
                if (code == 1) {
                    DialogHelper.showNetUnavailable();
                    showMessages();
                    return;
                } else if (r != null) {
                    FileListResult2 result = (FileListResult2) r;
                    if (result.getCode() == 200) {
                        ArrayList<DialogMessage> newItems = result.getItems();
                        int amount = newItems.size();
                        if (amount > 0) {
                            // reachedStart is true when fewer than 50 arrived; with a short batch
                            // the piece is joined down to 0, otherwise it starts at the oldest
                            // returned dateline.
                            boolean reachedStart = amount >= 50 ? false : true;
                            // Messages are sorted before saving so that get(0) is the boundary
                            // used for the new piece below.
                            ChatDataBaseManager.getInstance().sortMessages(newItems);
                            ChatDataBaseManager.getInstance().saveMessagesAndUpdateDialog(newItems, dialogData.getId());
                            ChatDataBaseManager.getInstance().combineDialogPieces(dialogData.getId(), reachedStart ? 0 : newItems.get(0).getDateline(), timestamp);
                        } else {
                            // An empty batch means nothing is older than timestamp, so the piece
                            // is extended to 0.
                            ChatDataBaseManager.getInstance().combineDialogPieces(dialogData.getId(), 0, timestamp);
                        }

                    } else {
                        ToastUtils.showToast(result.getErrorMsg());

                    }
                } else {
                    ToastUtils.showToastRes(R.string.tip_connect_server_failed);
                }

                showMessages();
            }
        });
    }

    /**
     * Builds a fresh adapter from the database and positions the list. In redirect mode the list
     * is filled around redirectDateline and both the selection and the paging offset come from
     * scrollPositions; otherwise all dialog messages are shown and the list jumps to the bottom.
     * The listener is registered under the class simple name, the same key onDestroy removes.
     */
    private void showMessages() {
        if (redirectDateline > 0) {
            scrollPositions = ChatDataBaseManager.getInstance().loadHistoryMessages(remindItems, dialogData.getId(), redirectDateline);
        } else {
            remindItems = ChatDataBaseManager.getInstance().getDialogMessages(dialogData.getId());
        }

        adapter = new RemindListAdapter(this, remindItems, imageLoader, this);
        listView.setAdapter(adapter);

        if (redirectDateline > 0) {
            offset = scrollPositions.get(1);
            listView.setSelection(scrollPositions.get(0));
        } else {
            scrollToBottom();
        }

        redirectDateline = 0;
        loaded = true;
        emptyText.setText(R.string.yk_remind_empty_view_text);
        remindEmptyView.setVisibility(View.VISIBLE);
        ChatDataBaseManager.getInstance().addMessageListener(this, this.getClass().getSimpleName());
    }

    /**
     * Applies a page from loadMore. With offset above 0 the older rows are prepended and the
     * selection is moved so the row that was on top stays in view; with offset 0 the whole list is
     * replaced. Example: 50 rows prepended with the header still attached gives position 51,
     * placed one header height from the top. Always clears loadingMore and hides the header.
     */
    private void appendItems(ArrayList newItems) {
        if (offset > 0) {
            // An empty older page changes nothing but still reaches the flag reset below.
            if (newItems.size() > 0) {
                adapter.prependReminds(newItems);
                int headerHeight = getResources().getDimensionPixelSize(R.dimen.loading_more_progress_bar_height);
                int newPositon = listView.getHeaderViewsCount() > 0 ? newItems.size() + 1 : newItems.size();
                listView.setSelectionFromTop(newPositon, headerHeight);
            }
        } else {
            adapter.setReminds(newItems);
            adapter.notifyDataSetChanged();
        }

        loadingMore = false;
        headerView.setVisibility(View.GONE);
    }

    /**
     * Posted so the selection runs after the adapter has laid out. Header rows shift indices by
     * one, so with a header and 10 messages the last row is position 10, without it position 9.
     */
    private void scrollToBottom() {
        listView.post(new Runnable() {
            @Override
            public void run() {
                listView.setSelection(listView.getHeaderViewsCount() > 0 ? adapter.getCount() : adapter.getCount() - 1);
            }
        });
    }

    /**
     * Removing a pending MSG_LOAD_MORE first folds repeated triggers within 500 ms into one
     * loadMore call.
     */
    private void startLoadMore() {
        if (hasMore) {
            loadingMore = true;
            headerView.setVisibility(View.VISIBLE);
            handler.removeMessages(RemindHandler.MSG_LOAD_MORE);
            handler.sendEmptyMessageDelayed(RemindHandler.MSG_LOAD_MORE, 500);
        }
    }

    /**
     * Loads the next older page. The offset is raised by 50 and the first local piece is queried;
     * if that yields under 50 rows and the piece does not start at 0, the server is asked for
     * messages before the piece start and the result is put in front of the local rows. Example:
     * offset 50 returning 20 rows with start 1000 fetches from the server before 1000. When the
     * store has no pieces nothing runs and loadingMore stays true.
     */
    private void loadMore() {
        String piecesStr = ChatDataBaseManager.getInstance().getDialogPieces(dialogData.getId());
        if (!piecesStr.isEmpty()) {
            ArrayList<Long> dialogPiece = ChatDataBaseManager.getInstance().parseDialogPieces(piecesStr);
            final long startTime = dialogPiece.get(0);
            final long endTime = dialogPiece.get(1);
            offset += 50;
            final ArrayList<DialogMessage> items = ChatDataBaseManager.getInstance().queryMessages(dialogData.getId(), startTime, endTime, offset, 50);
            if (items.size() < 50 && startTime > 0) {
                loadTask = SocketIOManager.getInstance().loadMessages(dialogData.getId(), 50, startTime, new BaseHttpEngine.ResponseCallback() {

                    @Override
                    public void onResult(int id, Object r, int code) {
                        if (code == 1) {
                            DialogHelper.showNetUnavailable();
                            appendItems(items);
                            return;
                        } else if (r != null) {
                            FileListResult2 result = (FileListResult2) r;
                            if (result.getCode() == 200) {
                                ArrayList<DialogMessage> newItems = result.getItems();
                                int amount = newItems.size();
                                // This local hasMore shadows the field; the field is written only
                                // when the server returned a short batch.
                                boolean hasMore = amount >= 50;
                                if (!hasMore) {
                                    FileRemindActivity.this.hasMore = hasMore;
                                    removeHeaderView();
                                }

                                if (amount > 0) {
                                    ChatDataBaseManager.getInstance().sortMessages(newItems);
                                    // Server rows are older than the local ones, so they go in
                                    // front before appendItems prepends the whole list.
                                    items.addAll(0, newItems);
                                    ChatDataBaseManager.getInstance().saveMessagesAndUpdateDialog(result.getItems(), dialogData.getId());
                                    // A full batch ends the piece at its first sorted dateline; a
                                    // short batch means the start of the dialog was reached, so
                                    // the piece is extended to 0.
                                    ChatDataBaseManager.getInstance().combineDialogPieces(dialogData.getId(), hasMore ? newItems.get(0).getDateline() : 0, startTime);
                                } else {
                                    ChatDataBaseManager.getInstance().combineDialogPieces(dialogData.getId(), 0, startTime);
                                }

                            } else {
                                ToastUtils.showToast(result.getErrorMsg());
                            }
                        } else {
                            ToastUtils.showToastRes(R.string.tip_connect_server_failed);
                        }

                        appendItems(items);
                    }
                });
            } else {
                // A local page is complete or the piece already starts at 0; only the latter ends
                // paging.
                if (startTime == 0) {
                    hasMore = false;
                    removeHeaderView();
                }

                appendItems(items);
            }
        }
    }

    /**
     * After removal getHeaderViewsCount returns 0, which changes the position math in appendItems
     * and scrollToBottom.
     */
    private void removeHeaderView() {
        if (listView != null && listView.getHeaderViewsCount() > 0) {
            listView.removeHeaderView(headerView);
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Lets the image loader resume work that onPause asked to stop early.
        if (imageLoader != null) {
            imageLoader.setExitTasksEarly(false);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (imageLoader != null) {
            imageLoader.setExitTasksEarly(true);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (imageLoader != null) {
            imageLoader.closeCache();
            imageLoader = null;
        }

        // Pending history and file-info requests are cancelled so their callbacks do not touch
        // this destroyed activity.
        if (loadTask != null) {
            loadTask.cancel(true);
        }

        if (replyTask != null) {
            replyTask.cancel(true);
        }

        // Unregisters with the same key showMessages used, ending live message delivery to this
        // activity.
        ChatDataBaseManager.getInstance().removeMessageListener(this.getClass().getSimpleName());
    }

    @Override
    public void finish() {
        // The server is told the dialog is read only when local unread messages exist.
        int unreadCount = ChatDataBaseManager.getInstance().getUnreadCount(dialogData.getId());
        if (unreadCount > 0) {
            SocketIOManager.getInstance().setDialogRead(dialogData.getId());
        }

        // The main view is brought back with CLEAR_TOP only when markDialogRead reports true and
        // the caller did not turn off need_clear_when_finish (default true).
        if (ChatDataBaseManager.getInstance().markDialogRead(dialogData.getId()) && needClearOnFinish ) {
            //更新消息页
            Intent intent = new Intent(this, MainViewActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("back_message_view", true);
            startActivity(intent);
        }
        super.finish();

    }

    @Override
    public void onScroll(AbsListView absListView, int i, int i2, int i3) {}

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (scrollState == SCROLL_STATE_FLING || scrollState == SCROLL_STATE_TOUCH_SCROLL) {
            if (NetworkUtils.shouldPauseOnScroll()) {
                imageLoader.setPauseWork(true);
            }
        } else {
            imageLoader.setPauseWork(false);
        }
    }

    @Override
    public void onActionClick(RemindListAdapter adapter, View v, int position) {
        final DialogMessage dialogMessage = (DialogMessage) adapter.getItem(position);
        final FileMessageData fileMessage = dialogMessage.getFiles().get(0);

        if (v.getId() == R.id.remind_message_ll || v.getId() == R.id.remind_message_action_iv) {
            if (MountDataBaseManager.getInstance().hasMount(fileMessage.getItemId())) {
                int entId = MountDataBaseManager.getInstance().getEntIdByMountId(fileMessage.getItemId());
                if (MountDataBaseManager.getInstance().getEntById(entId).getState() == 1) {
                    showRemindMenu(dialogMessage, v);
                } else {
                    ToastUtils.showToastRes(R.string.yk_file_remind_error_tip_no_ent);
                }
            } else {
                ToastUtils.showToastRes(R.string.yk_file_remind_error_tip_no_library);
            }
        }
    }

    /**
     * Offers reply, preview and folder items. On a click whose which is 0, the file is re-read
     * from the server by name and id while a load dialog shows; on a 200 result the stored message
     * and its adapter row are updated, an expired enterprise shows an alert and stops, and
     * otherwise mark selects the remark screen (0), openFile (1) or openFolder (2).
     */
    private void showRemindMenu(final DialogMessage dialogMessage, View v) {
        final FileMessageData fileMessage = dialogMessage.getFiles().get(0);
        PopMenu menu = new PopMenu(this, R.layout.pop_menu);
        menu.setDirection(Gravity.RIGHT);
        PopMenuItem replyItem = new PopMenuItem(0, getString(R.string.yk_file_remind_action_reply),
                R.layout.pop_menu_btn);
        PopMenuItem openFile = new PopMenuItem(0, getString(R.string.yk_file_remind_action_preview),
                R.layout.pop_menu_btn);
        PopMenuItem openFolder = new PopMenuItem(0, getString(R.string.yk_file_remind_action_position),
                R.layout.pop_menu_btn);
        menu.addItem(replyItem);
        menu.addItem(openFile);
        menu.addItem(openFolder);
        menu.show(v);
        menu.setOnItemClickListener(new PopMenu.OnItemClickListener() {

            @Override
            public void onItemClick(PopMenu pop, final int mark, int which) {
                if (which == 0) {
                    // The load dialog receives replyTask after it is reassigned, so cancelling
                    // the dialog cancels the current request.
                    replyTask = new AsyncTask<Void, Void, Object>() {
                        @Override
                        protected Object doInBackground(Void... params) {
                            return CloudApi.getInstance().getFileInfoByHash(fileMessage.getItemName(), fileMessage.getItemId());
                        }

                        @Override
                        protected void onPostExecute(Object o) {
                            super.onPostExecute(o);
                            ToastUtils.dismissLoadDialog(FileRemindActivity.this);
                            if (o != null) {
                                FileItem2 fileItem = (FileItem2) o;
                                if (fileItem.getCode() == 200) {
                                    ChatDataBaseManager.getInstance().updateMessageFile(dialogMessage.getDialogId(), dialogMessage.getMessageId(), toJson(fileItem));
                                    adapter.updateRemindNote(dialogMessage, toJson(fileItem));
                                    // The list refresh is delayed 200 ms and any pending one
                                    // dropped, so quick updates share one redraw.
                                    handler.removeMessages(RemindHandler.MSG_UPDATE_LIST_UI);
                                    handler.sendEmptyMessageDelayed(RemindHandler.MSG_UPDATE_LIST_UI, 200);
                                    LibraryMember library = MountDataBaseManager.getInstance().getMountById(fileItem.getMountId());
                                    // A library without properties stops here after the note
                                    // update, because openFile needs those properties as the
                                    // fallback permissions.
                                    if (library.getProperties() == null) {
                                        return;
                                    }

                                    EnterpriseInfo info = MountDataBaseManager.getInstance().getEntById(library.getEntId());
                                    boolean isTrial = info.getTrial() == 1;
                                    boolean isExpired = info.getIsExpired() == 1;
                                    String entName = info.getEntName();
                                    if (isExpired) {
                                        // The alert text depends on whether the expired enterprise
                                        // was a trial.
                                        String text = isTrial ? getString(R.string.yk_trial_expired_empty_view_text, entName) : getString(R.string.yk_product_expired_empty_view_text, entName);
                                        DialogHelper.showAlertDialog(FileRemindActivity.this, text);
                                        return;
                                    }

                                    switch (mark) {
                                        case 0:
                                            MemberData data = new MemberData();
                                            data.setMemberId(dialogMessage.getSender());
                                            data.setName(dialogMessage.getMetadata().getSenderName());
                                            Intent intent = new Intent(FileRemindActivity.this, FileRemarkActivity.class);
                                            intent.putExtra("filedata", fileItem);
                                            intent.putExtra("member_data", data);
                                            startActivity(intent);
                                            break;
                                        case 1:
                                            openFile(fileItem, library.getEntId(), library.getProperties(), dialogMessage);
                                            break;
                                        case 2:
                                            openFolder(fileItem);
                                            break;
                                    }
                                } else {
                                    ToastUtils.showToast(fileItem.getErrorMsg());
                                }
                            } else {
                                ToastUtils.showToastRes(R.string.tip_connect_server_failed);
                            }
                        }
                    };
                    ToastUtils.showLoadDialog(FileRemindActivity.this, getString(R.string.tip_is_loading), replyTask);
                    replyTask.execute();
                }
            }
        });

        menu.setOnDismissListener(new PopMenu.OnDismissListener() {

            @Override
            public void onDismiss() {
            }
        });
    }

    /**
     * Serializes the file fields the message note stores as a JSON array with one object; a null
     * item gives an empty array.
     */
    private String toJson(FileItem2 fileItem) {
        ArrayList<HashMap<String, Object>> noteMapList = new ArrayList<HashMap<String, Object>>();
        if (fileItem != null) {
            HashMap<String, Object> noteMap = new HashMap<String, Object>();
            noteMap.put("mount_id", fileItem.getMountId());
            noteMap.put("hash", fileItem.getHash());
            noteMap.put("filename", fileItem.getFileName());
            noteMap.put("filehash", fileItem.getFileHash());
            noteMap.put("filesize", fileItem.getFileSize());
            noteMap.put("dir", fileItem.getDirFlag());
            noteMap.put("fullpath", fileItem.getFullPath());
            noteMapList.add(noteMap);
        }

        Gson gson = new Gson();
        return gson.toJson(noteMapList);

    }

    /**
     * Works out view and download rights, then opens the item. When entId is above 0 and the file
     * carries its own permissions those decide, otherwise the library permissions do; preview
     * implies download. Example: preview false and read true gives canView false and canDownload
     * true, so the previewer opens in download-only mode. With neither right a no-permission
     * dialog shows.
     */
    private void openFile(FileItem2 fileItem, final int entId, Permissions entPermission, DialogMessage dialogMessage) {
        boolean canView = false;
        boolean canDownload = false;

        Permissions p = fileItem.getPermission();
        if (entId > 0 && p != null) {
            if (p.getFilePreview()) {
                canView = true;
                canDownload = true;
            } else {
                if (p.getFileRead()) {
                    canDownload = true;
                }
            }
        } else {
            if (entPermission.getFilePreview()) {
                canView = true;
                canDownload = true;
            } else {
                if (entPermission.getFileRead()) {
                    canDownload = true;
                }
            }
        }

        if (!canView && !canDownload) {
            DialogHelper.showNoPermission(getString(R.string.view_this_file));
            return;
        }

        // A directory opens in the file list with the redirect flag instead of the previewer.
        if (fileItem.getDirFlag() == 1) {
            Intent intent = new Intent(FileRemindActivity.this, FileListActivity.class);
            intent.putExtra("fullpath", fileItem.getFullPath());
            intent.putExtra("mount_id", fileItem.getMountId());
            intent.putExtra("dir", fileItem.getDirFlag());
            intent.putExtra("is_redirect", true);
            startActivity(intent);
        } else {
            FilePreviewer.getInstance().previewFileWithDialog(this, fileItem, canView, 2, 1, dialogMessage);
        }

    }

    /**
     * Opens the file list at the item's full path and mount with the redirect flag.
     */
    private void openFolder(FileItem2 fileItem) {
        Intent intent = new Intent(FileRemindActivity.this, FileListActivity.class);
        intent.putExtra("fullpath", fileItem.getFullPath());
        intent.putExtra("mount_id", fileItem.getMountId());
        intent.putExtra("dir", fileItem.getDirFlag());
        intent.putExtra("is_redirect", true);
        startActivity(intent);
    }

    @Override
    public void onMessageReceived(DialogMessage message) {
        if (adapter != null && message.getDialogId().equals(dialogData.getId())) {
            if (message.getType() == 0) {
                adapter.addOrUpdateRemind(message);
                handler.removeMessages(RemindHandler.MSG_SCROLL_TO_BOTTOM);
                handler.sendEmptyMessageDelayed(RemindHandler.MSG_SCROLL_TO_BOTTOM, 200);
            }
        }
    }

    /**
     * Runs on the main looper and keeps the activity through a weak reference, so queued messages
     * neither keep a finished activity alive nor run once it is collected.
     */
    private static class RemindHandler extends Handler {
        private static final int MSG_LOAD_MORE = 0x01;
        private static final int MSG_SCROLL_TO_BOTTOM = 0x02;
        private static final int MSG_UPDATE_LIST_UI = 0x03;

        private final WeakReference<FileRemindActivity> activityRef;

        public RemindHandler(FileRemindActivity activity) {
            super(Looper.getMainLooper());
            activityRef = new WeakReference<FileRemindActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            final FileRemindActivity activity = activityRef.get();
            if (activity == null) return;

            switch (msg.what) {
                case MSG_LOAD_MORE:
                    activity.loadMore();
                    break;
                case MSG_SCROLL_TO_BOTTOM:
                    // The adapter is null until showMessages has run, so early messages are
                    // skipped.
                    if(activity.adapter !=null){
                        activity.adapter.notifyDataSetChanged();
                        activity.listView.post(new Runnable() {
                            @Override
                            public void run() {
                                activity.scrollToBottom();
                            }
                        });
                    }
                    break;

                case MSG_UPDATE_LIST_UI:
                    if (activity.adapter != null) {
                        activity.adapter.notifyDataSetChanged();
                    }
                    break;
            }

        }
    }
}
