/*
 * Runs a search screen whose scope comes from intent extras. searchLimits picks which sources run:
 * files and libraries, chats and members, members and groups, or a cached favorites list.
 * searchType is either -1, which stacks a short preview of every source in one container, or a
 * single source shown in a full ListView. Every keystroke, Enter key or IME search action goes
 * through doSearch, which cancels running tasks, clears the preview and starts the searches for
 * the current limits. Server results come back through netCallback and local database results
 * through AsyncTask onPostExecute; the show*Results methods then build preview rows with "more"
 * links that reopen this activity narrowed to one type, or fill an adapter. Taps go through
 * openResult, which blocks expired enterprises, opens the matching screen, and for files first
 * fetches a listing that onResult finishes.
 */
package com.velvovik.cloud.activitys;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.velvovik.cloud.R;
import com.velvovik.cloud.adapter.DepartmentListAdapter;
import com.velvovik.cloud.adapter.FileListAdapter2;
import com.velvovik.cloud.adapter.MemberListAdapter;
import com.velvovik.cloud.adapter.SearchChatAdapter;
import com.velvovik.cloud.adapter.SearchMountAdapter;
import com.velvovik.cloud.data.Dialog2;
import com.velvovik.cloud.data.DialogMessage;
import com.velvovik.cloud.data.EnterpriseInfo;
import com.velvovik.cloud.data.FileItem2;
import com.velvovik.cloud.data.FileListResponse;
import com.velvovik.cloud.data.FileListResult;
import com.velvovik.cloud.data.GroupData;
import com.velvovik.cloud.data.ItemListData;
import com.velvovik.cloud.data.Label;
import com.velvovik.cloud.data.LibraryMember;
import com.velvovik.cloud.data.MemberData;
import com.velvovik.cloud.data.MemberListData;
import com.velvovik.cloud.manager.ChatDataBaseManager;
import com.velvovik.cloud.manager.CommonContactStore;
import com.velvovik.cloud.manager.MountDataBaseManager;
import com.velvovik.cloud.util.CacheStorage;
import com.velvovik.cloud.util.CloudApi;
import com.velvovik.cloud.util.CloudUtils;
import com.velvovik.cloud.util.DialogHelper;
import com.velvovik.cloud.views.SearchItemViewFactory;
import com.velvovik.library.BaseHttpEngine;
import com.velvovik.library.activitys.ToolbarActivity;
import com.velvovik.library.image.ImageLoader;
import com.velvovik.library.util.TextFormatter;
import com.velvovik.library.util.ToastUtils;

import java.util.ArrayList;
import java.util.regex.Pattern;

public class SearchActivity extends ToolbarActivity implements View.OnClickListener, AdapterView.OnItemClickListener, MemberListAdapter.OnMemberClickListener, BaseHttpEngine.ResponseCallback {
    private EditText searchEdit;
    private TextView emptyTextView;
    private TextView emptyTipView;

    private int searchLimits;//搜索限制。1,搜索文件和库。2,搜索聊天和成员。3,搜索成员或者群组。4,文件收藏。
    private int searchType;//搜索类型。-1在全部类型中搜索。
    /**
     * Enterprise that member and group searches are limited to. When it is 0, the member search
     * fans out over every enterprise from queryEnts and the group search sends nothing. A member
     * "more" link also overwrites it.
     */
    private int entId;
    private int mountId;//搜索文件指定的库ID
    private SearchMountAdapter mountAdapter;
    /**
     * Loaded once in onCreate from the cache when searchLimits is 4. searchFavorites filters this
     * list locally, so favorites never hit the network.
     */
    private ArrayList<FileItem2> favoriteFiles;

    /**
     * Last non-blank search text. It is read by the "more" links, the adapters and the background
     * tasks, so doSearch stores it before it starts any search.
     */
    private String keyword;
    private ListView listView;
    private LinearLayout resultContainer;
    private ImageLoader imageLoader;
    private SearchChatAdapter dialogAdapter;
    private MemberListAdapter memberAdapter;
    private DepartmentListAdapter groupAdapter;
    /**
     * Builds the preview rows. In the calls here, the first int is 3 with a section title, 4 with
     * the "more" text, and other values with a result item.
     */
    private SearchItemViewFactory resultViewBuilder;
    private FileListAdapter2 fileAdapter;
    /**
     * The first five are kept so cancelTasks can stop them on every new search. pendingTask (the
     * open-file request) is cancelled only in onDestroy, so typing does not abort a file that is
     * being opened.
     */
    private AsyncTask fileTask, dialogTask, memberTask, mountTask, pendingTask, groupTask;
    /**
     * One task per enterprise when members are searched online across all enterprises. cancelTasks
     * cancels each one and drops the list.
     */
    private ArrayList<AsyncTask> searchTasks;
    /**
     * Only showSearchingHint reads these, and only when searchLimits is 2.
     */
    private boolean entSearching, dialogSearching; //是否正在搜索

    /**
     * Passed on in the favorites "more" intent so the narrowed screen loads the same cached list.
     */
    private Label favoritesItem;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Decoded bitmaps are sized to the list item image dimension and cached under a thumbnail
        // folder.
        imageLoader = new ImageLoader(this, getResources().getDimensionPixelSize(R.dimen.list_item_image_size));
        imageLoader.addImageCache(this, ".thumbnail/");
        imageLoader.setDefaultImages(R.drawable.ic_ai, R.drawable.ic_psd, R.drawable.ic_image);
        Intent intent = getIntent();
        // Missing extras fall back to defaults. searchLimits 0 matches no case in doSearch, so
        // nothing would be searched and the hint stays empty.
        searchLimits = intent.getIntExtra("search_limits", 0);
        mountId = intent.getIntExtra("mount_id", 0);
        searchType = intent.getIntExtra("search_type", -1);
        keyword = intent.getStringExtra("keyword");
        entId = intent.getIntExtra("ent_id", 0);
        // Must follow the extras, because the layout depends on searchType. Must come before
        // doSearch, because it creates searchEdit, the container or list, and resultViewBuilder.
        initViews();


        if (searchLimits == 4) {
            // With limits 4 the caller must supply this item, since its id is read at once to load
            // the cached favorites.
            favoritesItem = intent.getParcelableExtra("favorites_item");
            favoriteFiles = CacheStorage.loadRecentModified(favoritesItem.getId()).getItems();
        }
        // Only narrowed screens search immediately; the all-type screen waits for input. setText
        // then fires the TextWatcher, which runs doSearch again with the same text, cancelling the
        // first tasks and starting fresh ones.
        if (searchType > -1) {
            doSearch(keyword);
            searchEdit.setText(keyword);
        }
    }

    private void initViews() {
        // Preview mode stacks sections in a LinearLayout. Single-type mode uses a ListView whose
        // empty view holds the same two text views.
        if (searchType == -1) {
            setContentView(R.layout.search_all_layout);
            resultContainer = (LinearLayout) findViewById(R.id.content_ll);

            emptyTextView = (TextView) findViewById(R.id.yk_search_empty_view_text_tv);
            emptyTipView = (TextView) findViewById(R.id.yk_search_empty_view_tip_tv);
        } else {
            setContentView(R.layout.search_single_layout);
            listView = (ListView) findViewById(R.id.list);
            View contentView = findViewById(R.id.yk_search_empty_view_rl);
            emptyTextView = (TextView) contentView.findViewById(R.id.yk_search_empty_view_text_tv);
            emptyTipView = (TextView) contentView.findViewById(R.id.yk_search_empty_view_tip_tv);
            // The ListView shows this view while its adapter has no rows or no adapter is set, so
            // the empty text and tip double as the result status.
            listView.setEmptyView(contentView);
        }
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        getSupportActionBar().setCustomView(R.layout.search_edit_layout);
        // The search box lives in the action bar's custom view rather than in the content layout.
        searchEdit = (EditText) getSupportActionBar().getCustomView().findViewById(R.id.search_stick_edit);

        // Enter, the IME search action and every text change all funnel into doSearch.
        searchEdit.setOnKeyListener(keyListener);
        searchEdit.setOnEditorActionListener(editorActionListener);
        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Reads the full field text rather than the changed range, so each keystroke
                // restarts the whole search.
                String keyword = searchEdit.getText().toString();
                doSearch(keyword);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }

        });

        // The hint follows searchLimits. Case 1 uses the broader library-and-file hint when no
        // mountId narrows it to one library.
        String keyHint = "";
        switch (searchLimits) {
            case 1:
                keyHint = mountId == 0 ? getString(R.string.global_search_library_file_hint) : getString(R.string.global_search_file_hint);
                break;
            case 2:
                keyHint = getString(R.string.global_search_dialog_hint);
                break;
            case 3:
                keyHint = getString(R.string.global_search_members_or_groups_hint);
                break;
            case 4:
                keyHint = getString(R.string.global_search_collect_file_hint);
                break;
        }

        searchEdit.setHint(keyHint);
        // Shows the idle text for the current limits until the first search starts.
        showEmptyHint();
        // Starts with the intent keyword, which may be null; doSearch replaces it through
        // setKeyword before any row is built.
        resultViewBuilder = new SearchItemViewFactory(keyword);
    }

    //搜索回调
    BaseHttpEngine.ResponseCallback netCallback = new BaseHttpEngine.ResponseCallback() {
        @Override
        public void onResult(int requestId, Object obj, int errorCode) {
            // An error code of 1 means no network; the response is skipped after the toast.
            if (errorCode == 1) {
                ToastUtils.showToast(R.string.tip_net_is_not_available);
                return;
            }
            // Each request id is matched to the response type it is cast to: a file list, a member
            // list or a group item list.
            if (requestId == 116) {
                FileListResponse response = (FileListResponse) obj;
                if (response != null) {
                    // 200 means success; any other code shows the server's error message, and a
                    // null body shows the connection-failed toast.
                    if (response.getCode() == 200) {
                        ArrayList<FileItem2> files = response.getItems();
                        showFileResults(files);
                    } else {
                        ToastUtils.showToastMessage(response.getErrorMsg());
                    }
                } else {
                    ToastUtils.showToast(R.string.tip_connect_server_failed);
                }
            } else if (requestId == 193) {
                MemberListData listData = (MemberListData) obj;
                if (listData != null) {
                    if (listData.getCode() == 200) {
                        // The response carries the enterprise it was sent for, so each parallel
                        // per-enterprise response gets its own section header.
                        EnterpriseInfo enterpriseInfo = MountDataBaseManager.getInstance().getEntById(listData.getEntIdForSearch());
                        // Cleared before showing, so showSearchingHint inside showMemberResults
                        // can replace the "searching" text.
                        entSearching = false;
                        showMemberResults(listData.getList(), enterpriseInfo);
                    } else {
                        ToastUtils.showToastMessage(listData.getErrorMsg());
                    }
                } else {
                    ToastUtils.showToast(R.string.tip_connect_server_failed);
                }
            } else if (requestId == 201) {
                ItemListData groupData = (ItemListData) obj;
                if (groupData != null) {
                    if (groupData.getCode() == 200) {
                        entSearching = false;
                        showGroupResults(groupData.getItems());
                    } else {
                        ToastUtils.showToastMessage(groupData.getErrorMsg());
                    }
                } else {
                    ToastUtils.showToast(R.string.tip_connect_server_failed);
                }
            }
        }
    };

    /**
     * A null list is ignored entirely, leaving the status text as it was.
     */
    private void showFileResults(ArrayList<FileItem2> files) {
        if (files != null) {
            // Runs before the empty check, so an empty result still turns "searching" into the
            // no-results text.
            showSearchingHint();
            ArrayList<FileItem2> showItems = new ArrayList<>();
            if (searchType == -1) {
                int fileCount = files.size();
                if (fileCount == 0) {
                    return;
                }

                // The preview caps files at 3. For example, 5 files give 3 rows plus a "more"
                // link, while exactly 3 give 3 rows and no link.
                int length = Math.min(fileCount, 3);
                for (int i = 0; i < length; i++) {
                    showItems.add(files.get(i));
                }
                //是否显示查看更多按钮
                boolean showMore = fileCount > 3;
                // Each preview section is a header, its rows, an optional "more" row and a
                // separator. Sections stack in the order responses arrive.
                resultContainer.addView(resultViewBuilder.createItemView(this, 3, 0, getString(R.string.title_file), imageLoader));
                for (int i = 0; i < showItems.size(); i++) {
                    View itemView = resultViewBuilder.createItemView(this, 0, i, files.get(i), imageLoader);
                    // onClick opens v.getTag(), so each row built by the factory must carry its
                    // result item as its tag.
                    itemView.setOnClickListener(this);
                    resultContainer.addView(itemView);
                }
                if (showMore) {
                    View moreView = resultViewBuilder.createItemView(this, 4, 0, String.format(getString(R.string.search_more), getString(R.string.title_file)), null);
                    resultContainer.addView(moreView);
                    moreView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (searchLimits == 4) {
                                // Favorites reopen with limits 4 and search_type 6.
                                // searchFavorites ignores the type, so any value other than -1
                                // just selects list mode.
                                Intent cIntent = new Intent(SearchActivity.this, SearchActivity.class);
                                cIntent.putExtra("favorites_item", favoritesItem);
                                cIntent.putExtra("keyword", keyword);
                                cIntent.putExtra("search_type", 6);
                                cIntent.putExtra("search_limits", 4);
                                startActivity(cIntent);
                            } else {
                                // The file-only list keeps the same mountId, so a search scoped to
                                // one library stays scoped.
                                Intent intent = new Intent(SearchActivity.this, SearchActivity.class);
                                intent.putExtra("keyword", keyword);
                                intent.putExtra("search_type", 0);
                                intent.putExtra("mount_id", mountId);
                                intent.putExtra("search_limits", 1);
                                startActivity(intent);
                            }
                        }
                    });
                }
                resultContainer.addView(LayoutInflater.from(this).inflate(R.layout.separate_item, null));
            } else {
                // The header is added once, on the first result and before the adapter is set.
                // Later keystrokes reuse it.
                if (listView.getHeaderViewsCount() == 0) {
                    View headerView = getLayoutInflater().inflate(R.layout.search_header, null);
                    ((TextView) headerView.findViewById(R.id.search_header_type_name)).setText(R.string.title_file);
                    listView.addHeaderView(headerView);
                }
                if (fileAdapter == null) {
                    fileAdapter = new FileListAdapter2(this, files, listView, imageLoader, null, true);
                    listView.setAdapter(fileAdapter);
                } else {
                    // Later searches swap the items into the existing adapter instead of creating
                    // a new one, so the list keeps its header and listener.
                    fileAdapter.replaceItems(files);
                    fileAdapter.notifyDataSetChanged();
                }
                fileAdapter.setSearchKeyword(keyword);
                // The header counts as position 0; onItemClick resolves positions through
                // getItemAtPosition, which accounts for it.
                listView.setOnItemClickListener(this);
            }
        }
    }


    private void showDialogResults(ArrayList<DialogMessage> dialogMessages) {
        if (dialogMessages != null) {
            showSearchingHint();
            if (searchType == -1) {
                int length = dialogMessages.size();

                if (length == 0) {
                    return;
                }
                boolean showMore = false;
                // Preview searches ask for 4 messages. Getting exactly 4 proves there are more
                // than 3, so the 4th is dropped and the "more" link shown. For example, 4 gives 3
                // rows plus the link, and 2 gives 2 rows. The list is modified in place.
                if (length == 4) {
                    dialogMessages.remove(length - 1);
                    showMore = true;
                }
                resultContainer.addView(resultViewBuilder.createItemView(this, 3, 1, getString(R.string.yk_search_dialog_message_content), null));
                for (int i = 0; i < dialogMessages.size(); i++) {
                    View itemView = resultViewBuilder.createItemView(this, 1, i, dialogMessages.get(i), null);
                    itemView.setOnClickListener(this);
                    resultContainer.addView(itemView);
                }
                if (showMore) {//显示“查看所有”
                    View moreView = resultViewBuilder.createItemView(this, 4, 1, String.format(getString(R.string.search_more), getString(R.string.yk_search_dialog_message_content)), null);
                    resultContainer.addView(moreView);
                    moreView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Limits 2 with type 1: in doSearch, searchMembers skips (type is
                            // neither -1 nor 2) and only searchDialogs runs.
                            Intent intent = new Intent(SearchActivity.this, SearchActivity.class);
                            intent.putExtra("keyword", keyword);
                            intent.putExtra("search_type", 1);
                            intent.putExtra("search_limits", 2);
                            startActivity(intent);
                        }
                    });
                }
                resultContainer.addView(LayoutInflater.from(this).inflate(R.layout.separate_item, null));
            } else {
                if (listView.getHeaderViewsCount() == 0) {
                    View headerView = getLayoutInflater().inflate(R.layout.search_header, null);
                    ((TextView) headerView.findViewById(R.id.search_header_type_name)).setText(R.string.yk_search_dialog_message_content);
                    listView.addHeaderView(headerView);
                }
                if (dialogAdapter == null) {
                    dialogAdapter = new SearchChatAdapter(dialogMessages, this, keyword);
                    listView.setAdapter(dialogAdapter);
                } else {
                    // The keyword is set before the items so highlighting matches the new rows
                    // when the list redraws.
                    dialogAdapter.setSearchKeyword(keyword);
                    dialogAdapter.setItems(dialogMessages);
                    dialogAdapter.notifyDataSetChanged();
                }
                listView.setOnItemClickListener(this);
            }
        }
    }


    /**
     * In preview mode, item must be non-null, because its name becomes the section header and its
     * id the "more" tag.
     */
    private void showMemberResults(ArrayList<MemberData> memberList, EnterpriseInfo item) {
        if (memberList != null) {
            showSearchingHint();
            if (searchType == -1) {
                int length = memberList.size();
                if (length == 0) {
                    return;
                }

                boolean showMore = false;
                // Same 4-row probe as the chat preview: the member searches ask for 4 rows in
                // preview mode.
                if (length == 4) {
                    memberList.remove(length - 1);
                    showMore = true;
                }
                resultContainer.addView(resultViewBuilder.createItemView(this, 3, 2, item.getEntName(), null));
                for (int i = 0; i < memberList.size(); i++) {
                    View itemView = resultViewBuilder.createItemView(this, 2, i, memberList.get(i), null);
                    // Members whose state is not MEMBER_STATE_ENABLE get activated views, and
                    // enabled ones are explicitly cleared.
                    if (memberList.get(i).getState() == MemberData.MEMBER_STATE_ENABLE) {
                        itemView.setActivated(false);
                    } else {
                        itemView.setActivated(true);
                    }

                    itemView.setOnClickListener(this);
                    resultContainer.addView(itemView);
                }

                if (showMore) {//显示“查看所有”
                    // The enterprise id goes into the tag so each enterprise's "more" link narrows
                    // to its own enterprise when several sections are shown.
                    View moreView = resultViewBuilder.createItemView(this, 4, item.getEntId(), String.format(getString(R.string.search_more), getString(R.string.title_member)), null);
                    moreView.setTag(item.getEntId());
                    resultContainer.addView(moreView);
                    moreView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Also overwrites this activity's entId field before launching the
                            // member-only screen.
                            entId = (int) v.getTag();
                            Intent intent = new Intent(SearchActivity.this, SearchActivity.class);
                            intent.putExtra("keyword", keyword);
                            intent.putExtra("ent_id", entId);
                            intent.putExtra("search_type", 2);
                            // Limits 3 with type 2: searchMembers runs for that enterprise, while
                            // searchGroups is skipped.
                            intent.putExtra("search_limits", 3);
                            startActivity(intent);
                        }
                    });
                }
                resultContainer.addView(LayoutInflater.from(this).inflate(R.layout.separate_item, null));
            } else {
                if (listView.getHeaderViewsCount() == 0) {
                    View headerView = getLayoutInflater().inflate(R.layout.search_header, null);
                    ((TextView) headerView.findViewById(R.id.search_header_type_name)).setText(R.string.title_member);
                    listView.addHeaderView(headerView);
                }
                if (memberAdapter == null) {
                    // The adapter gets this activity as its member click listener, so taps arrive
                    // through onMemberClick rather than setOnItemClickListener.
                    memberAdapter = new MemberListAdapter(this, memberList, 2, this, item);
                    memberAdapter.setSearchKeyword(keyword);
                    listView.setAdapter(memberAdapter);
                } else {
                    memberAdapter.setSearchKeyword(keyword);
                    memberAdapter.setItems(memberList);
                    memberAdapter.notifyDataSetChanged();
                }

            }
        }
    }

    private void showGroupResults(ArrayList<GroupData> groupList) {
        if (groupList != null) {
            showSearchingHint();
            ArrayList<GroupData> groups = new ArrayList<>();
            if (searchType == -1) {
                int length = groupList.size();
                if (length == 0) {
                    return;
                }
                // Group results get no size limit from the request, so the preview caps them at 3
                // here, like files.
                int count = Math.min(length, 3);
                for (int i = 0; i < count; i++) {
                    groups.add(groupList.get(i));
                }
                //是否显示查看更多按钮
                boolean showMore = length > 3;
                resultContainer.addView(resultViewBuilder.createItemView(this, 3, 5, getString(R.string.yk_contact_search_title_group), null));
                for (int i = 0; i < groups.size(); i++) {
                    View itemView = resultViewBuilder.createItemView(this, 13, i, groups.get(i), null);
                    itemView.setOnClickListener(this);
                    resultContainer.addView(itemView);
                }
                if (showMore) {
                    View moreView = resultViewBuilder.createItemView(this, 4, 5, String.format(getString(R.string.search_more), getString(R.string.yk_contact_search_title_group)), null);
                    resultContainer.addView(moreView);
                    moreView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent = new Intent(SearchActivity.this, SearchActivity.class);
                            intent.putExtra("keyword", keyword);
                            intent.putExtra("ent_id", entId);
                            // Limits 3 with type 5 runs only searchGroups, using this activity's
                            // current entId.
                            intent.putExtra("search_type", 5);
                            intent.putExtra("search_limits", 3);
                            startActivity(intent);
                        }
                    });
                }
                resultContainer.addView(LayoutInflater.from(this).inflate(R.layout.separate_item, null));
            } else {
                if (listView.getHeaderViewsCount() == 0) {
                    View headerView = getLayoutInflater().inflate(R.layout.search_header, null);
                    ((TextView) headerView.findViewById(R.id.search_header_type_name)).setText(R.string.yk_contact_search_title_group);
                    listView.addHeaderView(headerView);
                }
                if (groupAdapter == null) {
                    groupAdapter = new DepartmentListAdapter(this, groupList, new SparseArray(), 2);
                    groupAdapter.setSearchKeyword(keyword);
                    listView.setAdapter(groupAdapter);
                    // The item listener is set only when the adapter is first created; it stays
                    // attached for later searches.
                    listView.setOnItemClickListener(this);
                } else {
                    groupAdapter.setSearchKeyword(keyword);
                    groupAdapter.setItems(groupList);
                    groupAdapter.notifyDataSetChanged();
                }

            }
        }
    }

    /**
     * 显示库搜索结果
     */
    private void showMountResults(ArrayList<LibraryMember> mountSearchList) {
        if (mountSearchList != null) {
            showSearchingHint();
            if (searchType == -1) {
                int length = mountSearchList.size();
                if (length == 0) {
                    return;
                }

                boolean showMore = false;

                // searchMounts is asked for 4 in preview mode, so 4 rows means more exist: the
                // last is dropped and the link shown.
                if (length == 4) {
                    mountSearchList.remove(length - 1);
                    showMore = true;
                }

                resultContainer.addView(resultViewBuilder.createItemView(this, 3, 3, getString(R.string.title_mount), null));
                for (int i = 0; i < mountSearchList.size(); i++) {
                    View itemView = resultViewBuilder.createItemView(this, 5, i, mountSearchList.get(i), null);
                    itemView.setOnClickListener(this);
                    resultContainer.addView(itemView);
                }

                if (showMore) {//显示“查看所有”
                    View moreView = resultViewBuilder.createItemView(this, 4, 3, String.format(getString(R.string.search_more), getString(R.string.title_mount)), null);
                    resultContainer.addView(moreView);
                    moreView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(SearchActivity.this, SearchActivity.class);
                            // No mount_id extra is sent, so the narrowed screen gets 0, which
                            // searchFiles needs for the library branch. Type 3 skips the file
                            // request.
                            intent.putExtra("search_type", 3);
                            intent.putExtra("keyword", keyword);
                            intent.putExtra("search_limits", 1);
                            startActivity(intent);
                        }
                    });
                }
                resultContainer.addView(LayoutInflater.from(this).inflate(R.layout.separate_item, null));
            } else {
                if (listView.getHeaderViewsCount() == 0) {
                    View headerView = getLayoutInflater().inflate(R.layout.search_header, null);
                    ((TextView) headerView.findViewById(R.id.search_header_type_name)).setText(R.string.title_mount);
                    listView.addHeaderView(headerView);
                }
                if (mountAdapter == null) {
                    mountAdapter = new SearchMountAdapter(mountSearchList, this, keyword);
                    listView.setAdapter(mountAdapter);
                    listView.setOnItemClickListener(this);
                } else {
                    mountAdapter.setSearchKeyword(keyword);
                    mountAdapter.setMounts(mountSearchList);
                    mountAdapter.notifyDataSetChanged();
                }

            }
        }
    }

    @Override
    public void onClick(View v) {
        // Shared by every preview row; the row's tag is the result item.
        openResult(v.getTag());
    }

    /**
     * 点击搜索结果跳转页面
     */
    private void openResult(Object data) {
        // Local id that shadows the field. The first pass finds the enterprise for the expiry
        // check; the second opens the screen for the item's type.
        int entId = 0;
        if (data instanceof MemberData) {
            entId = ((MemberData) data).getEntId();
        } else if (data instanceof FileItem2) {
            FileItem2 file = (FileItem2) data;
            // Files carry only a mount id, so their enterprise is looked up through the mount.
            entId = MountDataBaseManager.getInstance().getEntIdByMountId(file.getMountId());
        } else if (data instanceof DialogMessage) {
            DialogMessage dialogMessage = (DialogMessage) data;
            Dialog2 dialog2 = ChatDataBaseManager.getInstance().getDialog(dialogMessage.getDialogId());
            // Remind dialogs keep entId 0 and skip the expiry check.
            if (!dialog2.getType().equals("remind")) {
                entId = dialog2.getEntId();
            }
        } else if (data instanceof LibraryMember) {
            entId = ((LibraryMember) data).getEntId();
        } else if (data instanceof GroupData) {
            entId = ((GroupData) data).getEntId();
        }

        // Only items tied to an enterprise are checked. An expired one shows an alert, and the
        // method returns before any screen opens.
        if (entId > 0) {
            EnterpriseInfo enterpriseInfo = MountDataBaseManager.getInstance().getEntById(entId);
            // The trial flag only chooses between the two expiry messages.
            boolean isTrial = enterpriseInfo.getTrial() == 1;
            boolean isExpired = enterpriseInfo.getIsExpired() == 1;
            String entName = enterpriseInfo.getEntName();
            if (isExpired) {
                DialogHelper.showAlertDialog(this, isTrial ?
                        getString(R.string.yk_trial_expired_empty_view_text, entName) :
                        getString(R.string.yk_product_expired_empty_view_text, entName));
                return;
            }
        }


        if (data instanceof MemberData) {
            MemberData member = (MemberData) data;
            Intent intent = new Intent(SearchActivity.this, MemberDetailActivity.class);
            intent.putExtra("member_data", member);
            intent.putExtra("ent_id", member.getEntId());
            // Request 1217 makes onActivityResult rerun the same search when the detail screen
            // returns RESULT_OK.
            startActivityForResult(intent, 1217);
        } else if (data instanceof FileItem2) {
            FileItem2 file = (FileItem2) data;
            // Opening a file first lists it on the server; the response arrives in onResult. The
            // loading dialog is tied to the task, and no dialog is shown when no task is returned.
            pendingTask = CloudApi.getInstance().listFilesAsync(SearchActivity.this, file.getMountId(), file.getFullPath(), file.getDirFlag(), 2, null);
            if (pendingTask != null) {
                ToastUtils.showLoadingDialog(SearchActivity.this, getString(R.string.tip_is_handling), pendingTask);
            }
        } else if (data instanceof DialogMessage) {
            DialogMessage dialogMessage = (DialogMessage) data;
            Dialog2 dialog2 = ChatDataBaseManager.getInstance().getDialog(dialogMessage.getDialogId());
            if (dialog2.getType().equals("remind")) {
                Intent messageIntent = new Intent(SearchActivity.this, FileRemindActivity.class);
                messageIntent.putExtra("dialog_data", dialog2);
                messageIntent.putExtra("need_clear_when_finish", false);
                messageIntent.putExtra("dateline", dialogMessage.getDateline());
                messageIntent.putExtra("is_redirect", true);
                startActivity(messageIntent);
            } else {
                Intent intent = new Intent(SearchActivity.this, DialogMessageActivity.class);
                intent.putExtra("dateline", dialogMessage.getDateline());
                intent.putExtra("need_clear_when_finish", false);
                intent.putExtra("is_redirect", true);
                intent.putExtra("dialog_data", dialog2);
                startActivity(intent);
            }
        } else if (data instanceof LibraryMember) {
            LibraryMember member = (LibraryMember) data;
            Intent intent = new Intent(SearchActivity.this, FileListActivity.class);
            intent.putExtra("mount_id", member.getMountId());
            startActivity(intent);
        } else if (data instanceof GroupData) {
            GroupData group = (GroupData) data;
            Intent intent = new Intent(this, EntDepartmentActivity.class);
            intent.putExtra("group_data", group);
            // Passes this activity's entId field, not the group's own enterprise id. Request 1224
            // lets onActivityResult react to a group deletion.
            intent.putExtra("ent_id", this.entId);
            intent.putExtra("is_contact_group_search", true);
            startActivityForResult(intent, 1224);
        }
    }

    private TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // Consumes only the IME search action; other actions fall through to default handling.
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                TextFormatter.hideSoftKeyboard(SearchActivity.this);
                String str = v.getText().toString();
                doSearch(str);
                return true;
            }
            return false;
        }
    };
    private View.OnKeyListener keyListener = new View.OnKeyListener() {

        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            // Handles Enter only on key up, so one press searches once. Returning false lets the
            // event continue.
            if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP) {
                TextFormatter.hideSoftKeyboard(SearchActivity.this);
                String str = ((TextView) v).getText().toString();
                doSearch(str);
            }
            return false;
        }
    };


    private void doSearch(String str) {
        // Cancelled AsyncTasks skip onPostExecute, so results for the previous keyword are not
        // added to the new screen.
        cancelTasks();
        if (searchType == -1) {
            // Only the preview container is cleared here. In list mode the old rows stay until new
            // results replace them.
            resultContainer.removeAllViews();
        }

        // str must be non-null. Blank or whitespace-only input shows the idle hint after tasks are
        // cancelled, and the stored keyword keeps its previous value.
        if (TextUtils.isEmpty(str.trim())) {
            showEmptyHint();
            return;
        }
        // Stays on "searching" until a show*Results call runs showSearchingHint.
        emptyTextView.setText(R.string.tip_is_searching);

        keyword = str;
        resultViewBuilder.setKeyword(keyword);
        // Limits 2 starts members before chats, and limits 3 starts members before groups. Any
        // other value starts nothing.
        switch (searchLimits) {
            case 1:
                searchFiles();
                break;
            case 2:
                searchMembers();
                searchDialogs();
                break;
            case 4:
                searchFavorites();
                break;
            case 3:
                searchMembers();
                searchGroups();
                break;
        }
    }

    private void searchMembers() {
        // Runs in preview mode or the member-only list. It asks for 4 rows when previewing and 100
        // otherwise.
        if (searchType == -1 || searchType == 2) {
            // Offline, members come from the local contact store on a background thread; online,
            // they come from the server through netCallback.
            if (!CloudUtils.isNetworkAvailable()) {
                memberTask = new AsyncTask<Void, Void, Object>() {
                    @Override
                    protected Object doInBackground(Void... params) {
                        entSearching = true;
                        if (entId > 0) {
                            return CommonContactStore.getInstance().searchCommonContacts(keyword, searchType == -1 ? 4 : 100, entId);
                        } else {
                            // Without an enterprise, each known enterprise is searched, and the
                            // results are keyed by enterprise id in a SparseArray.
                            ArrayList<EnterpriseInfo> enterpriseInfoArrayList = MountDataBaseManager.getInstance().queryEnts(false);
                            SparseArray<ArrayList<MemberData>> sparseArray = new SparseArray<>();
                            for (int i = 0; i < enterpriseInfoArrayList.size(); i++) {
                                final int entId = enterpriseInfoArrayList.get(i).getEntId();
                                sparseArray.put(entId, CommonContactStore.getInstance().searchCommonContacts(keyword, searchType == -1 ? 4 : 100, entId));
                            }
                            return sparseArray;
                        }
                    }

                    @Override
                    protected void onPostExecute(Object object) {
                        super.onPostExecute(object);
                        entSearching = false;
                        if (object != null) {
                            // The same entId test as in doInBackground decides which result type
                            // to cast to.
                            if (entId > 0) {
                                EnterpriseInfo enterpriseInfo = MountDataBaseManager.getInstance().getEntById(entId);
                                ArrayList<MemberData> memberDatas = (ArrayList<MemberData>) object;
                                showMemberResults(memberDatas, enterpriseInfo);
                            } else {
                                SparseArray<ArrayList<MemberData>> listSparseArray = (SparseArray<ArrayList<MemberData>>) object;
                                for (int i = 0; i < listSparseArray.size(); i++) {
                                    final int entId = listSparseArray.keyAt(i);
                                    EnterpriseInfo enterpriseInfo = MountDataBaseManager.getInstance().getEntById(entId);
                                    ArrayList<MemberData> memberDatas = listSparseArray.get(entId);
                                    // Enterprises with no matching members get no section at all.
                                    if (memberDatas.size() > 0) {
                                        showMemberResults(memberDatas, enterpriseInfo);
                                    }
                                }
                            }
                        }
                    }
                }.execute();
            } else {
                entSearching = true;
                if (entId > 0) {
                    // The response arrives in netCallback and is cast there to a member list.
                    memberTask = CloudApi.getInstance().searchEntMembersAsync(entId, 0, keyword, searchType == -1 ? 4 : 100, netCallback);
                } else {
                    // A fresh list each time; the previous one was already cancelled and dropped
                    // by cancelTasks at the start of doSearch.
                    searchTasks = new ArrayList<>();
                    ArrayList<EnterpriseInfo> enterpriseInfoArrayList = MountDataBaseManager.getInstance().queryEnts(false);
                    for (int i = 0; i < enterpriseInfoArrayList.size(); i++) {
                        final int entId = enterpriseInfoArrayList.get(i).getEntId();
                        AsyncTask task =
                                CloudApi.getInstance().searchEntMembersAsync(entId, 0, keyword, searchType == -1 ? 4 : 100, netCallback);
                        searchTasks.add(task);
                    }
                }
            }
        }
    }

    private void searchGroups() {
        if (searchType == -1 || searchType == 5) {
            entSearching = true;
            // Without an enterprise id, no group request is sent.
            if (entId > 0) {
                groupTask = CloudApi.getInstance().searchGroupAsync(entId, keyword, netCallback);
            }
        }
    }

    private void searchFiles() {
        if (searchType == -1 || searchType == 0) {
            // The server file search is limited to mountId when it is set. The response comes back
            // through netCallback.
            fileTask = CloudApi.getInstance().searchFiles(netCallback, keyword, mountId);
        }

        // Libraries are searched only when the screen is not already scoped to one library, and
        // only in preview mode or the library-only list.
        if (mountId == 0 && (searchType == -1 || searchType == 3)) {
            mountTask = new AsyncTask<Void, Void, Object>() {

                @Override
                protected Object doInBackground(Void... params) {
                    // Searches local library records, not the server, with the same 4-or-100 row
                    // limit.
                    return MountDataBaseManager.getInstance().searchMounts(keyword, searchType == -1 ? 4 : 100);
                }

                @Override
                protected void onPostExecute(Object object) {
                    super.onPostExecute(object);
                    ArrayList<LibraryMember> mounts = (ArrayList<LibraryMember>) object;
                    showMountResults(mounts);
                }
            }.execute();
        }
    }

    private void searchDialogs() {
        if (searchType == -1 || searchType == 1) {
            dialogSearching = true;
            dialogTask = new AsyncTask<Void, Void, Object>() {
                @Override
                protected Object doInBackground(Void... params) {
                    // The flag is set on the UI thread before the task starts. showSearchingHint
                    // reads it on the UI thread to delay the "no results" text while a chat search
                    // is still running.
                    return ChatDataBaseManager.getInstance().searchMessages(searchType == -1 ? 4 : 100, keyword);
                }

                @Override
                protected void onPostExecute(Object object) {
                    super.onPostExecute(object);
                    dialogSearching = false;
                    ArrayList<DialogMessage> dialogMessages = (ArrayList<DialogMessage>) object;
                    showDialogResults(dialogMessages);
                }
            }.execute();
        }
    }

    private void searchFavorites() {
        // Runs synchronously on the UI thread. If no favorites were cached, filterFiles returns
        // null and showFileResults leaves the screen unchanged.
        showFileResults(filterFiles(keyword, favoriteFiles));
    }

    private void showEmptyHint() {
        // The secondary tip is hidden while idle; showSearchingHint shows it again with the
        // no-results text.
        emptyTipView.setVisibility(View.GONE);
        switch (searchLimits) {
            case 1:
                if (mountId == 0) {
                    emptyTextView.setText(R.string.search_file_library_empty_description);
                } else {
                    emptyTextView.setText(R.string.search_file_empty_description);
                }
                break;
            case 2:
                emptyTextView.setText(R.string.search_dialog_empty_description);
                break;
            case 4:
                emptyTextView.setText(R.string.search_file_empty_description);
                break;
            case 3:
                emptyTextView.setText(R.string.search_members_or_groups_empty_description);
                break;
        }
    }

    /**
     * 搜索结束后显示无结果提示
     */
    private void showSearchingHint() {
        // For limits other than 2, every finished section sets the no-results text. For limits 2,
        // both member and chat searches must be done first. For example, if chats return while
        // members are still loading, the text stays "searching".
        if (searchLimits != 2 || (!entSearching && !dialogSearching)) {
            emptyTextView.setText(R.string.yk_search_empty_view_text);
            emptyTipView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onDestroy() {
        if (imageLoader != null) {
            // Closes the image cache along with the activity.
            imageLoader.closeCache();
        }

        // The open-file request is cancelled only here, as cancelTasks does not cover it.
        if (pendingTask != null) {
            pendingTask.cancel(true);
        }

        cancelTasks();
        super.onDestroy();
    }

    private void cancelTasks() {
        if (fileTask != null) {
            fileTask.cancel(true);
        }

        if (dialogTask != null) {
            dialogTask.cancel(true);
        }

        if (memberTask != null) {
            memberTask.cancel(true);
        }

        if (mountTask != null) {
            mountTask.cancel(true);
        }

        if (groupTask != null) {
            groupTask.cancel(true);
        }

        // Per-enterprise member tasks are cancelled one by one, and the list is nulled so no
        // further cancel call revisits them.
        if (searchTasks != null) {
            for (AsyncTask task : searchTasks) {
                task.cancel(true);
            }
            searchTasks = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (imageLoader != null) {
            // Clears the early-exit flag that onPause set, so image loading continues after the
            // pause.
            imageLoader.setExitTasksEarly(false);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (imageLoader != null) {
            // Pausing resets the pause-work flag, sets early exit for pending image work and
            // flushes the cache.
            imageLoader.setPauseWork(false);
            imageLoader.setExitTasksEarly(true);
            imageLoader.flushCache();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // getItemAtPosition skips over the header. A tap on the header itself yields null, and
        // openResult then matches no type and does nothing.
        openResult(adapterView.getItemAtPosition(position));
    }

    @Override
    public void onResult(int requestId, Object data, int errorCode) {
        // Handles only the file listing started by openResult. The loading dialog is dismissed on
        // every path that reaches it, including no network.
        if (errorCode == 1) {
            ToastUtils.dismissDialog(this);
            ToastUtils.showToast(R.string.tip_net_is_not_available);
            return;
        }
        if (requestId == 124) {
            ToastUtils.dismissDialog(this);

            if (data != null) {
                FileListResult result = (FileListResult) data;
                if (result.getCode() == 200) {
                    // The item opens only with read or preview permission. Otherwise a
                    // no-permission dialog names a folder when the item type is 1, and a file
                    // otherwise.
                    if (result.getPermissions().getFileRead() ||
                            result.getPermissions().getFilePreview()) {
                        Intent intent = new Intent(this, FileListActivity.class);
                        intent.putExtra("fullpath", result.getDirectoryPath());
                        intent.putExtra("mount_id", result.getCount());
                        intent.putExtra("dir", result.getItemType());
                        intent.putExtra("is_redirect", true);
                        startActivity(intent);
                    } else {
                        int type = result.getItemType() == 1 ? R.string.view_this_folder : R.string.view_this_file;
                        DialogHelper.showNoPermission(getString(type));
                    }
                } else {
                    ToastUtils.showToastMessage(result.getErrorMsg());
                }
            } else {
                ToastUtils.showToast(R.string.tip_connect_server_failed);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 1217:
                // The member detail screen returned OK, so the same keyword is searched again to
                // refresh the results.
                if (resultCode == RESULT_OK) {
                    doSearch(keyword);
                }
                break;
            case 1224:
                if (resultCode == RESULT_OK && data != null) {
                    int tag = data.getIntExtra("extra_key_group_delete", 0);
                    // After a group deletion, the search is reset. doSearch("") shows the idle
                    // hint, and setText("") then triggers the TextWatcher, which does the same
                    // again.
                    if (tag == 1400) {
                        keyword = "";
                        doSearch(keyword);
                        searchEdit.setText(keyword);
                    }
                }
                break;
        }
    }

    @Override
    public void onMemberClick(MemberListAdapter adapter, View view, int position) {
        // Member taps in list mode come through the adapter callback and reuse openResult.
        Object object = adapter.getItem(position);
        openResult(object);
    }

    public ArrayList<FileItem2> filterFiles(String keyword, ArrayList<FileItem2> fileItems) {
        // Null in gives null out, which showFileResults ignores.
        if (fileItems == null) {
            return null;
        }
        ArrayList<FileItem2> result = new ArrayList<>();
        // 关键字按普通文本匹配，忽略大小写
        Pattern pattern = Pattern.compile(Pattern.quote(keyword), Pattern.CASE_INSENSITIVE);

        for (int i = 0; i < fileItems.size(); i++) {
            FileItem2 fileItem = fileItems.get(i);
            // find() matches the keyword anywhere in the file name. Matches keep the cached order,
            // and each file name must be non-null.
            if (pattern.matcher(fileItem.getFileName()).find()) {
                result.add(fileItem);
            }
        }
        return result;
    }
}
