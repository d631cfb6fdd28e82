/*
 * Lets the user pick a file from one enterprise's libraries, either by browsing libraries or by
 * searching files. On create it reads an enterprise id and a select type from the intent, loads
 * mounts grouped by enterprise in the background and shows them in a pinned-header list with a
 * single enterprise section. Typing in the search view swaps that list for a search panel and
 * sends a file search whose reply arrives in onResult. Tapping a library opens
 * LibraryFileSelectActivity, and tapping a search hit opens EntLibraryFilePermissionsActivity;
 * both forward the member extras this activity received.
 */
package com.velvovik.cloud.activitys;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.SearchView;
import android.util.SparseArray;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.velvovik.cloud.R;
import com.velvovik.cloud.adapter.FileListAdapter2;
import com.velvovik.cloud.adapter.PinnedContactAdapter;
import com.velvovik.cloud.data.EnterpriseInfo;
import com.velvovik.cloud.data.FileItem2;
import com.velvovik.cloud.data.FileListResponse;
import com.velvovik.cloud.data.LibraryMember;
import com.velvovik.cloud.manager.MountDataBaseManager;
import com.velvovik.cloud.util.CloudApi;
import com.velvovik.cloud.util.CloudUtils;
import com.velvovik.cloud.util.DialogHelper;
import com.velvovik.library.BaseHttpEngine;
import com.velvovik.library.activitys.ToolbarActivity;
import com.velvovik.library.interfaces.SearchCapable;
import com.velvovik.library.image.ImageLoader;
import com.velvovik.library.util.ToastUtils;

import java.util.ArrayList;

import za.co.immedia.pinnedheaderlistview.PinnedHeaderListView;

public class EntLibrarySelectActivity extends ToolbarActivity implements SearchView.OnQueryTextListener, AdapterView.OnItemClickListener, BaseHttpEngine.ResponseCallback, SearchCapable {

    @BindView(R.id.yk_ent_library_select_list)
    PinnedHeaderListView mLv_library;
    @BindView(R.id.empty)
    TextView mTv_normalEmpty;
    @BindView(R.id.yk_ent_library_file_select_search_lv)
    ListView mLv_search;
    @BindView(R.id.yk_common_empty_view_text_tv)
    TextView mTv_searchEmpty;
    @BindView(R.id.yk_common_empty_view_tip_tv)
    TextView mTv_searchEmptyTip;
    @BindView(R.id.yk_ent_library_select_normal_ll)
    View mLl_normalView;
    @BindView(R.id.yk_ent_library_file_select_search_ll)
    View mLl_searchView;

    /**
     * Null until the background mount load succeeds; the library click listener returns early
     * while it is null.
     */
    private PinnedContactAdapter listAdapter;
    private ImageLoader thumbnailLoader;

    /**
     * Holds only the most recent search request returned by CloudApi, and that is the one
     * onDestroy cancels.
     */
    private AsyncTask searchTask;
    /**
     * Created with the first search results and reused afterwards, with its items replaced on each
     * later reply.
     */
    private FileListAdapter2 searchAdapter;
    /**
     * The keyword of the last request sent; showSearchResults passes it to the adapter with each
     * reply.
     */
    private String searchKeyword;
    /**
     * Becomes true only after a non-null mount list has been bound, and loadLibraries skips
     * loading once it is set.
     */
    private boolean loaded;

    private AsyncTask loadTask;

    private int entId;
    private int selectFileType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.yk_activity_ent_library_select);
        ButterKnife.bind(this);
        setTitle(R.string.file_select_title);
        // Both extras default to 0 when absent. Only select types 0 and 1 let a search hit open
        // the permissions screen.
        entId = getIntent().getIntExtra("ent_id", 0);
        selectFileType = getIntent().getIntExtra("select_library_file_type",0);

        // The same loader, with its ".thumbnail/" disk cache and placeholder images, is later
        // handed to the search adapter.
        thumbnailLoader = new ImageLoader(this, getResources().getDimensionPixelSize(R.dimen.list_item_image_size));
        thumbnailLoader.setupDiskCache(this, ".thumbnail/");
        thumbnailLoader.setPlaceholderImages(R.drawable.ic_ai, R.drawable.ic_psd, R.drawable.ic_image);

        // Must run after ButterKnife.bind because it uses mLv_library, and before the load so the
        // empty view is attached while the list still has no adapter.
        setupLibraryList();
        loadLibraries();
    }

    private void setupLibraryList() {

        // empty_ll is shown whenever the library list has no items, including before any adapter
        // is set.
        mLv_library.setEmptyView(findViewById(R.id.empty_ll));
        mLv_library.setOnItemClickListener(itemClickListener);
    }

    public void loadLibraries() {
        // A null result leaves this flag false and the loading tip on screen, so a later call
        // tries the load again.
        if(!loaded){
            mTv_normalEmpty.setText(R.string.tip_is_loading);
            loadTask = new AsyncTask<Void, Void, Object>() {

                @Override
                protected Object doInBackground(Void... params) {
                    return fetchLibraries(params);
                }

                protected Object fetchLibraries(Void... params){
                   // Runs on a background thread. The result comes back as Object and is cast to
                   // SparseArray on the main thread in onPostExecute.
                   return MountDataBaseManager.getInstance().getMountsGroupedByEnt();
                }

                @Override
                protected void onPostExecute(Object result) {
                    super.onPostExecute(result);
                    if(result != null){
                        SparseArray mountGroupedByEnt = (SparseArray) result;
                        // Only the enterprise named by ent_id becomes a section, while the whole
                        // grouped array goes to the adapter; with no ent_id extra the lookup uses
                        // id 0.
                        EnterpriseInfo enterpriseInfo=MountDataBaseManager.getInstance().getEntById(entId);
                        ArrayList<EnterpriseInfo> enterpriseInfoList=new ArrayList<>();
                        enterpriseInfoList.add(enterpriseInfo);
                        listAdapter = new PinnedContactAdapter(EntLibrarySelectActivity.this, mountGroupedByEnt,enterpriseInfoList,0);
                        mLv_library.setAdapter(listAdapter);
                        loaded=true;
                        // The empty text changes from the loading tip to the no-file tip only
                        // here, so an empty list after loading reads as having no libraries.
                        mTv_normalEmpty.setText(R.string.yk_library_no_file_tip);
                    }

                }
            }.execute();
        }
    }



    @Override
    protected void onResume() {
        super.onResume();

        if (thumbnailLoader != null) {
            thumbnailLoader.setExitTasksEarly(false);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (thumbnailLoader != null) {
            // On pause the loader is told to exit early and its cache is flushed; onResume clears
            // the early-exit flag again so thumbnails load after returning.
            thumbnailLoader.setPauseWork(false);
            thumbnailLoader.setExitTasksEarly(true);
            thumbnailLoader.flushCache();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // cancel(true) keeps the mount load's onPostExecute from running on a destroyed activity;
        // the latest search request is cancelled the same way.
        if (loadTask != null) {
            loadTask.cancel(true);
        }

        if (searchTask != null) {
            searchTask.cancel(true);
        }

        if (thumbnailLoader != null) {
            thumbnailLoader.closeCache();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.yk_menu_ent_library_file_select, menu);
        // This activity is registered as both the query listener and the SearchCapable host, so
        // the search callbacks below are all routed here.
        setupSearchView(menu.findItem(R.id.yk_ent_library_file_select_search_menu), menu, getString(R.string.global_search_file_hint), this, null);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onQueryTextSubmit(String query) {

        search(query);
        // Both query callbacks return false and call onSearch, so each keystroke starts a full
        // search and a submit repeats the current one.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {


        search(newText);
        return false;
    }

    @Override
    public void search(String searchString) {

        // an empty keyword shows the library list again
        if (searchString.isEmpty()) {
            mLl_normalView.setVisibility(View.VISIBLE);
            mLl_searchView.setVisibility(View.GONE);
            return;
        }

        // From here on the search panel replaces the library list, and old hits are cleared before
        // the new request so they never show under a new keyword.
        mLl_normalView.setVisibility(View.GONE);
        mLl_searchView.setVisibility(View.VISIBLE);

        if (searchAdapter != null) {
            searchAdapter.clearItems();
        }
        mLv_search.setEmptyView(findViewById(R.id.yk_common_empty_view_rl));

        mTv_searchEmpty.setText(R.string.tip_is_loading);

        if (searchTask != null) {
            searchTask.cancel(true);
        }

        searchKeyword = searchString;
        // With no network no request is made, and the panel keeps the cleared list with the
        // offline text.
        if (!CloudUtils.isNetworkAvailable()) {
            mTv_searchEmpty.setText(R.string.tip_net_is_not_available);
        } else {
            // This activity is passed as the callback, and the reply comes back through onResult.
            searchTask = CloudApi.getInstance().searchFiles(this,searchKeyword,0);
        }
    }

    @Override
    public void resetSearch() {
        // Cancelling a search takes the empty-keyword path, which brings the library list back.
        search("");
    }

    /**
     * The click listener and the final empty texts are set only here, so before the first reply a
     * tap on the search list does nothing and the empty view still shows the loading text.
     */
    private void showSearchResults(ArrayList<FileItem2> fileItemList ) {
        if (searchAdapter == null) {
            searchAdapter = new FileListAdapter2(EntLibrarySelectActivity.this, fileItemList, mLv_search, thumbnailLoader, null,true);
            searchAdapter.setSearchKeyword(searchKeyword);
            mLv_search.setAdapter(searchAdapter);
        } else {
            searchAdapter.setSearchKeyword(searchKeyword);
            searchAdapter.replaceItems(fileItemList);
            searchAdapter.notifyDataSetChanged();
        }

        mLv_search.setOnItemClickListener(this);
        mTv_searchEmpty.setText(R.string.yk_search_empty_view_text);
        mTv_searchEmptyTip.setVisibility(View.VISIBLE);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position,
                            long id) {
        // searchAdapter cannot be null here, because this listener is attached only in
        // showSearchResults after the adapter exists.
        FileItem2 item=(FileItem2) searchAdapter.getItem(position);
        // Types 0 and 1 differ only in the send_file_type value and in whether member_name is
        // forwarded; any other type ignores the tap. For example, type 1 sends member_name and
        // send_file_type 4, and type 0 sends send_file_type 5.
        if(selectFileType == 1 || selectFileType == 0){
            Intent intent = new Intent(this, EntLibraryFilePermissionsActivity.class);
            if (selectFileType == 1){
                intent.putExtra("member_name", getIntent().getStringExtra("member_name"));
                intent.putExtra("send_file_type", 4);
            }else{
                intent.putExtra("send_file_type", 5);
            }
            int memberId=getIntent().getIntExtra("member_id", 0);
            // The single member id is wrapped in a list under member_ids; with no member_id extra
            // the list holds 0.
            ArrayList<Integer> memberIds= new ArrayList<>();
            memberIds.add(memberId);
            intent.putExtra("member_ids", memberIds);
            // The FileItem2 goes under "filedata", the same key FileAttributeActivity reads as a
            // Parcelable.
            intent.putExtra("filedata", item);
            startActivity(intent);

        }

    }

    private PinnedHeaderListView.OnItemClickListener itemClickListener = new PinnedHeaderListView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> adapter, View view, int section,
                      int position, long id) {
            if (listAdapter == null) {
                return;
            }

            // section and position together index the grouped mounts held by the adapter; a null
            // item ends the click quietly.
            LibraryMember item = (LibraryMember)listAdapter.getItem(section, position);
            if (item == null) {
                return;
            }
            // libraries without preview permission cannot be browsed
            if (!item.getProperties().getFilePreview()){
                DialogHelper.showMessage(R.string.yk_no_right_to_operate);
                return;
            }
            Intent intent = new Intent(EntLibrarySelectActivity.this, LibraryFileSelectActivity.class);
            if(selectFileType == 1){
                intent.putExtra("member_name", getIntent().getStringExtra("member_name"));
            }
            intent.putExtra("member_id", getIntent().getIntExtra("member_id", 0));
            intent.putExtra("select_library_file_type", selectFileType);
            // The select type is passed on unchanged along with the library's mount id.
            intent.putExtra("mount_id",item.getMountId());
            startActivity(intent);

        }

        @Override
        public void onSectionClick(AdapterView<?> adapter, View view, int section, long id) {

        }

    };

    @Override
    public void onResult(int type, Object object, int errorType) {

        // errorType 1 is handled as no connectivity: the search empty text and a toast both show
        // the offline tip, and the response object is never examined.
        if (errorType == 1) {
            mTv_searchEmpty.setText(R.string.tip_net_is_not_available);
            ToastUtils.showToast(R.string.tip_net_is_not_available);
            return;
        }

        switch (type) {
            // file search response
            case 116:
                // A null response shows the connect-failed toast. A reply whose code is not 200
                // shows the server's message instead of results.
                FileListResponse response = (FileListResponse) object;
                if (response != null) {
                    if (response.getCode() == 200) {
                        showSearchResults(response.getItems());
                    } else {
                        ToastUtils.showText(response.getErrorMsg());
                    }
                } else {
                    ToastUtils.showToast(R.string.tip_connect_server_failed);
                }
                break;
        }
    }
}
