/*
 * Lets the user choose members of the library given by the "mount_id" extra, and returns the
 * choice to the caller. The main list is filled in pages of 500 from ContactMemberFetcher,
 * starting in onCreate and continuing when a scroll stops at the bottom. Typing a query swaps in a
 * second list filled by CloudApi. Both lists and the chip bar share selectedMembers, which
 * background tasks read while the UI thread edits it. The confirm button then acts on checkMode: 1
 * calls addMembers with a role, 2 calls createDepartment, and 3 opens the file permission screen.
 * In mode 15, tapping a row opens TransferMemberActivity instead.
 */
package com.velvovik.cloud.activitys;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.velvovik.cloud.AppConstants;
import com.velvovik.cloud.R;
import com.velvovik.cloud.adapter.MemberSelectAdapter;
import com.velvovik.cloud.data.EntRoleData;
import com.velvovik.cloud.data.EnterpriseInfo;
import com.velvovik.cloud.data.FileItem2;
import com.velvovik.cloud.data.LibraryMember;
import com.velvovik.cloud.data.MemberData;
import com.velvovik.cloud.data.MemberInfo;
import com.velvovik.cloud.data.RelativeMemberListData;
import com.velvovik.cloud.helper.ContactOperationHelper;
import com.velvovik.cloud.manager.ContactMemberFetcher;
import com.velvovik.cloud.manager.MountDataBaseManager;
import com.velvovik.cloud.util.CloudApi;
import com.velvovik.cloud.util.CloudUtils;
import com.velvovik.cloud.util.DialogHelper;
import com.velvovik.cloud.views.SelectContainerView;
import com.velvovik.library.activitys.ToolbarActivity;
import com.velvovik.cloud.data.MemberBase;
import com.velvovik.library.data.SelectionListener;
import com.velvovik.library.exception.ServerException;
import com.velvovik.library.interfaces.SearchCapable;
import com.velvovik.library.util.ToastUtils;

import java.util.ArrayList;

/**
 * Registers itself as the search query listener, the click handler for the confirm button and role
 * row, the chip bar's listener and config, and the adapters' selection listener.
 */
public class ContactLibraryMemberSelectActivity
        extends ToolbarActivity
        implements SearchView.OnQueryTextListener,
        View.OnClickListener,
        SelectContainerView.SelectListener,
        SelectContainerView.SelectConfig,
        SelectionListener,
        SearchCapable {
    /**
     * These views are assigned by ButterKnife.bind in onCreate through the generated binding
     * class, so nothing may read them before that call.
     */
    @BindView(R.id.list)
    ListView mLv_Members;
    @BindView(R.id.empty)
    TextView mTv_normalEmpty;
    @BindView(R.id.yk_common_empty_view_text_tv)
    TextView mTv_searchEmpty;
    @BindView(R.id.yk_common_empty_view_tip_tv)
    TextView mTv_searchEmptyTip;
    @BindView(R.id.yk_internet_empty_view_rl)
    View mNetworkEmptyView;
    @BindView(R.id.yk_contact_library_member_select_normal_ll)
    View mLl_normalView;
    @BindView(R.id.yk_contact_library_member_select_search_ll)
    View mLl_searchView;
    @BindView(R.id.yk_contact_library_member_select_search_lv)
    ListView mLv_search;
    @BindView(R.id.select_container_ll)
    LinearLayout mLl_containerView;
    /**
     * The chip bar of picked members; every change to selectedMembers is followed by setItems so
     * the bar matches the list.
     */
    private SelectContainerView<MemberData> memberSelector;
    private MemberSelectAdapter memberAdapter;

    private EnterpriseInfo permissionData;
    private int mountId;

    /**
     * Set only once the first page has arrived; until then onCreateOptionsMenu adds no search
     * item.
     */
    private boolean membersLoaded;
    private AsyncTask loadTask;
    private AsyncTask loadMoreTask;

    /**
     * Comes from the "check_mode" extra and picks the behaviour of the confirm button, the row
     * click, the state marking and the nine-member cap.
     */
    private int checkMode;

    private ArrayList<EntRoleData> roles;
    private ArrayList<String> roleNames;
    /**
     * An index into roles and roleNames; -1 means no role is chosen yet, and -2 hides the role row
     * (see isRoleVisible).
     */
    private int selectedRoleIndex = -1;

    /**
     * Shared selection. markMemberStates reads it on background threads, so reads and edits lock
     * on the list itself.
     */
    private ArrayList<MemberData> selectedMembers = new ArrayList<>();

    /**
     * Server offset of the page last requested; loadNextPage raises it by 500 before each fetch,
     * so the second page asks for offset 500.
     */
    private int offset = 0;
    /**
     * Stays true while a page fetch is running, so onScroll stops arming a new load.
     */
    private boolean loadingMore = false;
    /**
     * Cleared once a page returns fewer than 500 rows, which ends paging for the life of the
     * screen.
     */
    private boolean hasMore = true;
    private View footerView;

    private ContactOperationHelper inviter;
    private LibraryMember library;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.yk_contact_library_member_select);
        ButterKnife.bind(this);

        // Missing extras fall back to 0, which selects no confirm branch.
        mountId = getIntent().getIntExtra("mount_id", 0);
        checkMode = getIntent().getIntExtra("check_mode", 0);

        library = new LibraryMember();
        // library is passed in to loadMount, and only after that is its ent id read to pick
        // permissionData and the title.
        MountDataBaseManager.getInstance().loadMount(mountId, library);
        permissionData = MountDataBaseManager.getInstance().getEntById(library.getEntId());
        setTitle(library.getLibraryName());

        if (checkMode == 1) {
            // A role chosen earlier is restored. It must index into the roleNames that loadRoles
            // builds next.
            selectedRoleIndex = getIntent().getIntExtra("role_selected_item", -1);
            loadRoles(library.getEntId());
        }

        // Members picked earlier are seeded into the selection, so markMemberStates can mark them
        // as selected in each fetched page.
        ArrayList<MemberData> members = getIntent().getParcelableArrayListExtra("member_datas");
        if (members != null) {
            selectedMembers.addAll(members);
        }

        // setupViews reads roleNames, so it has to run after loadRoles.
        setupViews();
        loadMembersIfNeeded();
        inviter = new ContactOperationHelper();
    }

    private void setupViews() {
        memberSelector = new SelectContainerView<>(this, this);
        memberSelector.bindViews(mLl_containerView);
        memberSelector.setItems(selectedMembers);
        memberSelector.setConfirmClickListener(this);
        memberSelector.addListener(this, ContactLibraryMemberSelectActivity.class.getSimpleName());

        // Tapping the role row opens RoleSelectedActivity, and onActivityResult receives the
        // chosen index under request code 1016.
        mLl_containerView.findViewById(R.id.select_container_role_ll).setOnClickListener(this);
        if (selectedRoleIndex > -1) {
            memberSelector.setRoleName(roleNames.get(selectedRoleIndex));
        }

        mLv_Members.setEmptyView(findViewById(R.id.yk_contact_library_member_select_empty_view_rl));
        mNetworkEmptyView.setVisibility(View.GONE);


        // The footer is added before any adapter is set. It stays hidden until a next-page load
        // starts.
        footerView = getLayoutInflater().inflate(R.layout.message_footer, null);
        mLv_Members.addFooterView(footerView);
        footerView.setVisibility(View.GONE);
        // A load is triggered only when both halves agree: onScroll records whether the last row
        // is showing, and onScrollStateChanged fires the load once scrolling goes idle at that
        // point.
        mLv_Members.setOnScrollListener(new AbsListView.OnScrollListener() {

            private int scrollState;
            private boolean atBottom;

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                this.scrollState = scrollState;
                notifyScrollEnd();
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // True only when the rows overflow the screen. A list that fits entirely on screen
                // therefore never loads more.
                boolean moreAvailable = totalItemCount > visibleItemCount;
                if (!loadingMore && moreAvailable && hasMore) {
                    if (mLv_Members != null && mLv_Members.getAdapter() != null) {
                        // Compares against the count of the list's own adapter, so with the footer
                        // attached the footer row itself must come into view.
                        atBottom = (mLv_Members.getLastVisiblePosition() ==
                                mLv_Members.getAdapter().getCount() - 1);
                    }
                } else {
                    atBottom = false;
                }
            }

            private void notifyScrollEnd() {
                if (this.scrollState == SCROLL_STATE_IDLE
                        && atBottom) {
                    loadMoreMembers();
                }
            }
        });
    }

    private void loadMembersIfNeeded() {
        if (!membersLoaded) {
            mTv_normalEmpty.setText(R.string.tip_is_loading);
            loadMembers();
        }
    }

    /**
     * With no network, the normal empty view shows the offline text and no task starts, so
     * membersLoaded stays false and the menu stays empty.
     */
    private void loadMembers() {
        if (!CloudUtils.isNetworkAvailable()) {
            mTv_normalEmpty.setText(R.string.tip_net_is_not_available);
            mNetworkEmptyView.setVisibility(View.VISIBLE);
            DialogHelper.showNetUnavailable();
            return;
        }

        loadTask = new AsyncTask<Void, Void, Object>() {
            @Override
            protected Object doInBackground(Void... params) {
                ArrayList<MemberData> data = new ArrayList<>();
                try {
                    // Page one uses offset 0. If ServerException is thrown, the empty list made
                    // above is returned, so the adapter is still built, just with no rows.
                    data = ContactMemberFetcher.getInstance().getMembersInLibrary(library, offset);
                    if (data != null) {
                        markMemberStates(data);
                    }
                } catch (ServerException e) {
                    e.printStackTrace();
                }

                return data;
            }

            @Override
            protected void onPostExecute(Object o) {
                super.onPostExecute(o);
                if (o != null) {
                    ArrayList<MemberData> data = (ArrayList<MemberData>) o;
                    // The fourth argument passes whether checkMode is anything other than 15.
                    memberAdapter = new MemberSelectAdapter(ContactLibraryMemberSelectActivity.this, data, ContactLibraryMemberSelectActivity.this, checkMode != 15, permissionData);
                    mLv_Members.setAdapter(memberAdapter);
                    membersLoaded = true;
                    // Rebuilds the options menu now that membersLoaded is true, which is what
                    // makes the search item appear.
                    supportInvalidateOptionsMenu();
                }
                // The empty text is switched from the loading tip even when o is null, since the
                // empty view only shows if the list has no rows.
                mTv_normalEmpty.setText(R.string.yk_empty_view_no_member_text);
                memberSelector.setItems(selectedMembers);
            }
        }.execute();
    }

    private void removeFooterView() {
        if (mLv_Members != null) {
            if (mLv_Members.getFooterViewsCount() > 0) {
                mLv_Members.removeFooterView(footerView);
            }
        }
    }

    private void loadMoreMembers() {
        if (hasMore) {
            loadingMore = true;
            footerView.setVisibility(View.VISIBLE);
            loadNextPage();
        }
    }

    /**
     * The offset moves forward before the task starts, so the background fetch reads the new
     * value.
     */
    private void loadNextPage() {
        offset += 500;
        loadMoreTask = new AsyncTask<Void, Void, Object>() {
            @Override
            protected Object doInBackground(Void... params) {
                ArrayList<MemberData> data = new ArrayList<>();
                try {
                    data = ContactMemberFetcher.getInstance().getMembersInLibrary(library, offset);
                    if (data != null) {
                        markMemberStates(data);
                    }
                } catch (ServerException e) {
                    e.printStackTrace();
                    // A failed page returns null rather than an empty list. onPostExecute then
                    // only clears loadingMore and hides the footer, and hasMore stays true so a
                    // later scroll can retry.
                    data = null;
                }

                return data;
            }

            @Override
            protected void onPostExecute(Object o) {
                super.onPostExecute(o);
                if (o == null) {
                    loadingMore = false;
                    footerView.setVisibility(View.GONE);
                }
                if (o != null) {
                    ArrayList<MemberData> data = (ArrayList<MemberData>) o;
                    if (memberAdapter != null) {
                        // A short page means the last one. With 500 rows requested, a reply of 320
                        // ends paging and removes the footer.
                        if (data.size() < 500) {
                            hasMore = false;
                            removeFooterView();
                        }
                        memberAdapter.addMembers(data);
                        memberAdapter.notifyDataSetChanged();
                        loadingMore = false;
                        footerView.setVisibility(View.GONE);
                    }
                }
            }
        }.execute();
    }

    /**
     * Runs on background threads and changes the fetched rows in place before they reach an
     * adapter. In mode 15, rows already in "member_in_dialog" are marked disabled; in multi-select
     * modes they are checked instead.
     */
    private void markMemberStates(ArrayList<MemberData> data) {
        if (checkMode == 15) {
            ArrayList<MemberData> existedMembers = getIntent().getParcelableArrayListExtra("member_in_dialog");
            for (MemberData existedMember : existedMembers) {
                for (MemberData member : data) {
                    if (existedMember.getMemberId() == member.getMemberId()) {
                        member.setState(MemberData.MEMBER_STATE_DISABLE);
                        // Member ids are taken to be unique within a page, so the inner search
                        // stops at the first match.
                        break;
                    }
                }
            }
        } else if (AppConstants.MULTI_SELECT_CHECK_MODES.contains(checkMode)) {
            ArrayList<MemberData> existedMembers = getIntent().getParcelableArrayListExtra("member_in_dialog");
            if (existedMembers != null && existedMembers.size() > 0) {
                for (MemberData existedMember : existedMembers) {
                    for (MemberData member : data) {
                        if (existedMember.getMemberId() == member.getMemberId()) {
                            member.setChecked(true);
                            break;
                        }
                    }
                }
            }
            // Locks selectedMembers because onSelectChanged and onItemPicked edit it on the UI
            // thread while this runs.
            synchronized (selectedMembers) {
                if (selectedMembers.size() > 0) {
                    for (MemberData member : data) {
                        for (MemberData selected : selectedMembers) {
                            if (member.getMemberId() == selected.getMemberId()) {
                                member.setSelected(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * roleNames always ends up non-null but stays empty when entId is not positive, so any saved
     * role index greater than -1 then has no entry to point at.
     */
    private void loadRoles(int entId) {
        roleNames = new ArrayList<>();
        if (entId > 0) {
            EntRoleData roleData;
            roles = MountDataBaseManager.getInstance().getEntRoles(entId);
            for (int i = 0; i < roles.size(); i++) {
                roleData = roles.get(i);
                roleNames.add(roleData.getName());
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Nothing is added until the first page has loaded; supportInvalidateOptionsMenu in
        // loadMembers calls this again afterwards.
        if (membersLoaded) {
            getMenuInflater().inflate(R.menu.yk_menu_contact_lib_member_select, menu);
            setupSearchView(
                    menu.findItem(R.id.yk_contact_lib_member_select_search_menu),
                    menu,
                    getString(R.string.yk_library_search_members_hint),
                    this,
                    null);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onSelectChanged(boolean isChecked, int position) {
        // The position is read against whichever list is showing, normal or search.
        MemberData memberData = (MemberData) currentAdapter().getItem(position);
        if (memberData.getState() == MemberData.MEMBER_STATE_ENABLE) {
            ArrayList<MemberData> dataList = selectedMembers;
            // Mode 3 allows at most nine picks; the check runs before adding, so the tenth pick is
            // refused with a toast while unpicking still works.
            if (checkMode == 3 && isChecked && dataList.size() >= 9) {
                ToastUtils.showToast(R.string.yk_share_file_max_tip);
                return;
            }
            // The flag is set on the row object itself, so both adapters and the chip bar see the
            // same object.
            memberData.setSelected(isChecked);
            if (memberData.isSelected()) {
                synchronized (dataList) {
                    dataList.add(memberData);
                }
            } else {
                synchronized (dataList) {
                    // remove relies on MemberData.equals, or on the same instance when equals is
                    // not overridden.
                    dataList.remove(memberData);
                }
            }
            currentAdapter().notifyDataSetChanged();
            memberSelector.setItems(dataList);
        } else if (memberData.getState() == MemberData.MEMBER_STATE_DISABLE) {
            String tip = String.format(getString(R.string.yk_contact_disable_member_select_tip), memberData.getName());
            ToastUtils.showText(tip);
        } else if (memberData.getState() == MemberData.MEMBER_STATE_INACTIVATED) {
            String tip = String.format(getString(R.string.yk_contact_inactivited_member_select_tip), memberData.getName());
            ToastUtils.showText(tip);
        }
    }

    @Override
    public void onItemClick(int position) {
        MemberData memberData = (MemberData) currentAdapter().getItem(position);
        if (memberData.getState() == MemberData.MEMBER_STATE_ENABLE) {
            if (checkMode == 15) {
                Intent intent = new Intent(this, TransferMemberActivity.class);
                intent.putExtra("member_data", memberData);
                // CLEAR_TOP with SINGLE_TOP brings back a TransferMemberActivity already in the
                // task instead of stacking a new one.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
            }
        } else if (memberData.getState() == MemberData.MEMBER_STATE_DISABLE) {
            String tip = String.format(getString(R.string.yk_contact_disable_member_select_tip), memberData.getName());
            ToastUtils.showText(tip);
        } else if (memberData.getState() == MemberData.MEMBER_STATE_INACTIVATED) {
            String tip = String.format(getString(R.string.yk_contact_inactivited_member_select_tip), memberData.getName());
            ToastUtils.showText(tip);
        }
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        switch (v.getId()) {
            case R.id.select_container_member_selected_confirm_btn:
                switch (checkMode) {
                    case 1:
                        // With the role row showing, confirm is blocked until a role has been
                        // picked.
                        if (isRoleVisible() && selectedRoleIndex < 0) {
                            ToastUtils.showToast(R.string.tip_select_a_role);
                            return;
                        }
                        // Joins the ids with commas and no trailing one, so ids 3, 7 and 9 give
                        // "3,7,9"; an empty selection gives "".
                        String memberIds = "";
                        for (int i = 0; i < selectedMembers.size(); i++) {
                            if (i == (selectedMembers.size() - 1)) {
                                memberIds += selectedMembers.get(i).getMemberId();
                            } else {
                                memberIds += selectedMembers.get(i).getMemberId() + ",";
                            }
                        }
                        // With the role row hidden no role is sent (0).
                        int roleId = isRoleVisible() ? roles.get(selectedRoleIndex).getId() : 0;
                        // Both the org id and the ent id come from extras, while the enterprise
                        // comes from the library loaded in onCreate.
                        int orgid = getIntent().getIntExtra("org_id", 0);

                        inviter.addMembers(this, library.getEntId(), orgid, memberIds, roleId);
                        break;

                    case 2:
                        memberIds = "";
                        for (int i = 0; i < selectedMembers.size(); i++) {
                            if (i == (selectedMembers.size() - 1)) {
                                memberIds += selectedMembers.get(i).getMemberId();
                            } else {
                                memberIds += selectedMembers.get(i).getMemberId() + ",";
                            }
                        }
                        // Mode 2 takes its ent id from the "ent_id" extra rather than from
                        // library.
                        int departmentId = getIntent().getIntExtra("add_group_member_group_id", 0);
                        int entId = getIntent().getIntExtra("ent_id", 0);

                        inviter.createDepartment(this, entId, departmentId, memberIds);
                        break;

                    case 3:
                        FileItem2 fileItem = getIntent().getParcelableExtra("filedata");
                        int sendFileType = getIntent().getIntExtra("send_file_type", 0);
                        // Mode 3 passes plain member ids on to the permission screen, not the
                        // MemberData objects.
                        ArrayList<Integer> memberids = new ArrayList<>();
                        for (int i = 0; i < selectedMembers.size(); i++) {
                            memberids.add(selectedMembers.get(i).getMemberId());
                        }
                        intent = new Intent(this, EntLibraryFilePermissionsActivity.class);
                        intent.putExtra("filedata", fileItem);
                        intent.putExtra("send_file_type", sendFileType);
                        intent.putExtra("member_ids", memberids);
                        startActivity(intent);
                        break;
                }
                break;

            case R.id.select_container_role_ll:
                intent = new Intent(this, RoleSelectedActivity.class);
                intent.putExtra("role_datas", roles);
                startActivityForResult(intent, 1016);
                break;
        }
    }

    @Override
    public void onItemPicked(MemberBase item) {
        // Runs when a chip is removed from the bar. It clears the row in the list on screen, then
        // drops the member from the shared selection.
        currentAdapter().deselectMember((MemberData) item);
        synchronized (selectedMembers) {
            selectedMembers.remove(item);
        }
        memberSelector.setItems(selectedMembers);
    }

    /**
     * Every exit, including back, returns RESULT_OK with the current selection and role index, so
     * the caller can restore them the next time it opens this screen.
     */
    @Override
    public void finish() {
        Intent intent = new Intent();
        intent.putExtra("member_datas", selectedMembers);
        intent.putExtra("role_selected_item", selectedRoleIndex);

        setResult(RESULT_OK, intent);
        super.finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1016 && resultCode == RESULT_OK) {
            // The index refers to the roles list sent with the request, which matches roleNames
            // because both were built in the same loop.
            selectedRoleIndex = data.getIntExtra("role_selected_item", -1);
            if (selectedRoleIndex > -1) {
                memberSelector.setRoleName(roleNames.get(selectedRoleIndex));
            }
        }
    }

    @Override
    public boolean isRoleVisible() {
        // Only mode 1 shows the role row, and a role index of -2 hides it even then.
        return checkMode == 1 && selectedRoleIndex != -2;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (inviter != null) {
            // Cancelling the tasks also keeps their onPostExecute from running, since AsyncTask
            // calls onCancelled instead of onPostExecute once a task is cancelled.
            inviter.cancelTasks();
        }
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

    private AsyncTask searchTask;
    private String searchKeyword;
    private MemberSelectAdapter searchAdapter;

    @Override
    public void search(String keyword) {
        // An empty query goes back to the main list, and the search list's contents are left as
        // they are.
        if (keyword.isEmpty()) {
            mLl_normalView.setVisibility(View.VISIBLE);
            mLl_searchView.setVisibility(View.GONE);
            return;
        }
        mLl_normalView.setVisibility(View.GONE);
        mLl_searchView.setVisibility(View.VISIBLE);
        mLv_search.setEmptyView(findViewById(R.id.yk_common_empty_view_rl));
        mTv_searchEmpty.setText(R.string.tip_is_loading);
        // Only one search runs at a time, so each keystroke cancels the one before it.
        if (searchTask != null) {
            searchTask.cancel(true);
        }
        // The background task reads this field when it runs, so a newer keyword stored by a later
        // search is what the request uses.
        searchKeyword = keyword;
        if (!CloudUtils.isNetworkAvailable()) {
            mTv_searchEmpty.setText(R.string.tip_net_is_not_available);
        } else {
            searchTask = new AsyncTask<Void, Void, Object>() {
                @Override
                protected Object doInBackground(Void... params) {
                    ArrayList<MemberData> data = new ArrayList<>();
                    // Searches by the library's org id. The last four arguments are passed exactly
                    // as they stand here.
                    RelativeMemberListData memberData = CloudApi.getInstance().getLibraryMembers(library.getOrgId(), 0, searchKeyword, 100, true, true);
                    if (memberData != null) {
                        data = MemberInfo.toMemberDataList(memberData.getMembers());
                        markMemberStates(data);
                    }

                    return data;
                }

                @Override
                protected void onPostExecute(Object o) {
                    super.onPostExecute(o);
                    if (o != null) {
                        ArrayList<MemberData> data = (ArrayList<MemberData>) o;
                        // The search adapter is built once and then refilled, which keeps the same
                        // one attached to mLv_search.
                        if (null == searchAdapter) {
                            searchAdapter = new MemberSelectAdapter(ContactLibraryMemberSelectActivity.this, data, ContactLibraryMemberSelectActivity.this, checkMode != 15, permissionData);
                            searchAdapter.setSearchKeyword(searchKeyword);
                            mLv_search.setAdapter(searchAdapter);
                        } else {
                            searchAdapter.setSearchKeyword(searchKeyword);
                            searchAdapter.setItems(data);
                            searchAdapter.notifyDataSetChanged();
                        }
                        mTv_searchEmpty.setText(R.string.yk_search_empty_view_text);
                        mTv_searchEmptyTip.setVisibility(View.VISIBLE);
                    }
                }
            }.execute();
        }
    }

    @Override
    public void resetSearch() {
        // Selections made in the search list are copied back to the main list's rows, because the
        // two lists hold separate MemberData objects.
        search("");
        syncSelectedStates();
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        search(query);
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        search(newText);
        return false;
    }

    private boolean isNormalViewShown() {
        return mLl_normalView.getVisibility() == View.VISIBLE;
    }

    private MemberSelectAdapter currentAdapter() {
        // Every callback that takes a row position goes through this, so a position from the
        // search list is never used against the main list.
        return isNormalViewShown() ? memberAdapter : searchAdapter;
    }

    private void syncSelectedStates() {
        if (AppConstants.MULTI_SELECT_CHECK_MODES.contains(checkMode)) {
            // Each row is reset, then marked only when its id is found in selectedMembers, so rows
            // unpicked during a search show as cleared.
            for (MemberData member : memberAdapter.getItems()) {
                member.setSelected(false);
                for (MemberData selected : selectedMembers) {
                    if (member.getMemberId() == selected.getMemberId()) {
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
