package com.velvovik.cloud.activitys;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.velvovik.cloud.R;
import com.velvovik.cloud.adapter.MemberSelectAdapter;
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
import com.velvovik.cloud.views.SelectContainerView;
import com.velvovik.cloud.views.SelectContainerView.SelectConfig;
import com.velvovik.cloud.views.SelectContainerView.SelectListener;
import com.velvovik.library.activitys.ToolbarActivity;
import com.velvovik.library.exception.ServerException;
import com.velvovik.cloud.data.MemberBase;
import com.velvovik.library.data.SelectionListener;
import com.velvovik.library.interfaces.SearchCapable;

import java.util.ArrayList;
import java.util.Iterator;

public class RemindMemberListActivity extends ToolbarActivity implements SearchView.OnQueryTextListener,
        View.OnClickListener, SelectListener, SelectConfig, SelectionListener, SearchCapable {

    @BindView(R.id.list)
    ListView mLv_Members;

    @BindView(R.id.empty)
    TextView mTv_normalEmpty;

    @BindView(R.id.yk_common_empty_view_text_tv)
    TextView mTv_searchEmpty;

    @BindView(R.id.yk_common_empty_view_tip_tv)
    TextView mTv_searchEmptyTip;

    @BindView(R.id.yk_member_remind_normal_ll)
    View mLl_normalView;

    @BindView(R.id.yk_member_remind_search_ll)
    View mLl_searchView;

    @BindView(R.id.yk_member_remind_search_lv)
    ListView mLv_search;

    @BindView(R.id.select_container_ll)
    LinearLayout mLl_containerView;

    @BindView(R.id.remind_all_member_ll)
    LinearLayout mLl_checkAllItem;

    @BindView(R.id.yk_internet_empty_view_rl)
    View mNetworkEmptyView;

    private EnterpriseInfo rootData;

    private SelectContainerView<MemberData> memberSelector;
    private ArrayList<MemberData> selectedMembers = new ArrayList<>();

    private AsyncTask loadTask;
    private AsyncTask loadMoreTask;
    private AsyncTask searchTask;
    private MemberSelectAdapter memberAdapter;
    private MemberSelectAdapter searchAdapter;
    private boolean membersLoaded;
    private int remindType;
    private int loadOffset = 0;
    private boolean loadingMore = false;
    private boolean hasMore = true;
    private String searchKeyword;
    private View footerView;

    private LibraryMember mountParams;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.yk_activity_member_remind);
        setTitle(R.string.remind_member_activity_title);
        ButterKnife.bind(this);

        Intent intent = getIntent();
        remindType = intent.getIntExtra("remind_member_type", 0);
        if (remindType == 0) {
            int mountId = intent.getIntExtra("mount_id", 0);
            mountParams = new LibraryMember();
            MountDataBaseManager.getInstance().loadMount(mountId, mountParams);
            rootData = MountDataBaseManager.getInstance().getEntById(mountParams.getEntId());
        }

        initViews();
    }

    private void initViews() {
        memberSelector = new SelectContainerView<>(this, this);
        mLl_containerView.setVisibility(View.VISIBLE);
        memberSelector.bindViews(mLl_containerView);
        memberSelector.setItems(selectedMembers);
        memberSelector.setConfirmClickListener(this);
        memberSelector.addListener(this, RemindMemberListActivity.class.getSimpleName());

        mNetworkEmptyView.setVisibility(View.GONE);
        mLv_Members.setEmptyView(findViewById(R.id.yk_remind_member_empty_view_rl));
        mTv_normalEmpty.setText(R.string.tip_is_loading);

        if (remindType == 0) {
            footerView = getLayoutInflater().inflate(R.layout.message_footer, null);
            mLv_Members.addFooterView(footerView);
            footerView.setVisibility(View.GONE);
            mLv_Members.setOnScrollListener(new AbsListView.OnScrollListener() {
                private int scrollState;// 滚动状态(闲置/滚动中/TouchScroll)
                private boolean atBottom;// 是否到达底部

                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                    this.scrollState = scrollState;
                    isScrollCompleted();
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    //是否需要加载数据
                    boolean needMoreData = totalItemCount > visibleItemCount;
                    if (!loadingMore && needMoreData && hasMore) {
                        if (mLv_Members != null && mLv_Members.getAdapter() != null) {
                            atBottom = mLv_Members.getLastVisiblePosition() ==
                                    mLv_Members.getAdapter().getCount() - 1;
                        }
                    } else {
                        atBottom = false;
                    }
                }

                //需要滚动到最底部，同时处于静止状态
                private void isScrollCompleted() {
                    if (scrollState == SCROLL_STATE_IDLE && atBottom) {
                        loadMore();
                    }
                }
            });

            loadMembers();
        }

        mLl_checkAllItem.setOnClickListener(this);
    }

    private void showMembers(ArrayList<MemberData> members) {
        memberAdapter = new MemberSelectAdapter(this, members, this, true, rootData);
        mLv_Members.setAdapter(memberAdapter);
        mTv_normalEmpty.setText(R.string.yk_empty_view_no_member_text);
        membersLoaded = true;
        mLl_checkAllItem.setVisibility(members.size() > 0 ? View.VISIBLE : View.GONE);
        supportInvalidateOptionsMenu();
    }

    private void removeLoadingFooter() {
        if (mLv_Members != null && mLv_Members.getFooterViewsCount() > 0) {
            mLv_Members.removeFooterView(footerView);
        }
    }

    /**
     * 去获取某一页的更多数据，并进行界面的更新
     */
    private void loadMore() {
        if (hasMore) {
            loadingMore = true;
            footerView.setVisibility(View.VISIBLE);
            fetchNextPage();
        }
    }

    private void fetchNextPage() {
        loadOffset += 500;
        loadMoreTask = new AsyncTask<Void, Void, Object>() {
            private int fetchedCount;

            @Override
            protected Object doInBackground(Void... params) {
                ArrayList<MemberData> list = new ArrayList<>();
                try {
                    list = ContactMemberFetcher.getInstance().getMembersInLibrary(mountParams, loadOffset);
                    if (list != null) {
                        fetchedCount = list.size();
                        //过滤列表array
                        filterMembers(list);
                    }
                } catch (ServerException e) {
                    e.printStackTrace();
                    list = null;
                }

                return list;
            }

            @Override
            protected void onPostExecute(Object list) {
                super.onPostExecute(list);
                if (list != null) {
                    ArrayList<MemberData> members = (ArrayList<MemberData>) list;
                    if (memberAdapter != null) {
                        if (fetchedCount < 500) {// 不够一页，说明没有更多资源啦
                            hasMore = false;
                            removeLoadingFooter();
                        }
                        memberAdapter.addMembers(members);
                        memberAdapter.notifyDataSetChanged();
                        loadingMore = false;
                        footerView.setVisibility(View.GONE);
                    }
                } else {
                    loadOffset -= 500;
                    loadingMore = false;
                    footerView.setVisibility(View.GONE);
                }
            }
        }.execute();
    }


    /**
     * 从成员列表中移除当前用户和状态不为1的成员，并标记已选中的成员
     *
     * @param members      成员列表
     */
    private void filterMembers(ArrayList<MemberData> members) {
        Iterator<MemberData> iterator = members.iterator();
        while (iterator.hasNext()) {
            MemberData member = iterator.next();

            if (member.getMemberId() == CloudApi.getInstance().getMemberId()
                    || member.getState() != MemberData.MEMBER_STATE_ENABLE) {
                iterator.remove();
            }
        }

        synchronized (selectedMembers) {
            if (selectedMembers.size() > 0) {
                for (MemberData member : members) {
                    for (MemberData selectedMember : selectedMembers) {
                        if (member.getMemberId() == selectedMember.getMemberId()) {
                            member.setSelected(true);
                        }
                    }
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (membersLoaded) {
            getMenuInflater().inflate(R.menu.yk_menu_member_remind, menu);
            MenuItem searchItem = menu.findItem(R.id.menu_member_remind_search);
            setupSearchView(searchItem, menu, getString(R.string.yk_hint_search_for_remind_member), this, null);
        }
        return super.onCreateOptionsMenu(menu);
    }

    private void loadMembers() {

        if (!CloudUtils.isNetworkAvailable()) {
            mTv_normalEmpty.setText(R.string.tip_net_is_not_available);
            mNetworkEmptyView.setVisibility(View.VISIBLE);
            DialogHelper.showNetUnavailable();
            return;
        }

        if (remindType == 0) {
            loadTask = new AsyncTask<Void, Void, Object>() {
                @Override
                protected Object doInBackground(Void... params) {
                    ArrayList<MemberData> list = new ArrayList<>();
                    try {
                        list = ContactMemberFetcher.getInstance().getMembersInLibrary(mountParams, loadOffset);
                        if (list != null) {
                            //过滤列表array
                            filterMembers(list);
                        }
                    } catch (ServerException e) {
                        e.printStackTrace();
                    }

                    return list;
                }

                @Override
                protected void onPostExecute(Object list) {
                    super.onPostExecute(list);
                    ArrayList<MemberData> members = (ArrayList<MemberData>) list;
                    showMembers(members != null ? members : new ArrayList<MemberData>());
                    mTv_normalEmpty.setText(R.string.yk_empty_view_no_member_text);
                }
            }.execute();
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }


    @Override
    public void finish() {
        super.finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (loadTask != null) {
            loadTask.cancel(true);
        }
        if (loadMoreTask != null) {
            loadMoreTask.cancel(true);
        }
        if (searchTask != null) {
            searchTask.cancel(true);
        }
    }

    @Override
    public void onClick(View view) {
        Intent intent = new Intent();
        switch (view.getId()) {
            case R.id.select_container_member_selected_confirm_btn:
                String persons = "";
                for (MemberBase selectedMember : selectedMembers) {
                    MemberData data = (MemberData) selectedMember;
                    if (data.isSelected()) {
                        persons += "@" + data.getName() + "\u0001";
                    }
                }
                intent.putExtra("remind_persons", persons);
                intent.putExtra("member_datas", selectedMembers);
                setResult(RESULT_OK, intent);
                finish();
                break;
            case R.id.remind_all_member_ll:
                intent.putExtra("remind_is_all", true);
                setResult(RESULT_OK, intent);
                finish();
                break;
            default:
                break;
        }
    }

    public void onRoleChanged(int selectedRole) {
    }

    @Override
    public boolean isRoleVisible() {
        return false;
    }

    @Override
    public void onItemPicked(MemberBase item) {
        currentAdapter().deselectMember((MemberData) item);
        synchronized (selectedMembers) {
            selectedMembers.remove(item);
        }
        memberSelector.setItems(selectedMembers);
    }

    @Override
    public void onSelectChanged(boolean isChecked, int position) {
        MemberData member = (MemberData) currentAdapter().getItem(position);
        member.setSelected(isChecked);
        synchronized (selectedMembers) {
            if (member.isSelected()) {
                selectedMembers.add(member);
            } else {
                selectedMembers.remove(member);
            }
        }

        currentAdapter().notifyDataSetChanged();
        memberSelector.setItems(selectedMembers);
    }

    @Override
    public void search(String query) {
        if (remindType == 0) {
            if (query.isEmpty()) {
                mLl_normalView.setVisibility(View.VISIBLE);
                mLl_searchView.setVisibility(View.GONE);
            } else {
                mLl_normalView.setVisibility(View.GONE);
                mLl_searchView.setVisibility(View.VISIBLE);
                mLv_search.setEmptyView(findViewById(R.id.yk_common_empty_view_rl));
                mTv_searchEmpty.setText(R.string.tip_is_loading);
                if (searchTask != null) {
                    searchTask.cancel(true);
                }

                searchKeyword = query;

                if (!CloudUtils.isNetworkAvailable()) {
                    mTv_searchEmpty.setText(R.string.tip_net_is_not_available);
                } else {
                    searchTask = new AsyncTask<Void, Void, Object>() {
                        @Override
                        protected Object doInBackground(Void... params) {
                            ArrayList<MemberData> list = new ArrayList<>();
                            RelativeMemberListData data = CloudApi.getInstance().getLibraryMembers(
                                    mountParams.getOrgId(),
                                    0, searchKeyword,
                                    100, true, true);
                            if (data != null) {
                                list = MemberInfo.toMemberDataList(data.getMembers());
                                //过滤列表array
                                filterMembers(list);
                            }
                            return list;
                        }

                        @Override
                        protected void onPostExecute(Object list) {
                            super.onPostExecute(list);
                            if (list != null) {
                                ArrayList<MemberData> members = (ArrayList<MemberData>) list;
                                if (searchAdapter == null) {
                                    searchAdapter = new MemberSelectAdapter(RemindMemberListActivity.this, members,
                                            RemindMemberListActivity.this, true, rootData);
                                    searchAdapter.setSearchKeyword(searchKeyword);
                                    mLv_search.setAdapter(searchAdapter);
                                } else {
                                    searchAdapter.setSearchKeyword(searchKeyword);
                                    searchAdapter.setItems(members);
                                    searchAdapter.notifyDataSetChanged();
                                }

                                mTv_searchEmpty.setText(R.string.yk_search_empty_view_text);
                                mTv_searchEmptyTip.setVisibility(View.VISIBLE);

                            }
                        }
                    }.execute();
                }
            }
        }
    }

    @Override
    public void resetSearch() {
        search("");
        syncSelection();
    }

    @Override
    public boolean onQueryTextSubmit(String s) {
        search(s);
        return false;
    }

    @Override
    public boolean onQueryTextChange(String s) {
        search(s);
        return false;
    }

    private MemberSelectAdapter currentAdapter() {
        return mLl_normalView.getVisibility() == View.VISIBLE ? memberAdapter : searchAdapter;
    }

    private void syncSelection() {
        if (remindType == 0) {
            for (MemberData member : memberAdapter.getItems()) {
                for (MemberData selectedMember : selectedMembers) {
                    if (member.getMemberId() == selectedMember.getMemberId()) {
                        member.setSelected(true);
                        break;
                    } else {
                        member.setSelected(false);
                    }
                }
            }
        }
        memberAdapter.notifyDataSetChanged();
    }
}
