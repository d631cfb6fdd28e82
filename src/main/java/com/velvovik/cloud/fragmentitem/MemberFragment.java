/*
 * Shows the members of one library in a paged list, with a keyword search list that can take its
 * place on screen. setLibrary stores the library, ids, list mode and permission that every fetch
 * and adapter reads, so it is expected to run before loadData. loadData starts fetchMembers, which
 * builds the normal adapter from the first page; the scroll listener then calls loadMore and
 * loadNextPage, which append further pages of 500 members until a short page arrives. search runs
 * its own task into a separate adapter and switches which container is visible. Clicking a member
 * opens the detail screen, and an OK result from it reloads the list.
 */
package com.velvovik.cloud.fragmentitem;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.velvovik.cloud.R;
import com.velvovik.cloud.activitys.LibMemberDetailActivity;
import com.velvovik.cloud.adapter.MemberListAdapter;
import com.velvovik.cloud.data.EnterpriseInfo;
import com.velvovik.cloud.data.LibraryMember;
import com.velvovik.cloud.data.MemberData;
import com.velvovik.cloud.data.MemberInfo;
import com.velvovik.cloud.data.RelativeMemberListData;
import com.velvovik.cloud.manager.ContactMemberFetcher;
import com.velvovik.cloud.manager.MountDataBaseManager;
import com.velvovik.cloud.util.CloudApi;
import com.velvovik.cloud.util.CloudUtils;
import com.velvovik.cloud.util.DialogHelper;
import com.velvovik.library.exception.ServerException;
import com.velvovik.library.interfaces.SearchCapable;

import java.util.ArrayList;

public class MemberFragment extends BaseFragment implements
        MemberListAdapter.OnMemberClickListener, SearchCapable
{
    @BindView(R.id.yk_library_member_normal_ll)
    View mLl_normalView;
    @BindView(R.id.yk_library_member_search_ll)
    View mLl_searchView;

    @BindView(R.id.yk_library_member_normal_lv)
    ListView mLv_Members;
    @BindView(R.id.yk_library_member_search_lv)
    ListView mLv_search;

    @BindView(R.id.yk_library_member_normal_empty_view_rl)
    View mNormalEmptyView;
    @BindView(R.id.yk_common_empty_view_rl)
    View mSearchEmptyView;

    @BindView(R.id.empty)
    TextView mTv_normalEmpty;
    @BindView(R.id.yk_common_empty_view_text_tv)
    TextView mTv_searchEmpty;
    @BindView(R.id.yk_common_empty_view_tip_tv)
    TextView mTv_searchEmptyTip;

    /**
     * Loading row at the end of the normal list; it is shown only while a page is in flight,
     * removed when the last page arrives, and put back by resetState.
     */
    private View footerView;

    private MemberListAdapter normalAdapter;
    private MemberListAdapter searchAdapter;

    private AsyncTask memberLoadTask;  //获取Entity成员
    private AsyncTask loadMoreTask;
    private AsyncTask searchTask;

    private int libraryId;
    private int mountId;
    private int listMode;
    private LibraryMember library;
    private EnterpriseInfo permission;

    /**
     * Start of the page asked from the fetcher: 0 for the first load, then 500, 1000 and so on; a
     * failed page rolls it back by 500.
     */
    private int offset = 0;
    /**
     * True while a page request runs; the scroll listener does not flag the bottom meanwhile, so
     * only one page request is in flight.
     */
    private boolean loadingMore = false;
    /**
     * Cleared once a page returns fewer than 500 items; after that, scrolling to the bottom loads
     * nothing more.
     */
    private boolean hasMore = true;
    private String searchKeyword;

    /**
     * Set when the detail screen returns OK; nothing in this class sets it back to false.
     */
    private boolean memberChanged;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.member_fragment, container, false);
        initViews(view);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onCreateView, so the bound empty-view text exists when loadData writes to it.
        loadData();
    }

    private void initViews(View view) {
        ButterKnife.bind(this, view);

        // While the list has no adapter or no items, this view shows the status text: loading, no
        // network, server failure or no members.
        mLv_Members.setEmptyView(mNormalEmptyView);

        // The footer is added before any adapter is set, which older ListView versions require,
        // and stays hidden until a page starts loading.
        footerView = getActivity().getLayoutInflater().inflate(R.layout.message_footer, null);
        mLv_Members.addFooterView(footerView);
        footerView.setVisibility(View.GONE);

        mLv_Members.setOnScrollListener(new AbsListView.OnScrollListener() {
            private int scrollState;
            private boolean atBottom;

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                this.scrollState = scrollState;
                checkLoadMore();
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // True only when the list is longer than the screen, so a first page that fits on
                // screen never triggers loading more.
                boolean hasOverflow = totalItemCount > visibleItemCount;
                if (!loadingMore && hasOverflow&&hasMore) {
                    if (mLv_Members != null && mLv_Members.getAdapter() != null ){
                        // Because a footer is attached, getAdapter returns the wrapping adapter,
                        // whose count includes the footer row; with 500 members the count is 501,
                        // and atBottom holds when position 500 is the last one visible.
                        atBottom = mLv_Members.getLastVisiblePosition() == mLv_Members.getAdapter().getCount() - 1;
                    }
                }else {
                    atBottom = false;
                }
            }

            private void checkLoadMore() {
                // Loads only once scrolling has stopped at the bottom, so a fling past the end
                // starts a single request.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && atBottom) {
                    loadMore();
                }
            }
        });
    }

    @Override
    public void loadData() {
        // After a successful load dataLoaded is true and this does nothing; reload clears the flag
        // first to force a new fetch.
        if(!dataLoaded&&isAdded()) {
            mTv_normalEmpty.setText(R.string.tip_is_loading);
            fetchMembers();
        }
    }


    private void fetchMembers() {
        // Offline, no task starts and dataLoaded stays false, so a later loadData tries again.
        if (!CloudUtils.isNetworkAvailable()) {
            mTv_normalEmpty.setText(R.string.tip_net_is_not_available);
            DialogHelper.showNetUnavailable();
            return;
        }

        memberLoadTask = new AsyncTask<Void, Void, Object>() {
            @Override
            protected Object doInBackground(Void... args) {
                ArrayList<MemberData> members = new ArrayList<>();
                try {
                    members = ContactMemberFetcher.getInstance().getMembersInLibrary(library, offset);
                } catch (ServerException e) {
                    e.printStackTrace();
                    members = null;
                }
                // A failed fetch yields null, so the data stays unloaded and can be fetched again.
                // A cancelled task also yields null.
                return isCancelled() ? null : members;
            }

            @Override
            protected void onPostExecute(Object o) {
                super.onPostExecute(o);
                if (isCancelled()) return;
                if (null != o) {
                    ArrayList<MemberData> items = (ArrayList<MemberData>) o;
                    // A fresh adapter is built on each successful load, so a reload drops any
                    // pages appended before.
                    normalAdapter = new MemberListAdapter(getActivity(), items, listMode, MemberFragment.this,permission);
                    normalAdapter.setEntId(libraryId);
                    mLv_Members.setAdapter(normalAdapter);
                    dataLoaded =true;
                    mTv_normalEmpty.setText(R.string.yk_empty_view_no_member_text);
                } else {
                    mTv_normalEmpty.setText(R.string.tip_connect_server_failed);
                }
            }
        }.execute();
    }

    private void removeLoadMoreFooter() {
        // The footer count guard keeps remove and add from running twice.
        if (mLv_Members != null && mLv_Members.getFooterViewsCount() > 0) {
            mLv_Members.removeFooterView(footerView);
        }
    }

    private void addLoadMoreFooter() {
        if (mLv_Members != null && mLv_Members.getFooterViewsCount() == 0) {
            mLv_Members.addFooterView(footerView);
        }
    }

    private void loadMore() {
        if (hasMore) {
            loadingMore = true;
            footerView.setVisibility(View.VISIBLE);
            loadNextPage();
        }
    }

    private void loadNextPage() {
        // The offset moves ahead before the task starts, so the background call reads the next
        // page start; the second page asks from 500.
        offset += 500;
        loadMoreTask = new AsyncTask<Void, Void, Object>() {
            @Override
            protected Object doInBackground(Void... args) {
                ArrayList<MemberData> members = new ArrayList<>();
                try {
                    members = ContactMemberFetcher.getInstance().getMembersInLibrary(library, offset);
                } catch (ServerException e) {
                    e.printStackTrace();
                    members = null;
                }
                // Unlike the first load, there is no cancel check here. A failed page returns
                // null, so the page can be asked for again.
                return members;
            }

            @Override
            protected void onPostExecute(Object o) {
                super.onPostExecute(o);
                if (null != o) {
                    ArrayList<MemberData> items = (ArrayList<MemberData>) o;
                    if (normalAdapter != null) {
                        // a page shorter than the page size means the list is complete
                        if (items.size() < 500) {
                            hasMore = false;
                            removeLoadMoreFooter();
                        }
                        // The new items go to the end of the normal adapter, after the current
                        // last page.
                        normalAdapter.appendItems(items);
                        normalAdapter.notifyDataSetChanged();
                        loadingMore = false;
                        footerView.setVisibility(View.GONE);
                    }
                } else {
                    // Rolls back the failed step: if the page at 1000 fails, offset returns to
                    // 500, and the next loadMore asks for 1000 again.
                    offset -= 500;
                    loadingMore = false;
                    footerView.setVisibility(View.GONE);
                }
            }
        }.execute();
    }

    @Override
    public void reload(){
        // resetState must come first, because loadData ignores the call while dataLoaded is still
        // true.
        resetState();
        loadData();
    }

    private void resetState(){
        dataLoaded = false;
        offset = 0;
        loadingMore = false;
        hasMore=true;
        // Puts back the footer that a short final page may have removed.
        addLoadMoreFooter();
    }

    public ArrayList<MemberData> getMembers() {
        if(normalAdapter != null){
            return normalAdapter.getItems();
        }
        // Before the first successful load there is no adapter, so callers get an empty list.
        return new ArrayList<>();
    }

    public void setLibrary(int libraryId, int mountId, int listMode) {
        this.dataLoaded = false;
        this.libraryId = libraryId;
        this.mountId = mountId;
        this.listMode = listMode;
        // The library comes from the mount id and the permission from the library id; both are
        // handed to the fetches and the adapters.
        this.library = MountDataBaseManager.getInstance().getMountById(mountId);
        this.permission = com.velvovik.cloud.manager.MountDataBaseManager.getInstance().getEntById(libraryId);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 0 is the member-detail screen started in onMemberClick.
        // On that result the list is reloaded and the change is flagged for the host.
        if (requestCode == 0 && resultCode == Activity.RESULT_OK) {
            reload();
            memberChanged = true;
        }
    }

    public boolean isMemberChanged() {
        return memberChanged;
    }

    @Override
    public void search(final String keyword) {
        // Searching is ignored until the first member load has succeeded.
        if(!dataLoaded){
            return;
        }

        // An empty keyword only shows the normal list again; the search list keeps its last
        // results.
        if(keyword.isEmpty()) {
            mLl_normalView.setVisibility(View.VISIBLE);
            mLl_searchView.setVisibility(View.GONE);
            return;
        }

        mLl_normalView.setVisibility(View.GONE);
        mLl_searchView.setVisibility(View.VISIBLE);

        mLv_search.setEmptyView(mSearchEmptyView);
        mTv_searchEmpty.setText(R.string.tip_is_loading);
        // Cancelling the previous search makes its doInBackground return null, which its
        // onPostExecute ignores, so an older result cannot replace a newer one.
        if (searchTask != null) {
            searchTask.cancel(true);
        }
        // Kept in a field that both background and UI steps of the task read.
        this.searchKeyword = keyword;

        if(!CloudUtils.isNetworkAvailable()){
            mTv_searchEmpty.setText(R.string.tip_net_is_not_available);
            return;
        }

        searchTask = new AsyncTask<Void, Void, Object>() {
            @Override
            protected Object doInBackground(Void... args) {
                ArrayList<MemberData> datas = new ArrayList<>();

                // Asks for up to 100 members matching the keyword in the library's organisation,
                // starting at 0, with no further paging; a null response leaves the list empty and
                // the search empty view appears.
                RelativeMemberListData response = CloudApi.getInstance().getLibraryMembers(library.getOrgId(), 0, searchKeyword, 100, true,true);
                if(response != null) {
                    datas = MemberInfo.toMemberDataList(response.getMembers());
                }

                return isCancelled() ? null : datas;
            }

            @Override
            protected void onPostExecute(Object o) {
                super.onPostExecute(o);
                if(null == o) return;
                ArrayList<MemberData> items = (ArrayList<MemberData>) o;
                // The search adapter is made on the first search and reused afterwards with new
                // items and keyword.
                if(searchAdapter == null) {
                    searchAdapter = new MemberListAdapter(getActivity(), items, listMode, MemberFragment.this,permission);
                    searchAdapter.setSearchKeyword(searchKeyword);
                    searchAdapter.setEntId(libraryId);
                    mLv_search.setAdapter(searchAdapter);
                } else {
                    searchAdapter.setSearchKeyword(searchKeyword);
                    searchAdapter.setItems(items);
                    searchAdapter.notifyDataSetChanged();
                }
                mTv_searchEmpty.setText(R.string.yk_search_empty_view_text);
                // The search empty text and tip are set after results arrive, so they show only
                // when the search found nobody.
                mTv_searchEmptyTip.setVisibility(View.VISIBLE);
            }
        }.execute();
    }

    @Override
    public void resetSearch() {
        if(!dataLoaded){
            return;
        }

        if(!isAdded()) {
            return;
        }
        // Going through search with an empty keyword switches back to the normal list.
        search("");
    }

    private MemberListAdapter getCurrentAdapter() {
        // The visible container decides which adapter a click refers to, since search hides the
        // normal list.
        if(mLl_normalView.getVisibility() == View.VISIBLE) {
            return normalAdapter;
        }
        return searchAdapter;
    }

    @Override
    public void onMemberClick(MemberListAdapter adapter, View v, int position) {
        // The position is looked up in the adapter of the visible list, not in the adapter passed
        // in.
        MemberData memberData = (MemberData) getCurrentAdapter().getItem(position);
        Intent intent = new Intent(getActivity(), LibMemberDetailActivity.class);
        intent.putExtra("member_data", memberData);
        intent.putExtra("mount_id", mountId);
        // Request code 0 is the one onActivityResult checks.
        startActivityForResult(intent, 0);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels whichever of the three tasks exist, so work still running after the fragment is
        // destroyed does not touch its views.
        if (memberLoadTask != null) {
            memberLoadTask.cancel(true);
        }

        if (loadMoreTask != null) {
            loadMoreTask.cancel(true);
        }

        if (searchTask != null) {
            searchTask.cancel(true);
        }
    }
}
