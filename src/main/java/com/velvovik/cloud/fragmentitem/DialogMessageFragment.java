/*
 * Runs one chat dialog screen. It reads the dialog passed in its arguments, builds the message
 * list from the local chat database, fills gaps from the server 50 rows at a time, and sends text,
 * photos and files. Loading starts in onActivityCreated through syncHistory, which either fetches
 * a server page first or goes straight to loadDialog; loadDialog picks an adapter by dialog type
 * and registers for new messages. Reaching the list top, or dragging down on the empty tip,
 * schedules loadMoreHistory through the main-thread handler, and the fields messageOffset,
 * hasMore, loadingMore and firstPage record how far back the list reaches. onDetach unregisters
 * the listener and cancels outstanding tasks.
 */
package com.velvovik.cloud.fragmentitem;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GestureDetectorCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.ScrollingMovementMethod;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velvovik.cloud.AppConstants;
import com.velvovik.cloud.VelvovikConfig;
import com.velvovik.cloud.R;
import com.velvovik.cloud.activitys.DialogMessageActivity;
import com.velvovik.cloud.activitys.DialogMessageFolderPreviewActivity;
import com.velvovik.cloud.activitys.DialogPrivateSettingActivity;
import com.velvovik.cloud.activitys.DialogSysSettingActivity;
import com.velvovik.cloud.activitys.DrawingBoardActivity;
import com.velvovik.cloud.activitys.EntLibrarySelectActivity;
import com.velvovik.cloud.activitys.FileListActivity;
import com.velvovik.cloud.activitys.FolderActivity;
import com.velvovik.cloud.activitys.FunctionExtendWebViewActivity;
import com.velvovik.cloud.activitys.PictureConfirmActivity;
import com.velvovik.cloud.activitys.PreviewActivity;
import com.velvovik.cloud.adapter.BaseMessageListAdapter;
import com.velvovik.cloud.adapter.DialogMessageNormalListAdapter;
import com.velvovik.cloud.adapter.DialogMessageSysListAdapter;
import com.velvovik.cloud.auth.SocketIOManager;
import com.velvovik.cloud.data.DialogMessage;
import com.velvovik.cloud.data.EnterpriseDialogInfo;
import com.velvovik.cloud.data.FileItem;
import com.velvovik.cloud.data.FileItem2;
import com.velvovik.cloud.data.FileListResult;
import com.velvovik.cloud.data.FileListResult2;
import com.velvovik.cloud.data.FileMessageData;
import com.velvovik.cloud.data.ItemInfo;
import com.velvovik.cloud.data.Permissions;
import com.velvovik.cloud.helper.CameraCapture;
import com.velvovik.cloud.helper.EmptyView;
import com.velvovik.cloud.manager.ChatDataBaseManager;
import com.velvovik.cloud.manager.FilePreviewer;
import com.velvovik.cloud.manager.MountDataBaseManager;
import com.velvovik.cloud.util.CloudApi;
import com.velvovik.cloud.util.DialogHelper;
import com.velvovik.cloud.views.MessageListView;
import com.velvovik.library.BaseHttpEngine;
import com.velvovik.library.activitys.ImageGridActivity;
import com.velvovik.library.adapter.PopupGridAdapter;
import com.velvovik.library.data.ResponseData;
import com.velvovik.library.dialog.DialogBuilder;
import com.velvovik.library.fragment.LibraryBaseFragment;
import com.velvovik.library.imagepicker.ImageDataManager;
import com.velvovik.library.util.AppLog;
import com.velvovik.library.util.TextFormatter;
import com.velvovik.library.util.ToastUtils;

import io.github.rockerhieu.emojicon.EmojiconEditText;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/**
 * Acts as its own listener for the function grid, message taps, database updates, socket send
 * results, HTTP results and the emoji panel, so each callback below is reached from a different
 * source.
 */
public class DialogMessageFragment extends LibraryBaseFragment
        implements AdapterView.OnItemClickListener, BaseMessageListAdapter.OnMessageActionListener,
        ChatDataBaseManager.MessageListener, SocketIOManager.ResponseCallback, BaseHttpEngine.ResponseCallback,
        io.github.rockerhieu.emojicon.EmojiconGridFragment.OnEmojiconClickedListener,
        io.github.rockerhieu.emojicon.EmojiconsFragment.OnEmojiconBackspaceClickedListener {
    /**
     * Read from the arguments under "dialog_data". Its id keys every database and server call, and
     * its type ("private", "sys", "link" or "notice") selects the adapter, the settings screen,
     * the long-press menu and whether the input bar appears.
     */
    private com.velvovik.cloud.data.Dialog2 dialogData;

    /**
     * Kept only so onDetach can cancel it along with the other tasks.
     */
    private AsyncTask historyTask;
    /**
     * Holds the most recent server history request from fetchHistory or loadMoreHistory; a newer
     * request overwrites it, and onDetach cancels whichever is current.
     */
    private AsyncTask loadTask;
    private AsyncTask pendingTask;
    /**
     * Set by scheduleLoadMore and cleared by appendMessages or by the no-pieces branch of
     * loadMoreHistory. While set, the scroll listener will not arm another load, and the redraw
     * handler skips its scroll to the bottom so that prepended history is not jumped over.
     */
    private boolean loadingMore;
    /**
     * Cleared when a server page returns fewer than 50 rows, when a full local query comes back
     * short, or when no stored pieces exist; once false, scheduleLoadMore does nothing until
     * resetState.
     */
    private boolean hasMore = true;
    /**
     * Count of stored rows, counted back from the newest, that the list already holds, and used as
     * the query offset for the next older page. Example: after the first 50-row page, the first
     * loadMoreHistory adds 50, so its query begins at row 50.
     */
    private int messageOffset;
    /**
     * Becomes true at the end of the first list build, so the scroll listener cannot arm a load
     * before an adapter exists.
     */
    private boolean listReady;
    /**
     * Set once loadDialog has built the list for the current load cycle; resetState clears it.
     */
    private boolean loaded;

    /**
     * The row list handed to the adapter; loadDialog and refresh replace it with a fresh list from
     * the database.
     */
    ArrayList<DialogMessage> messages;
    BaseMessageListAdapter messageAdapter;
    private MessageListView messageList;
    /**
     * True until the first loadMoreHistory call that finds stored pieces. That call adds 50 to
     * messageOffset to step past the page loadDialog already showed; resetState sets it back.
     */
    private boolean firstPage = true;
    /**
     * Spinner row above the list, shown from scheduleLoadMore until the older page is appended or
     * paging ends.
     */
    private View loadingHeader;

    /**
     * Error text left by a failed history fetch. loadDialog shows it once in the empty view and
     * then clears it, so later builds fall back to the no-message tip.
     */
    private String emptyTip;
    /**
     * Last data index that the smooth-scroll branch of scrollToBottom moved to. A different last
     * index with deltaY 0 counts as new content worth following.
     */
    private int lastScrollCount;
    /**
     * Controls visibility of the dialog settings menu item; nothing in this class changes it from
     * true.
     */
    private boolean showSetting = true;

    /**
     * Created by openCamera. The result for request 1009 reads its image uri and is ignored while
     * this is still null.
     */
    private CameraCapture cameraHelper;
    /**
     * When above 0, the next loadDialog loads history around this time instead of the latest rows,
     * then sets it back to 0 so later rebuilds show the newest messages.
     */
    private long targetTime;
    /**
     * Filled by loadHistoryMessages for a target-time load: key 0 is the list position to select
     * and key 1 is the starting messageOffset.
     */
    private HashMap<Integer, Integer> positions;
    /**
     * Spinner for the file row; request 50 hides it when the request fails or the network is down.
     */
    private ProgressBar fileProgress;
    private TextView fileLocation;
    private ImageView fileIcon;
    private TextView fileName;
    /**
     * Drives the empty view for expired-account, system and link dialogs. Its expired state also
     * hides the input bar in loadDialog and suppresses the menu for private dialogs.
     */
    private EmptyView dialogStatus = new EmptyView();

    // UI componment
    private View inputControl;
    private TextView emptyText;
    private EmojiconEditText inputEditText;
    private Button sendButton;
    private Button addButton;
    private Button expressionButton;
    private Button keyboardButton;
    private View functionPanel;
    private View emojiPanel;
    private GridView functionGrid;
    /**
     * Receives the touches on the empty-view text, so a downward drag there can schedule history
     * loading when the list has no rows to scroll.
     */
    private GestureDetectorCompat gestureDetector;

    /**
     * Latest existence check or file-list task from handleFileAction. The progress dialog is tied
     * to it, and onDetach cancels it.
     */
    private AsyncTask fileOpTask;

    /**
     * Bound to the main looper. Message 5 loads older history, message 6 redraws the list, and
     * message 7 sends a message handed over by postMessageToUi from any thread.
     */
    private final Handler handler = new MessageHandler(this);

    /**
     * Static, holding only a weak reference, so delayed messages in the queue do not keep a
     * detached fragment alive; once the fragment is collected, incoming messages are dropped.
     */
    private static class MessageHandler extends Handler {
        private final WeakReference<DialogMessageFragment> fragmentRef;

        public MessageHandler(DialogMessageFragment fragment) {
            super(Looper.getMainLooper());
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(android.os.Message msg) {
            DialogMessageFragment fragment = fragmentRef.get();
            if (fragment == null) {
                return;
            }
            switch (msg.what) {
                case 5:
                    fragment.loadMoreHistory();
                    break;
                case 6:
                    // Debounced redraw requested by onMessageReceived. The scroll is posted so it
                    // runs after the list has laid out the new rows, and it is skipped while older
                    // history is loading.
                    if (fragment.messageAdapter != null) {
                        fragment.messageAdapter.notifyDataSetChanged();
                        if (!fragment.loadingMore) {
                            fragment.messageList.post(new Runnable() {
                                @Override
                                public void run() {
                                    fragment.scrollToBottom(false, 0);
                                }
                            });
                        }
                    }
                    break;
                case 7:
                    fragment.sendMessage((DialogMessage) msg.obj);
                    break;
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent i = new Intent();

        switch (position) {
            case 0:// 从企业文件库选择
                // The creator field holds member ids joined by "&" and must have at least two
                // parts. The method picks the id that is not the current member, or the shared id
                // when both parts are equal. Example: "12&34" with current member 12 gives 34, and
                // "12&12" gives 12. A non-numeric part makes parseInt throw.
                String[] idMembers = dialogData.getCreator().split("&");
                int memberId = 0;
                if (!idMembers[0].equals(idMembers[1])) {
                    for (String member : idMembers) {
                        if (Integer.parseInt(member) != CloudApi.getInstance().getMemberId()) {
                            memberId = Integer.parseInt(member);
                            break;
                        }
                    }
                } else {
                    memberId = Integer.parseInt(idMembers[0]);
                }
                i.setClass(getActivity(), EntLibrarySelectActivity.class);
                i.putExtra("ent_id", dialogData.getEntId());
                i.putExtra("member_id", memberId);
                i.putExtra("select_library_file_type", 0);
                startActivity(i);
                break;
            case 1:// 照片
                // The picker reads its options from the shared ImageDataManager singleton, so they
                // are set just before launch: camera shown, multi-select of up to 9 images, and no
                // crop, preview or original toggle. The picked paths come back in onActivityResult
                // under request 4.
                int accountId = VelvovikConfig.getAccountId(getActivity());
                ImageDataManager imageDataManager = ImageDataManager.getInstance();
                imageDataManager.setShowCamera(true);
                imageDataManager.setMultiSelect(true);
                imageDataManager.setMaxCount(9);
                imageDataManager.setShowOriginal(false);
                imageDataManager.setCropEnabled(false);
                imageDataManager.setPreviewEnabled(false);
                i.setClass(getActivity(), ImageGridActivity.class);

                i.putExtra("extra_imagepikcer_accountid", accountId);
                startActivityForResult(i, 4);
                break;
            case 2:// 图片编辑
                i.setClass(getActivity(), DrawingBoardActivity.class);
                startActivity(i);
                break;
        }
    }

    /**
     * A new CameraCapture is created for each shot, so the result for request 1009 reads the uri
     * of the latest photo.
     */
    private void openCamera() {
        cameraHelper = new CameraCapture();
        cameraHelper.takePhoto(getActivity());
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Request 1220 opens the camera only when the first permission result is granted. A denial
        // or an empty result array does nothing.
        if (requestCode == 1220) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                openCamera();
            }
        }
    }

    @Override
    public void onEmojiconBackspaceClicked(View v) {
        io.github.rockerhieu.emojicon.EmojiconsFragment.backspace(inputEditText);
    }

    @Override
    public void onEmojiconClicked(io.github.rockerhieu.emojicon.emoji.Emojicon emojicon) {
        io.github.rockerhieu.emojicon.EmojiconsFragment.input(inputEditText, emojicon);
    }

    /**
     * Needs the inflated view and dialogData. It wires the list, input bar, panels and the scroll
     * triggers. The input bar starts hidden until loadDialog shows it for private dialogs, and the
     * send button starts disabled.
     */
    private void initViews() {

        // The expired state is loaded only for private dialogs; loadDialog and onCreateOptionsMenu
        // read it later.
        if (dialogData.getType().equals("private"))
            dialogStatus.loadExpiredState(dialogData.getEntId());
        messageList = (MessageListView) getView().findViewById(R.id.message_list);
        View emptyView = getView().findViewById(R.id.empty_rl);
        messageList.setEmptyView(emptyView);
        dialogStatus.bind(emptyView, getActivity());
        // A 24dp blank header. Because the list then has one header, the last data position equals
        // the adapter count, which scrollToBottom, scrollToLatest and appendMessages account for.
        View headerView = new View(getActivity());
        AbsListView.LayoutParams params = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                TextFormatter.dipToPx(getActivity(), 24.0F));
        headerView.setLayoutParams(params);
        messageList.addHeaderView(headerView);

        inputControl = getView().findViewById(R.id.chat_input_control_ll);
        inputControl.setVisibility(View.GONE);
        loadingHeader = getView().findViewById(R.id.chat_header_view);
        loadingHeader.setVisibility(View.GONE);

        inputEditText = (EmojiconEditText) getView().findViewById(R.id.chat_edit);
        sendButton = (Button) getView().findViewById(R.id.chat_send_btn);
        sendButton.setEnabled(false);
        // Send is enabled only for non-blank text of at most 800 characters. The send and add
        // buttons swap whenever the text becomes empty or non-empty.
        inputEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                sendButton.setEnabled(s.length() > 0 && !TextUtils.isEmpty(s.toString().trim()) && s.length() <= 800);
                sendButton.setVisibility(s.length() > 0 ? View.VISIBLE : View.GONE);
                addButton.setVisibility(s.length() > 0 ? View.GONE : View.VISIBLE);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Text over 800 characters is cut back to 800 with a toast. The delete fires the
                // watcher again, which re-enables send for the trimmed text. Example: an
                // 850-character paste loses its last 50 characters.
                if (s.length() > 800) {
                    ToastUtils.showToast(getActivity(), String.format(getString(R.string.tip_content_limit), 800));
                    s.delete(800, s.length());
                }
            }
        });

        functionPanel = getView().findViewById(R.id.chat_function_btn_fl);
        functionGrid = (GridView) getView().findViewById(R.id.gridview);
        functionGrid.setOnItemClickListener(this);
        functionGrid.setAdapter(new PopupGridAdapter(getActivity(), AppConstants.chatFunctionIcons,
                getResources().getStringArray(R.array.chat_add_function_type)));
        functionGrid.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.yk_dialog_message_keyboard_color));
        emojiPanel = getView().findViewById(R.id.chat_emoji_view_fr);

        addButton = (Button) getView().findViewById(R.id.chat_add_btn);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TextFormatter.hideKeyboard(getActivity(), inputEditText);
                // Each panel change is posted 100 ms after the keyboard request, so it is applied
                // after the keyboard starts hiding or showing. The add button shows the function
                // grid without emoji.
                functionPanel.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        emojiPanel.setVisibility(View.GONE);
                        functionPanel.setVisibility(View.VISIBLE);
                        expressionButton.setVisibility(View.VISIBLE);
                        keyboardButton.setVisibility(View.GONE);
                    }
                }, 100);
            }
        });

        keyboardButton = (Button) getView().findViewById(R.id.chat_keyboard_btn);
        keyboardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Brings the keyboard back and closes both panels.
                TextFormatter.showKeyboard(getActivity(), inputEditText);
                functionPanel.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        functionPanel.setVisibility(View.GONE);
                        emojiPanel.setVisibility(View.GONE);
                        expressionButton.setVisibility(View.VISIBLE);
                        keyboardButton.setVisibility(View.GONE);
                    }
                }, 100);
            }
        });

        expressionButton = (Button) getView().findViewById(R.id.chat_expression_btn);
        expressionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides the keyboard and opens the emoji panel inside the function area, swapping
                // the expression button for the keyboard button.
                TextFormatter.hideKeyboard(getActivity(), inputEditText);
                functionPanel.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        functionPanel.setVisibility(View.VISIBLE);
                        emojiPanel.setVisibility(View.VISIBLE);
                        expressionButton.setVisibility(View.GONE);
                        keyboardButton.setVisibility(View.VISIBLE);
                    }
                }, 100);
            }
        });

        inputEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Hides the keyboard whenever the input loses focus.
                if (hasFocus == false) {
                    TextFormatter.hideKeyboard(getActivity(), inputEditText);
                }
            }
        });
        inputEditText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Touching the input jumps to the newest message and closes both panels. Returning
                // false lets the EditText still take the touch and gain focus.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    scrollToLatest();
                    functionPanel.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            functionPanel.setVisibility(View.GONE);
                            emojiPanel.setVisibility(View.GONE);
                            expressionButton.setVisibility(View.VISIBLE);
                            keyboardButton.setVisibility(View.GONE);
                        }
                    }, 100);
                }
                return false;
            }
        });

        // Loading older rows takes two steps: onScroll records whether the list sits fully at its
        // top, and a change to the idle scroll state then calls scheduleLoadMore.
        messageList.setOnScrollListener(new AbsListView.OnScrollListener() {
            private int scrollState;
            private boolean atTop;

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                this.scrollState = scrollState;
                checkLoadMore();
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (firstVisibleItem == 0
                        && listReady
                        && hasMore
                        && !loadingMore) {
                    // A first child whose top is at or above the list's top edge means the list is
                    // fully scrolled up. When there is no child, the previous value is kept.
                    if (messageList.getChildAt(0) != null) {
                        atTop = messageList.getChildAt(0).getTop() <= 0;
                    }
                } else {
                    atTop = false;
                }
            }

            private void checkLoadMore() {
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && atTop) {
                    scheduleLoadMore();
                }
            }
        });
        // The detector reads touches from the empty-view text below, which is the only drag target
        // when the list is empty.
        gestureDetector = new GestureDetectorCompat(getActivity(), new gestureListener());

        emptyText = (TextView) emptyView.findViewById(R.id.empty_view_tv);
        emptyText.setMovementMethod(new ScrollingMovementMethod());
        emptyText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                gestureDetector.onTouchEvent(motionEvent);
                return false;
            }
        });
        // Shown until loadDialog replaces it with a no-message tip or an error tip.
        emptyText.setText(R.string.tip_is_loading);

        // Passes the height change to scrollToBottom so the bottom stays in view when the list
        // resizes. Example: shrinking from 1200 to 700 px gives deltaY -500, which is past 200 in
        // size, so the list jumps instead of scrolling smoothly.
        messageList.setOnSizeChangedListener(new MessageListView.OnSizeChangedListener() {
            @Override
            public void onSizeChanged(int w, int h, int oldw, int oldh) {
                scrollToBottom(false, h - oldh);
            }
        });
        // Loads the emoji grid fragment into its holder with false.
        showEmojiPanel(false);

        fileIcon = (ImageView) getView().findViewById(R.id.dialog_message_file_img_iv);
        fileName = (TextView) getView().findViewById(R.id.dialog_message_file_name_tv);
        fileLocation = (TextView) getView().findViewById(R.id.dialog_message_file_location_tv);
        fileProgress = (ProgressBar) getView().findViewById(R.id.dialog_message_file_loading_pb);

        // The outgoing text is taken and the input cleared before sendMessage, which then updates
        // the list.
        sendButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The dateline is the local send time. Type 2 marks an outgoing message that has
                // not yet been acknowledged; the socket result later sets it to 0 for delivered or
                // 3 for failed.
                final DialogMessage message = new DialogMessage();
                message.setDateline(System.currentTimeMillis());
                message.setDialogId(dialogData.getId());
                message.setContent(inputEditText.getText().toString());
                message.setType(2);
                message.setSender(CloudApi.getInstance().getMemberId());
                message.setAct("message");
                inputEditText.setText("");
                sendMessage(message);
                sendButton.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Removing pending message 5 first folds repeated triggers into a single load 800 ms after the
     * last one. The spinner shows at once. Nothing happens once hasMore is false.
     */
    private void scheduleLoadMore() {
        if (hasMore) {
            loadingMore = true;
            loadingHeader.setVisibility(View.VISIBLE);
            handler.removeMessages(5);
            handler.sendEmptyMessageDelayed(5, 800);
        }
    }

    /**
     * Only onScroll acts. GestureDetector reports distanceY as the previous y minus the current y,
     * so a negative value means the finger is moving down. A load is scheduled when vertical
     * movement outweighs horizontal. Example: dx 2 and dy -10 gives 10 - 2 > 0 with dy < 0, so it
     * schedules.
     */
    private class gestureListener implements GestureDetector.OnGestureListener {

        @Override
        public boolean onDown(MotionEvent e) {
            return false;
        }

        @Override
        public void onShowPress(MotionEvent e) {

        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return false;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            if (Math.abs(distanceY) - Math.abs(distanceX) > 0 && distanceY < 0) {
                scheduleLoadMore();
            }
            return false;
        }

        @Override
        public void onLongPress(MotionEvent e) {

        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            return false;
        }
    }

    /**
     * Replaces any fragment already in the holder. The commit runs asynchronously.
     */
    private void showEmojiPanel(boolean showEmojicon) {
        getActivity().getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.chat_emoji_holder, io.github.rockerhieu.emojicon.EmojiconsFragment.newInstance(showEmojicon))
                .commit();
    }

    /**
     * Reads dialogData from the arguments and opts into the options menu before inflating the chat
     * layout.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Bundle extra = getArguments();
        if (extra != null) {
            dialogData = extra.getParcelable("dialog_data");
        }

        setHasOptionsMenu(true);
        return inflater.inflate(R.layout.chat_layout, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        updateTitle();
        initViews();
        loadLatestHistory(dialogData.getId());
    }

    /**
     * Returns the paging flags to their start values so the next loadDialog rebuilds the list and
     * paging begins again.
     */
    private void resetState() {
        loaded = false;
        loadingMore = false;
        hasMore = true;
        firstPage = true;
        lastScrollCount = 0;
    }

    /**
     * Clears the loaded flag when the list was already built, so the next loadDialog rebuilds
     * around the new time. It does not start a load itself.
     */
    public void setTargetTime(long timeStamp) {
        if (loaded) {
            resetState();
        }
        targetTime = timeStamp;
    }

    /**
     * Reloads rows from the database into the existing adapter. Before the first build there is no
     * adapter, so the full build in loadDialog runs instead.
     */
    public void refresh() {
        if (messageAdapter != null) {
            messages = ChatDataBaseManager.getInstance().getDialogMessages(dialogData.getId());
            messageAdapter.setItems(messages);
            messageAdapter.notifyDataSetChanged();
        } else {
            reloadDialog();
        }
    }

    private void reloadDialog() {
        if (loaded) {
            resetState();
        }
        loadDialog();
    }

    private void updateTitle() {
        getActivity().setTitle(dialogData.getName());
    }

    /**
     * Builds the list once per load cycle, guarded by loaded. A product- or trial-expired state
     * shows the matching empty view, hides input and returns without building. Otherwise it marks
     * the dialog read, loads rows, picks the system adapter for "sys" and "link" dialogs or the
     * normal adapter for the others, and positions the list.
     */
    public void loadDialog() {
        if (dialogData == null) {
            return;
        }

        if (dialogStatus.getExpiredState().equals(EmptyView.ExpiredState.PRODUCT_EXPIRED)) {
            dialogStatus.show(EmptyView.EmptyType.EXPIRED_PRODUCT);
            inputControl.setVisibility(View.GONE);
            return;
        }

        if (dialogStatus.getExpiredState().equals(EmptyView.ExpiredState.TRAIL_EXPIRED)) {
            dialogStatus.show(EmptyView.EmptyType.EXPIRED_TRIAL);
            inputControl.setVisibility(View.GONE);
            return;
        }

        if (loaded == false) {
            // When the fragment is no longer attached, for example when a history callback arrives
            // late, the list is not built, but loaded still becomes true below.
            if (isAdded()) {
                emptyText.setText(R.string.tip_is_loading);
                ChatDataBaseManager.getInstance().markDialogRead(dialogData.getId());
                // A target-time load fills a new list around that time and returns the positions
                // map, which the selection step below needs.
                if (targetTime > 0) {
                    messages = new ArrayList<>();
                    positions = ChatDataBaseManager.getInstance().loadHistoryMessages(messages, dialogData.getId(), targetTime);
                } else {
                    messages = ChatDataBaseManager.getInstance().getDialogMessages(dialogData.getId());
                }

                int accountId = CloudApi.getInstance().getMemberId();
                if (dialogData.getType().equals("link") ||
                        dialogData.getType().equals("sys")) {
                    messageAdapter = new DialogMessageSysListAdapter(getActivity(), messages, this, dialogData.getType());
                } else {
                    messageAdapter = new DialogMessageNormalListAdapter(getActivity(), messages, accountId, dialogData.getId(),
                            this, this);
                }
                messageList.setAdapter(messageAdapter);
                // With no target, the list jumps to the newest row. Otherwise it selects the
                // stored position and starts paging from the returned offset.
                if (targetTime == 0)
                    scrollToLatest();
                else {
                    messageOffset = positions.get(1);
                    messageList.setSelection(positions.get(0));
                }

                if (dialogData.getType().equals("private"))
                    inputControl.setVisibility(View.VISIBLE);
                targetTime = 0;
                listReady = true;
                if (TextUtils.isEmpty(emptyTip)) {
                    emptyText.setText(R.string.tip_no_message);
                } else {
                    emptyText.setText(emptyTip);
                    emptyTip = "";
                }
                if (dialogData.getType().equals("sys")) {
                    dialogStatus.show(EmptyView.EmptyType.DIALOG_SYSTEM);
                } else if (dialogData.getType().equals("link")) {
                    dialogStatus.show(EmptyView.EmptyType.DIALOG_LINK);
                }
                // Registers under the class's simple name; onDetach removes the listener by the
                // same key.
                ChatDataBaseManager.getInstance().addMessageListener(this, getClass().getSimpleName());
            }
            loaded = true;
            // Invalidating the menu makes onCreateOptionsMenu re-read the dialog type and expired
            // state.
            if (getActivity() != null) {
                getActivity().supportInvalidateOptionsMenu();
            }
        }
    }

    // Moves to the newest item when forced or when the list is already showing its bottom.
    private void scrollToBottom(boolean forceScroll, int deltaY) {
        // Returns early when there is no adapter or no visible row. dataLastIndex is the last list
        // position, including the header. Example: one header and 10 messages give positions 0 to
        // 10, so dataLastIndex is 10.
        if (messageAdapter == null) {
            return;
        }
        int visibleLastIndex = messageList.getLastVisiblePosition();
        int dataLastIndex;

        if (messageList.getHeaderViewsCount() > 0) {
            dataLastIndex = messageAdapter.getCount();
        } else {
            dataLastIndex = messageAdapter.getCount() - 1;
        }
        if (visibleLastIndex < 0 || dataLastIndex < 0) {
            return;
        }

        // The last visible child is found by subtracting the first visible position, because
        // getChildAt counts only views on screen.
        View child = messageList.getChildAt(visibleLastIndex - messageList.getFirstVisiblePosition());
        int childBottom = 0;
        int childHeight = 0;
        if (child != null) {
            childBottom = child.getBottom();
            childHeight = child.getHeight();
        }
        int listHeight = messageList.getHeight();
        // Scrolls when forced, or when something changed (a height delta or a new last index since
        // the last scroll) and the last visible row's bottom, moved by deltaY, still fits inside
        // the padded list, meaning the user was already at the bottom. Example: list 1000 px, no
        // padding, a new message and a bottom at 990 scrolls; a bottom at 1400 does not.
        boolean needScroll = (forceScroll || (deltaY != 0 || dataLastIndex != lastScrollCount)
                && childBottom + deltaY <= listHeight - messageList.getPaddingBottom());
        // A last row taller than the list is aligned so its bottom meets the list bottom with a
        // negative top offset. Example: list 800 and row 1000 give setSelectionFromTop(index,
        // -200).
        boolean isTooTallItem = (childHeight > listHeight);
        if (needScroll || (isTooTallItem && dataLastIndex == visibleLastIndex)) {

            // A resize of more than 200 px, or being more than 20 rows behind, jumps straight to
            // the end. Smaller changes scroll smoothly on API 14 and later, and only this last
            // branch updates lastScrollCount.
            if (Math.abs(deltaY) > 200)
                if (isTooTallItem)
                    messageList.setSelectionFromTop(dataLastIndex, listHeight - childHeight);
                else
                    messageList.setSelection(dataLastIndex);
            else if (dataLastIndex - visibleLastIndex > 20)
                messageList.setSelection(dataLastIndex);
            else {
                if (isTooTallItem)
                    messageList.setSelectionFromTop(dataLastIndex, listHeight - childHeight);
                else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) { // ICS
                    messageList.smoothScrollToPosition(dataLastIndex);
                } else {
                    messageList.setSelection(dataLastIndex);
                }
                lastScrollCount = dataLastIndex;
            }
        }
    }

    /**
     * Posted so the selection happens after pending adapter changes are laid out. The index adds
     * one for the header, as in scrollToBottom.
     */
    private void scrollToLatest() {
        messageList.post(new Runnable() {
            @Override
            public void run() {
                messageList.setSelection(
                        messageList.getHeaderViewsCount() > 0 ? messageAdapter.getCount() : messageAdapter.getCount() - 1);
            }
        });

    }

    /**
     * Touches the adapter, so it runs on the main thread; other threads go through
     * postMessageToUi. The sender name comes from the dialog's enterprise, and generateLocalId
     * gives the row an identity before the server assigns one. The socket reports back through
     * onResult with request code 2.
     */
    public void sendMessage(final DialogMessage message) {
        EnterpriseDialogInfo dialogInfo = new EnterpriseDialogInfo();
        dialogInfo.setSenderName(MountDataBaseManager.getInstance().getEntById(dialogData.getEntId()).getEntName());
        message.setMetadata(dialogInfo);
        message.generateLocalId();
        messageAdapter.updateItem(message);
        messageAdapter.notifyDataSetChanged();
        scrollToLatest();
        // The database insert and socket send run on a new thread, with the insert done before the
        // send on that thread.
        new Thread() {
            @Override
            public void run() {
                ChatDataBaseManager.getInstance().insertMessage(message);
                SocketIOManager.getInstance().sendMessage(message, DialogMessageFragment.this, dialogData);
            }
        }.start();
    }

    /**
     * Entry point for the first load; it simply runs syncHistory.
     */
    private void loadLatestHistory(String dialogId) {
        syncHistory(dialogId);
    }

    /**
     * Merges any dynamic datelines into the stored pieces first. With a stored piece, it reads its
     * start and end times (index 0 and 1). Fewer than 50 local rows with a start above 0 fetches
     * 50 rows older than the start; otherwise the list is built from local rows. With no piece, it
     * fetches the newest 50 up to now. Example: 30 local rows and a start of 1000 fetch from the
     * server.
     */
    private void syncHistory(String dialogId) {
        if (!ChatDataBaseManager.getInstance().isDynamicDatelineEmpty(dialogId)) {
            ChatDataBaseManager.getInstance().combineAndClearDynamicDatelines(dialogId);
        }
        String pieces = ChatDataBaseManager.getInstance().getDialogPieces(dialogId);

        if (!pieces.isEmpty()) {
            ArrayList<Long> dateLine = ChatDataBaseManager.getInstance().parseDialogPieces(pieces);
            long startTime = dateLine.get(0);
            long endTime = dateLine.get(1);
            ArrayList<DialogMessage> messages = ChatDataBaseManager.getInstance().queryMessages(dialogId, startTime, endTime, 0, 50);
            // A start of 0 is what combineDialogPieces is given once the server has returned its
            // final page, so it means no older server rows remain.
            if (messages.size() < 50 && startTime > 0) {
                fetchHistory(dialogId, startTime);
            } else {
                loadDialog();
            }
        } else {
            fetchHistory(dialogId, System.currentTimeMillis());
        }
    }

    /**
     * Every outcome ends in loadDialog, so the list is built even when the request fails. A
     * successful page is saved against endTime, and failures leave their text in emptyTip for the
     * empty view.
     */
    private void fetchHistory(final String dialogId, final long endTime) {
        loadTask = SocketIOManager.getInstance().loadMessages(dialogId, 50, endTime, new BaseHttpEngine.ResponseCallback() {
            @Override
            public void onResult(int requestCode, Object result, int errorType) {
                if (errorType == 1) {
                    DialogHelper.showNetUnavailable();
                    emptyTip = getActivity().getString(R.string.tip_net_is_not_available);
                    loadDialog();
                    return;
                }
                // Code 200 saves the page; any other code keeps the server's error message for the
                // empty view.
                if (result != null) {
                    FileListResult2 historyMessage = (FileListResult2) result;
                    if (historyMessage.getCode() == 200) {
                        ChatDataBaseManager.getInstance().saveHistoryPage(dialogData.getId(), historyMessage.getItems(), endTime);
                    } else {
                        emptyTip = historyMessage.getErrorMsg();
                        ToastUtils.showError(historyMessage.getErrorMsg());
                    }
                } else {
                    emptyTip = getActivity().getString(R.string.tip_connect_server_failed);
                    ToastUtils.showToast(R.string.tip_connect_server_failed);
                }
                loadDialog();
            }
        });

    }

    /**
     * Runs from handler message 5. It queries the next 50 stored rows at messageOffset within the
     * stored piece. When that comes back short and older server rows may exist, it fetches the
     * page older than the piece start, merges and saves it, widens the piece, then appends.
     * Otherwise it appends the local rows directly.
     */
    private void loadMoreHistory() {
        String pieces = ChatDataBaseManager.getInstance().getDialogPieces(dialogData.getId());
        if (!pieces.isEmpty()) {
            ArrayList<Long> dateLine = ChatDataBaseManager.getInstance().parseDialogPieces(pieces);
            final long startTime = dateLine.get(0);
            long endTime = dateLine.get(1);
            // Example: loadDialog showed the newest 50 from offset 0, so the first call moves the
            // offset to 50. After a target-time build, 50 is added to the offset from the
            // positions map.
            if (firstPage) {
                messageOffset += 50;
                firstPage = false;
            }
            final ArrayList<DialogMessage> messages = ChatDataBaseManager.getInstance().queryMessages(dialogData.getId(),
                    startTime, endTime, messageOffset, 50);
            if (messages.size() < 50 && startTime > 0) {
                loadTask = SocketIOManager.getInstance().loadMessages(dialogData.getId(), 50, startTime,
                        new BaseHttpEngine.ResponseCallback() {
                            @Override
                            public void onResult(int requestCode, Object result, int errorType) {
                                // An errorType of 1 is the network-unavailable signal throughout this
                                // class. The local rows are still shown and the offset advances by
                                // only what was shown, so a later retry resumes at the same point.
                                if (errorType == 1) {
                                    DialogHelper.showNetUnavailable();
                                    messageOffset += messages.size();
                                    appendMessages(messages);
                                    return;
                                }
                                if (result != null) {
                                    FileListResult2 historyMessage = (FileListResult2) result;
                                    if (historyMessage.getCode() == 200) {
                                        ArrayList<DialogMessage> messageList = historyMessage.getItems();
                                        // A server page of fewer than 50 rows means its history is
                                        // exhausted, so paging stops and the piece start is set to
                                        // 0 below.
                                        boolean isFirstPage = messageList.size() < 50;
                                        if (isFirstPage)
                                            hasMore = false;
                                        if (messageList.size() > 0) {
                                            ChatDataBaseManager.getInstance().sortMessages(messageList);
                                            // The server's page ends with the message at startTime;
                                            // one stored there is already in the list.
                                            if (messageList.get(messageList.size() - 1).getDateline() == startTime
                                                    && !ChatDataBaseManager.getInstance().queryMessages(dialogData.getId(), startTime, startTime, 0, 1).isEmpty()) {
                                                messageList.remove(messageList.size() - 1);
                                            }
                                            // The fetched rows are older than startTime, so they
                                            // are placed before the local rows in the batch.
                                            messages.addAll(0, messageList);
                                            ChatDataBaseManager.getInstance().saveMessagesAndUpdateDialog(messageList, dialogData.getId());
                                            // Widens the stored piece down to the oldest fetched
                                            // dateline, or to 0 when exhausted, so later syncs and
                                            // pages read these rows locally.
                                            ChatDataBaseManager.getInstance().combineDialogPieces(dialogData.getId(), isFirstPage ? 0 : messageList.get(0).getDateline(), startTime);
                                        } else {
                                            // An empty server page also marks the piece start as
                                            // 0, so no further server requests are made for older
                                            // rows.
                                            ChatDataBaseManager.getInstance().combineDialogPieces(dialogData.getId(), 0, startTime);
                                        }
                                    } else {
                                        ToastUtils.showError(historyMessage.getErrorMsg());
                                    }
                                } else {
                                    ToastUtils.showToast(R.string.tip_connect_server_failed);
                                }
                                // The offset advances by the rows shown: the local ones plus any
                                // fetched. Example: 12 local rows and a failed request advance it
                                // by 12.
                                messageOffset += messages.size();
                                appendMessages(messages);
                            }
                        });
            } else {
                // A full local page, or a start of 0, needs no server call. The offset moves by 50
                // even when fewer rows came back, and a short page ends paging.
                messageOffset += 50;
                if (messages.size() < 50) {
                    hasMore = false;
                    loadingHeader.setVisibility(View.GONE);
                }
                appendMessages(messages);
            }
        } else {
            // With nothing stored, paging stops and the spinner is hidden without touching the
            // list.
            hasMore = false;
            loadingMore = false;
            loadingHeader.setVisibility(View.GONE);
        }
    }

    /**
     * Returns without touching views when detached. After the batch is added, selecting position
     * items.size() (plus one for the header) keeps the row that was on top before the load near
     * the top, offset by the spinner height. Example: 50 rows with a header select position 51. An
     * empty batch only clears the loading state.
     */
    private void appendMessages(ArrayList<DialogMessage> items) {
        if (!isAdded()) {
            return;
        }
        if (items.size() > 0) {
            messageAdapter.addItems(items);
            int progressBarHeight = getResources().getDimensionPixelSize(R.dimen.loading_more_progress_bar_height);
            messageList.setSelectionFromTop(
                    messageList.getHeaderViewsCount() > 0 ? items.size() + 1 : items.size(), progressBarHeight);
        }
        loadingMore = false;
        loadingHeader.setVisibility(View.GONE);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // A private dialog in any expired state gets no menu at all.
        if (dialogData != null) {
            if (dialogData.getType().equals("private") && !dialogStatus.getExpiredState().equals(EmptyView.ExpiredState.NO_EXPIRED)) {
                return;
            }
            inflater.inflate(R.menu.menu_chat, menu);
            menu.findItem(R.id.btn_menu_dialog_setting).setVisible(showSetting);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent i;
        if (item.getItemId() == R.id.btn_menu_dialog_setting) {

            switch (dialogData.getType()) {
                case "sys":
                case "link":
                    i = new Intent(getActivity(), DialogSysSettingActivity.class);
                    i.putExtra("dialogId", dialogData.getId());
                    startActivity(i);
                    break;
                case "private":
                    i = new Intent(getActivity(), DialogPrivateSettingActivity.class);
                    i.putExtra("dialogId", dialogData.getId());
                    startActivityForResult(i, 1213);
                    break;
            }
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onResult(int requestCode, Object result, boolean isException, int errorCode) {
        if (requestCode == 2) {
            DialogMessage message = (DialogMessage) result;

            // A failed send is marked type 3 (shown with the fail icon) and may add a tip row.
            if (isException) {
                // The failed message is saved as type 3. A tip row of type 0 from the current
                // member is built, but only error codes 40314 and 40315 store it with their own
                // text and act; any other error shows a connecting toast instead.
                message.setType(3);
                ChatDataBaseManager.getInstance().saveMessage(message, true);
                DialogMessage messageErrorTip = new DialogMessage();
                messageErrorTip.generateLocalId();
                messageErrorTip.setDateline(System.currentTimeMillis());
                messageErrorTip.setDialogId(dialogData.getId());
                messageErrorTip.setType(0);
                messageErrorTip.setSender(CloudApi.getInstance().getMemberId());
                //收到错误码修改对话提示
                if (errorCode == 40314) {
                    messageErrorTip.setContent(getString(R.string.yk_dialog_message_ent_member_disable_tip));
                    messageErrorTip.setAct("message_ent_member_disable");
                    ChatDataBaseManager.getInstance().saveMessage(messageErrorTip, true);
                } else if (errorCode == 40315) {
                    messageErrorTip.setContent(getString(R.string.yk_dialog_message_ent_member_quit_tip));
                    messageErrorTip.setAct("message_ent_member_quit");
                    ChatDataBaseManager.getInstance().saveMessage(messageErrorTip, true);
                } else {
                    ToastUtils.showToast(R.string.tip_is_connecting_chat_service);
                }
            } else {
                // Type 0 records the message as delivered; onMessageReceived only redraws types 0
                // and 3.
                message.setType(0);
                ChatDataBaseManager.getInstance().saveMessage(message, true);
            }
        }
    }

    @Override
    public void onResult(int requestCode, Object result, int errorType) {
        // An errorType of 1 means the network is unavailable; any progress dialog and the file spinner
        // are cleared before returning.
        if (errorType == 1) {
            ToastUtils.showToast(R.string.tip_net_is_not_available);
            ToastUtils.dismissProgress(getActivity());
            if (requestCode == 50) {
                if (fileProgress != null) {
                    fileProgress.setVisibility(View.GONE);
                }
            }
            return;
        }
        if (requestCode == 124) {
            ToastUtils.dismissProgress(getActivity());
            if (result != null) {
                FileListResult fileListResult = (FileListResult) result;
                if (fileListResult.getCode() == 200) {
                    // Only a result of sort type 2 opens the file list screen, and only with read
                    // or preview permission. An item type of 1 picks the folder wording for the
                    // no-permission dialog.
                    if (fileListResult.getSortType() == 2) {
                        if (fileListResult.getPermissions().getFileRead() || fileListResult.getPermissions().getFilePreview()) {
                            Intent intent = new Intent(getActivity(), FileListActivity.class);
                            intent.putExtra("fullpath", fileListResult.getDirectoryPath());
                            intent.putExtra("mount_id", fileListResult.getCount());
                            intent.putExtra("dir", fileListResult.getItemType());
                            intent.putExtra("is_redirect", true);
                            startActivity(intent);
                        } else {
                            DialogHelper.showNoPermission(getString(fileListResult.getItemType() == 1 ?
                                    R.string.view_this_folder : R.string.view_this_file));
                        }
                    }
                } else {
                    ToastUtils.showError(fileListResult.getErrorMsg());
                }
            } else {
                ToastUtils.showToast(R.string.tip_connect_server_failed);
            }
        } else if (requestCode == 169) {
            if (result != null) {
                ResponseData responseData = (ResponseData) result;
                if (responseData.getCode() == 200) {
                    DialogHelper.showActionSuccess(getString(R.string.successfully_collected));
                } else {
                    ToastUtils.showError(responseData.getErrorMsg());
                }
            } else {
                ToastUtils.showToast(R.string.tip_connect_server_failed);
            }
        } else if (requestCode == 170) {
            if (result != null) {
                ResponseData responseData = (ResponseData) result;
                if (responseData.getCode() == 200) {
                    DialogHelper.showActionSuccess(getString(R.string.successfully_canceled));
                } else {
                    ToastUtils.showError(responseData.getErrorMsg());
                }
            } else {
                ToastUtils.showToast(R.string.tip_connect_server_failed);
            }
        } else if (requestCode == 50) {
            // Any failure hides the file spinner; a missing result also shows the server-failed
            // toast.
            if (result != null) {
                FileItem2 fileItem = (FileItem2) result;
                if (fileItem.getCode() == 200) {
                    FileItem.fromFile(fileItem);
                } else {
                    if (fileProgress != null) {
                        fileProgress.setVisibility(View.GONE);
                    }
                }
            } else {
                if (fileProgress != null) {
                    fileProgress.setVisibility(View.GONE);
                }
                ToastUtils.showToast(R.string.tip_connect_server_failed);
            }
        }
    }

    @Override
    public void onMessageReceived(DialogMessage message) {
        if (messageAdapter != null) {
            AppLog.logWarn("DialogMessageFragment", "onMessageReceived: dialogId:" + message.getDialogId() + ",messageId:" + message
                    .getMessageId());
            if (!TextUtils.isEmpty(message.getDialogId()) && message.getDialogId().equals(dialogData.getId()) &&
                    (message.getType() == 0 ||
                            message.getType() == 3)) {
                messageAdapter.updateItem(message);
                handler.removeMessages(6);
                handler.sendEmptyMessageDelayed(6, 200);
            }
        }
    }

    @Override
    public void onMessageClick(final DialogMessage message) {
        if (message == null || message.getDialogId().startsWith("sys:")) {
            return;
        } else if (message.getDialogId().startsWith("link:")) {
            String[] actions = {getResources().getString(R.string.yk_file_link_action_position), getResources().getString(R
                    .string.yk_file_link_action_visit)};
            DialogBuilder.create(getActivity()).setItems((CharSequence[]) actions).setOnItemClickListener(new DialogBuilder.OnItemClickListener() {
                @Override
                public void onItemClick(int position) {
                    switch (position) {
                        case 0://定位到文件
                            EnterpriseDialogInfo enterpriseDialogInfo = message.getMetadata();
                            // Locating needs the mount stored locally and its enterprise in state
                            // 1. handleFileAction with type 2 then checks the file and lists its
                            // directory, which reaches onResult as request 124.
                            FileMessageData fileMessageData = new FileMessageData();
                            fileMessageData.setMountId(enterpriseDialogInfo.getMountId());
                            fileMessageData.setFileHash(enterpriseDialogInfo.getFileHash());
                            fileMessageData.setFullPath(enterpriseDialogInfo.getFullPath());
                            fileMessageData.setDirFlag(enterpriseDialogInfo.getDir());
                            fileMessageData.setHash(enterpriseDialogInfo.getHash());
                            //检查本地是否有
                            if (MountDataBaseManager.getInstance().hasMount(fileMessageData.getItemId())) {
                                int entId = MountDataBaseManager.getInstance().getEntIdByMountId(fileMessageData.getItemId());
                                //判断企业是否处于激活状态
                                if (MountDataBaseManager.getInstance().getEntById(entId).getState() == 1) {
                                    handleFileAction(fileMessageData, 2);
                                } else {
                                    ToastUtils.showToast(R.string.yk_file_remind_error_tip_no_ent);
                                }
                            } else {
                                ToastUtils.showToast(R.string.yk_file_remind_error_tip_no_library);
                            }
                            break;
                        case 1://直接访问
                            FunctionExtendWebViewActivity.startWebView(getActivity(), true, message.getMetadata().getLinkUrl());
                            break;
                    }
                }
            }).build().show();
        } else if (message.hasImage()) {
            // Opens the image preview in gallery mode 4, passing the message's image url as the
            // local path.
            Intent intent = new Intent(getActivity(), PreviewActivity.class);
            intent.putExtra("gallery_mode", 4);
            intent.putExtra("localFilePath", message.getImageUrl());
            intent.putExtra("preview_file_type", "image");
            startActivity(intent);
        } else if (message.getFiles() != null && message.getFiles().size() > 0 && message.getFiles().size() == 1) {
            if (message.getFiles().get(0).getItemType() == 1) {
                Intent intent = new Intent(getActivity(), DialogMessageFolderPreviewActivity.class);
                intent.putExtra("dialog_message_data", message);
                startActivity(intent);
            } else {
                openMessageFile(message);
            }
        }
    }

    @Override
    public void onMessageLongClick(final DialogMessage message) {
        if (message == null) {
            return;
        }
        if (dialogData.getType().equals("notice")) {
            return;
        }
        boolean hasFile = message.getFiles() != null && message.getFiles().size() > 0;

        String[] actions;
        if (hasFile) {
            Resources res = getActivity().getResources();
            String[] localActions = res.getStringArray(R.array.dialog_message_long_press_actions);
            ArrayList<String> localActionArrayList = new ArrayList<>(Arrays.asList(localActions));
            // Builds the file action list from the long-press string array.
            actions = localActionArrayList.toArray(new String[localActionArrayList.size() - 1]);
        } else if (message.hasImage()) {
            actions = new String[]{};
        } else {
            actions = new String[]{getString(R.string.copy)};
        }

        if (actions.length > 0) {
            DialogBuilder.create(getActivity()).setItems(actions).setOnItemClickListener(new DialogBuilder.OnItemClickListener() {
                @Override
                public void onItemClick(int position) {
                    // For file messages only position 0 acts: it opens the save-folder screen when
                    // the message allows file reads, and otherwise shows a toast.
                    if (hasFile) {
                        if (position == 0) {
                            if (message.getPermission().getFileRead())
                                openSaveFolder(message);
                            else {
                                ToastUtils.showToast(R.string.yk_dialog_message_save_file_error_tip);
                            }
                        }
                    } else if (actions[position].equals(getString(R.string.copy))) {
                        copyMessageText(message);
                    }
                }
            }).build().show();
        }
    }

    /**
     * Passes the whole message to the folder screen under the "dialog_save_file" action.
     */
    private void openSaveFolder(final DialogMessage message) {
        Intent intent = new Intent(getActivity(), FolderActivity.class);
        intent.putExtra("folder_action", "dialog_save_file");
        intent.putExtra("dialog_message_data", message);
        startActivity(intent);
    }

    /**
     * Copies nothing when the content is empty.
     */
    private void copyMessageText(final DialogMessage message) {
        String clipText = message.getContent();
        if (!TextUtils.isEmpty(clipText)) {
            TextFormatter.copyToClipboard(getActivity(), clipText);
            ToastUtils.showToast(R.string.tip_is_copyed_to_clipboard);
        }
    }

    /**
     * Hands a message to the main thread as handler message 7, which calls sendMessage there; it
     * can be called from any thread.
     */
    public void postMessageToUi(DialogMessage message) {
        android.os.Message msg = new android.os.Message();
        msg.what = 7;
        msg.obj = message;
        handler.sendMessage(msg);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 4) {
            // The picker answers with result code 1004 and a path list. The paths are copied into
            // a new list and handed to DialogMessageActivity, with compression on unless the
            // original option was chosen.
            if (data != null && resultCode == 1004) {
                ArrayList<String> selectPathList = (ArrayList<String>) data.getSerializableExtra("extra_selected_img_path_list");
                boolean isOriginal = data.getBooleanExtra("extra_isOriginal", false);
                if (selectPathList != null && selectPathList.size() > 0) {
                    int size = selectPathList.size();

                    ArrayList<String> list = new ArrayList<>();
                    for (int i = 0; i < size; i++) {
                        list.add(selectPathList.get(i));
                    }

                    Intent intent = new Intent(getActivity(), DialogMessageActivity.class);
                    intent.putExtra("is_compress_upload", !isOriginal);
                    intent.putExtra("dialog_message_upload_localpaths", list);
                    startActivity(intent);
                }
            }
        } else if (requestCode == 1009) {
            if (resultCode == Activity.RESULT_OK && cameraHelper != null) {
                // The captured photo's uri is turned into a file path and sent to the confirm
                // screen together with the dialog id.
                Intent i = new Intent(getActivity(), PictureConfirmActivity.class);
                ArrayList<String> listImg = new ArrayList<>();
                listImg.add(TextFormatter.toFilePath(cameraHelper.getImageUri()));
                i.putExtra("pic_array_list", listImg);
                i.putExtra("dialogId", dialogData.getId());
                startActivity(i);
            }
        } else if (requestCode == 1213) {
            if (resultCode == Activity.RESULT_OK) {
                refresh();
            }
        }
    }

    /**
     * Closes the emoji and function panels and returns whether either was visible, so a caller can
     * tell whether anything was hidden. It returns false before the views exist.
     */
    public boolean hideEmojiIfShown() {
        boolean emojiShowing = emojiPanel != null && functionPanel != null && (emojiPanel.getVisibility() == View.VISIBLE || functionPanel.getVisibility() == View.VISIBLE);
        if (emojiShowing) {
            emojiPanel.setVisibility(View.GONE);
            functionPanel.setVisibility(View.GONE);
            expressionButton.setVisibility(View.VISIBLE);
            keyboardButton.setVisibility(View.GONE);
        }
        return emojiShowing;
    }

    /**
     * Works in two steps: an existence check, then for type 2 a directory listing with this
     * fragment as callback, handled as request 124. The progress dialog stays up until that result
     * dismisses it; each error path dismisses it here.
     */
    private void handleFileAction(final ItemInfo item, final int type) {
        fileOpTask = CloudApi.getInstance().checkFileExistAsync(item.getItemName(), item.getItemId(),
                item.getItemType(), new BaseHttpEngine.ResponseCallback() {
                    @Override
                    public void onResult(int requestCode, Object result, int errorType) {
                        if (errorType == 1) {
                            ToastUtils.dismissProgress(getActivity());
                            ToastUtils.showToast(R.string.tip_net_is_not_available);
                            return;
                        }
                        if (result != null) {
                            FileListResult fileListResult = (FileListResult) result;
                            if (fileListResult.getCode() == 200) {
                                if (type == 2) {
                                    fileOpTask = CloudApi.getInstance().listFilesAsync(DialogMessageFragment.this, item.getItemId(),
                                            fileListResult.getDirectoryPath(), item.getItemType(), type, null);

                                }
                            } else {
                                ToastUtils.dismissProgress(getActivity());
                                ToastUtils.showError(fileListResult.getErrorMsg());
                            }
                        } else {
                            ToastUtils.dismissProgress(getActivity());
                            ToastUtils.showToast(R.string.tip_connect_server_failed);
                        }
                    }
                });
        // Without a network the callback has already run and the task is null.
        if (fileOpTask != null) {
            ToastUtils.showProgress(getActivity(), getString(R.string.tip_is_handling), fileOpTask);
        }
    }

    /**
     * Uses only the first file of the message. A message without permissions does nothing. With
     * read or preview rights, the file fields and the message's permission json are copied into a
     * FileItem2 and passed to the previewer with the read flag.
     */
    private void openMessageFile(final DialogMessage message) {
        final FileMessageData fileMessageData = message.getFiles().get(0);
        Permissions permissions = message.getPermission();
        if (permissions != null) {
            if (permissions.getFileRead() || permissions.getFilePreview()) {
                FileItem2 fileItem = new FileItem2();
                fileItem.setMountId(fileMessageData.getItemId());
                fileItem.setFileHash(fileMessageData.getFileHash());
                fileItem.setHash(fileMessageData.getItemName());
                fileItem.setFullPath(fileMessageData.getDirPath());
                fileItem.setFileName(fileMessageData.getFileName());
                fileItem.setFileSize(fileMessageData.getFileSize());
                fileItem.setDirFlag(fileMessageData.getItemType());
                fileItem.setDescription(fileMessageData.getHid());
                fileItem.setPropertyJson(message.getPermissionJson());
                FilePreviewer.getInstance().previewFileWithDialog(getActivity(), fileItem, permissions.getFileRead(),
                        2, 1, message);
            } else {
                DialogHelper.showNoPermission(getString(R.string.view_file));
            }
        }

    }


    /**
     * Wraps a single path in a list so single and batch uploads share one path.
     */
    public void sendFile(String upLoadFilePath, boolean isCompressUpload, int fileSize) {
        ArrayList<String> paths = new ArrayList<>();
        paths.add(upLoadFilePath);
        sendFileList(paths, isCompressUpload, fileSize);
    }

    /**
     * Adds one type-4 placeholder row per path and starts its upload. Each row gets a dateline one
     * step after the previous one so the batch keeps its order. Example: three paths at t=1000 get
     * 1001, 1002 and 1003. Afterwards the panels close and the list redraws once.
     */
    public void sendFileList(ArrayList<String> paths, boolean compressUpload, int size) {
        long timeStamp = System.currentTimeMillis();
        int senderId = CloudApi.getInstance().getMemberId();
        int i = 0;
        for (String upLoadFilePath : paths) {
            i++;
            final DialogMessage message = new DialogMessage();
            message.setType(4);
            message.generateLocalId();
            message.setDateline(timeStamp + i);
            message.setDialogId(dialogData.getId());
            message.setSender(senderId);
            message.setAct("message");
            // Every row in the batch carries the same size value in its flags.
            message.setFlags(size);
            messageAdapter.updateItem(message);
            ChatDataBaseManager.getInstance().uploadFile(getActivity(), Uri.fromFile(new java.io.File(upLoadFilePath)), compressUpload, message);
        }

        functionPanel.setVisibility(View.GONE);
        emojiPanel.setVisibility(View.GONE);
        expressionButton.setVisibility(View.VISIBLE);
        keyboardButton.setVisibility(View.GONE);
        messageAdapter.notifyDataSetChanged();
        scrollToLatest();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        ChatDataBaseManager.getInstance().removeMessageListener(getClass().getSimpleName());

        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        if (fileOpTask != null) {
            fileOpTask.cancel(true);
            fileOpTask = null;
        }
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
        if (historyTask != null) {
            historyTask.cancel(true);
            historyTask = null;
        }
    }
}
