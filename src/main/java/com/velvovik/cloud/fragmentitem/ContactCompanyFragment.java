/*
 * Shows one enterprise's contact tree (its root groups followed by root-group members sorted by
 * CommonContactStore.MemberComparator) in a pinned-header list, and lets the user pick members
 * when a selection check mode is set. The first lazyLoad starts loadData, which fetches the groups
 * and the first member page on a background task and builds the PinnedMemberAdapter. Scrolling to
 * the footer and stopping triggers loadNextPage, which fetches the next 500 members at a larger
 * offset and appends them. Selection state is shared with the host activity through
 * SelectContainerView.SelectDataSource: applySelection marks fetched rows from the activity's
 * lists, and onSelectChanged, onItemPicked and onActivityResult keep selectedMembers and the
 * activity in step.
 */
package com.velvovik.cloud.fragmentitem;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.velvovik.cloud.R;
import com.velvovik.cloud.activitys.ContactCompanyActivity;
import com.velvovik.cloud.activitys.TransferMemberActivity;
import com.velvovik.cloud.adapter.PinnedMemberAdapter;
import com.velvovik.cloud.data.EnterpriseInfo;
import com.velvovik.cloud.data.FileItem2;
import com.velvovik.cloud.data.GroupData;
import com.velvovik.cloud.data.MemberData;
import com.velvovik.cloud.manager.ContactMemberFetcher;
import com.velvovik.cloud.manager.CommonContactStore;
import com.velvovik.cloud.manager.MountDataBaseManager;
import com.velvovik.cloud.util.CloudUtils;
import com.velvovik.cloud.util.DialogHelper;
import com.velvovik.cloud.views.SelectContainerView;
import com.velvovik.library.exception.ServerException;
import com.velvovik.cloud.data.MemberBase;
import com.velvovik.library.util.ToastUtils;

import java.util.ArrayList;
import java.util.Collections;

import za.co.immedia.pinnedheaderlistview.PinnedHeaderListView;

/**
 * Acts as the adapter's listener for row taps and check changes, and as a selection listener of
 * the host activity, which removes picks through onItemPicked.
 */
public class ContactCompanyFragment extends BaseFragment implements PinnedMemberAdapter.OnMemberActionListener,SelectContainerView.SelectListener{
    private PinnedHeaderListView listView;
    private PinnedMemberAdapter adapter;
    private View networkEmptyView;
    private TextView emptyText;
    private View footerView;

    /**
     * Kept so onDetach can cancel the initial load and any next-page load.
     */
    private AsyncTask loadTask;
    private AsyncTask moreTask;

    /**
     * Modes 1, 2 and 3 are the ones in which selectedMembers is synced with the host activity; in
     * mode 15, members already in the dialog are disabled and enabled members open a transfer
     * screen; in mode 0, member and group taps do nothing.
     */
    private int checkMode = 0;
    private int entId = -1;
    /**
     * Members picked in this fragment. In selection modes it is replaced by the activity's list on
     * load and on a repeat lazyLoad, and by a fresh copy of the returned list in onActivityResult.
     */
    private ArrayList<MemberBase> selectedMembers = new ArrayList<MemberBase>();

    /**
     * Offset of the last member page requested. Pages hold 500 members, so it goes 0, 500, 1000
     * and so on, and reload resets it to 0.
     */
    private int pageOffset = 0;
    /**
     * True while a next-page request is in flight. onScroll keeps shouldLoadMore false during that
     * time, so one scroll cannot start two requests.
     */
    private boolean loadingMore = false;
    /**
     * Cleared when a page returns fewer than 500 members, which ends paging until reload.
     */
    private boolean hasMore = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View mView = inflater.inflate(R.layout.contact_company_fragment, null);
        initViews(mView);
        return mView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    private void initViews(View mView) {
        listView = (PinnedHeaderListView) mView.findViewById(R.id.contact_company_list);
        View yk_empty_view_ll = mView.findViewById(R.id.empty_ll);
        // The empty view shows emptyText, whose message the loading code switches between loading,
        // no network, server failure and no members.
        listView.setEmptyView(yk_empty_view_ll);
        emptyText = (TextView) yk_empty_view_ll.findViewById(R.id.empty);

        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        // The network-error part of the empty view. loadData shows it only when no connection is
        // available, and lazyLoad hides it again.
        networkEmptyView = yk_empty_view_ll.findViewById(R.id.yk_internet_empty_view_rl);
        networkEmptyView.setVisibility(View.GONE);

        // The footer is added before any adapter is set and stays hidden until a page load starts;
        // removeFooter and addFooter detach and reattach it as paging ends and restarts.
        footerView = this.getActivity().getLayoutInflater().inflate(R.layout.message_footer, null);
        listView.addFooterView(footerView);
        footerView.setVisibility(View.GONE);
        // Paging is decided in two steps: onScroll records whether the last row is visible, and
        // the request is made only when scrolling settles to idle, so a fling past the end loads
        // one page after it stops.
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            private boolean shouldLoadMore;
            private int scrollState;

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                this.scrollState = scrollState;
                loadMoreIfIdle();
            }

            @Override public void onScroll(AbsListView view, int firstVisibleItem,
                                           int visibleItemCount, int totalItemCount) {
                // Only lists longer than the screen page, so a first page that fits on screen
                // never triggers loadMore.
                boolean enabled = totalItemCount > visibleItemCount;
                if (!loadingMore && enabled) {
                    if (hasMore) {
                        if (listView != null && listView.getAdapter() != null) {
                            // getAdapter on a list with a footer returns a wrapper that counts the
                            // footer, so count - 1 is the footer row while it is attached.
                            shouldLoadMore =
                                    (listView.getLastVisiblePosition() == (listView
                                            .getAdapter().getCount() - 1));
                        }
                    } else {
                        shouldLoadMore = false;
                    }
                } else {
                    shouldLoadMore = false;
                }
            }

            private void loadMoreIfIdle() {
                if (scrollState == ListView.OnScrollListener.SCROLL_STATE_IDLE && shouldLoadMore) {
                    loadMore();
                }
            }
        });
        ((SelectContainerView.SelectDataSource) getActivity()).addListener(this,ContactCompanyFragment.class.getSimpleName());
    }

    /**
     * Should be called before the first lazyLoad, because loadData reads entId and the adapter is
     * built with checkMode.
     */
    public void setMode(int checkMode, int entId) {
        this.checkMode = checkMode;
        this.entId = entId;
    }

    @Override
    public void lazyLoad() {
        // The first call, or the first after reload, fetches from the server; isAdded guards the
        // view and resource access while the fragment is not attached.
        if (!this.isDataLoaded) {
            if (isAdded()) {
                emptyText.setText(R.string.tip_is_loading);
                networkEmptyView.setVisibility(View.GONE);
                loadData(0, entId);
            }
        } else {
            // Later calls in selection modes re-sync the check flags of rows already loaded with
            // the activity's current selection, which may have changed on another page.
            if (checkMode == 1 || checkMode == 3 || checkMode == 2) {
                if (getActivity() instanceof SelectContainerView.SelectDataSource) {
                    selectedMembers = ((SelectContainerView.SelectDataSource) getActivity()).getSelectedItems();
                    if (adapter != null) {
                        for (Object object : adapter.getFirstSectionItems()) {
                            if (object instanceof MemberData) {
                                MemberData temp = (MemberData) object;
                                if (selectedMembers.size() > 0) {
                                    // A mismatch clears the flag, and a match sets it and stops,
                                    // so the row ends selected only if its id is in the list; for
                                    // example, ids [4, 7] checked against row 7 give false, then
                                    // true.
                                    for (MemberBase member : selectedMembers) {
                                        if (temp.getMemberId() == ((MemberData) member).getMemberId()) {
                                            temp.setSelected(true);
                                            break;
                                        } else {
                                            temp.setSelected(false);
                                        }
                                    }
                                } else {
                                    temp.setSelected(false);
                                }
                            }
                        }
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * orgId chooses the root groups to read (lazyLoad passes 0). The parameter entId shadows the
     * field, while onPostExecute reads the field for the enterprise header.
     */
    public void loadData(int orgId, int entId) {
        // Without a connection nothing is fetched and isDataLoaded stays false, so the next
        // lazyLoad tries again.
        if (!CloudUtils.isNetworkAvailable()) {
            emptyText.setText(R.string.tip_net_is_not_available);
            networkEmptyView.setVisibility(View.VISIBLE);
            DialogHelper.showNetUnavailable();
            return;
        }

        loadTask = new AsyncTask<Void, Void, Object>() {
            @Override
            protected Object doInBackground(Void... params) {
                SparseArray<ArrayList<MemberBase>> temps = new SparseArray<ArrayList<MemberBase>>();
                try {
                    ArrayList<GroupData> groups = ContactMemberFetcher.getInstance().getRootGroups(orgId,entId);
                    // Reads the member page at pageOffset, which is 0 on the first load and after
                    // reload.
                    ArrayList<MemberData> root_team = ContactMemberFetcher.getInstance().getRootGroupMembers(orgId,entId,pageOffset);

                    // If either list comes back null, the SparseArray stays empty and the adapter
                    // is still built with no rows, so the empty view shows the no-member text.
                    if (groups != null && root_team != null) {
                        // Sets selection flags on the background thread so rows arrive already
                        // marked.
                        applySelection(root_team);
                        ArrayList<MemberBase> contacts = new ArrayList<MemberBase>();
                        Collections.sort(root_team, new CommonContactStore.MemberComparator());
                        // Groups come before members in one list stored under the single key
                        // entId.
                        contacts.addAll(groups);
                        contacts.addAll(root_team);
                        if (temps.get(entId) == null) {
                            temps.put(entId, contacts);
                        }
                    }
                } catch (ServerException e) {
                    e.printStackTrace();
                    return null;
                }
                // If the task was cancelled or the request failed, null is returned so
                // onPostExecute leaves isDataLoaded false and a later lazyLoad tries again.
                return isCancelled() ? null : temps;
            }

            @Override
            protected void onPostExecute(Object object) {
                super.onPostExecute(object);
                if (object != null) {
                    SparseArray<ArrayList<Object>> temp = (SparseArray<ArrayList<Object>>) object;
                    ArrayList<EnterpriseInfo> entInfs = new ArrayList<EnterpriseInfo>();
                    // The adapter gets one enterprise header, the one for the field entId, read
                    // from the local mount database.
                    entInfs.add(MountDataBaseManager.getInstance().getEntById(ContactCompanyFragment.this.entId));
                    adapter = new PinnedMemberAdapter(ContactCompanyFragment.this.getActivity(), entInfs, temp,checkMode,ContactCompanyFragment.this);
                    listView.setAdapter(adapter);
                    isDataLoaded = true;
                    // In selection modes the fragment takes the activity's selection list, so
                    // later check changes start from the activity's picks.
                    if ((checkMode == 1 || checkMode == 3 || checkMode == 2) && getActivity() instanceof SelectContainerView.SelectDataSource) {
                        selectedMembers = ((SelectContainerView.SelectDataSource) getActivity()).getSelectedItems();
                    }
                    emptyText.setText(R.string.yk_empty_view_no_member_text);
                } else {
                    emptyText.setText(R.string.tip_connect_server_failed);
                }
            }
        }.execute();
    }

    /**
     * The guards in removeFooter and addFooter keep the footer attached at most once. It is
     * removed when the last page arrives and reattached by reload.
     */
    private void removeFooter() {
        if (listView != null && listView.getFooterViewsCount() > 0) {
            listView.removeFooterView(footerView);
        }
    }

    private void addFooter() {
        if (listView != null && listView.getFooterViewsCount() == 0) {
            listView.addFooterView(footerView);
        }
    }

    /**
     * 加载更多
     */
    private void loadMore() {
        // Does nothing once hasMore is false; otherwise it shows the footer as a progress row
        // while the page loads.
        if (hasMore) {
            loadingMore = true;
            footerView.setVisibility(View.VISIBLE);
            loadNextPage();
        }
    }

    private void loadNextPage() {
        // The offset moves forward before the request is sent, so doInBackground reads the new
        // value; for example, the second page asks for members from 500.
        pageOffset += 500;
        moreTask = new AsyncTask<Void, Void, Object>() {
            @Override
            protected Object doInBackground(Void... params) {
                ArrayList<MemberData> members = new ArrayList<MemberData>();
                try {
                    // Always reads root-group members with orgId 0, the same value lazyLoad passes
                    // for the first page.
                    members = ContactMemberFetcher.getInstance().getRootGroupMembers(0,entId,pageOffset);
                   if(members!=null){
                       applySelection(members);
                   }
                } catch (ServerException e) {
                    e.printStackTrace();
                    members = null;
                }
                return members;
            }

            @Override
            protected void onPostExecute(Object result) {
                super.onPostExecute(result);
                if (result != null) {
                    ArrayList<MemberData> members = (ArrayList<MemberData>) result;
                    if (adapter != null) {
                        // A page shorter than 500 is taken as the last one; for example, 320
                        // members set hasMore to false and detach the footer, so no further scroll
                        // loads.
                        if (members.size() < 500) {
                            hasMore = false;
                            removeFooter();
                        }
                        adapter.addMembers(members);
                        adapter.notifyDataSetChanged();
                        // loadingMore is reset here or after a failed request. If the adapter is
                        // null, it stays true and scrolling will not request again until reload().
                        loadingMore = false;
                        footerView.setVisibility(View.GONE);
                    }
                } else {
                    // A failed request gives back its offset so the same page is asked for again.
                    pageOffset -= 500;
                    loadingMore = false;
                    footerView.setVisibility(View.GONE);
                }
            }
        }.execute();
    }

    /**
     * Runs inside both background tasks on the fetched list before it reaches the adapter, and
     * leaves the list unchanged unless the host activity is a SelectDataSource. In modes 1, 2 and
     * 3 it sets the selected flag for ids in the activity's selected items and the checked flag
     * for ids in its member items; in mode 15 it disables member-item ids instead. Matching is by
     * member id, so separate objects for the same member still match.
     */
    private void applySelection(ArrayList<MemberData> members) {
        Activity activity = getActivity();
        if (!(activity instanceof SelectContainerView.SelectDataSource)) {
            return;
        }
        SelectContainerView.SelectDataSource source = (SelectContainerView.SelectDataSource) activity;
        if (checkMode == 1 || checkMode == 3 || checkMode == 2) {
            ArrayList<MemberBase> selected = source.getSelectedItems();
            if (selected.size() > 0) {
                for (MemberData member : members) {
                    for (Object object : selected) {
                        // Each selected item is cast to MemberData, so the activity's selected
                        // list must hold only MemberData.
                        if (member.getMemberId() == ((MemberData) object).getMemberId()) {
                            member.setSelected(true);
                            break;
                        }
                    }
                }
            }

            // 对话框中已有的成员标记为已勾选
            ArrayList dialogMembers = source.getMemberItems();
            if (dialogMembers != null && dialogMembers.size() > 0) {
                for (MemberData dialogMember : (ArrayList<MemberData>) dialogMembers) {
                    for (MemberData member : members) {
                        if (dialogMember.getMemberId() == member.getMemberId()) {
                            member.setChecked(true);
                            break;
                        }
                    }
                }
            }
        } else if (checkMode == 15) {
            ArrayList dialogMembers = source.getMemberItems();
            if (dialogMembers != null && dialogMembers.size() > 0) {
                for (MemberData dialogMember : (ArrayList<MemberData>) dialogMembers) {
                    for (MemberData member : members) {
                        if (dialogMember.getMemberId() == member.getMemberId()) {
                            // In mode 15, members already in the dialog get state 0, which
                            // onItemClick treats as a member that cannot be picked.
                            member.setState(MemberData.MEMBER_STATE_DISABLE);
                            break;
                        }
                    }
                }
            }
        }
    }

    @Override
    public void reload() {
        // Paging state is reset only when data was already loaded, and the footer is reattached in
        // case the last page removed it; before the first load, reload just runs lazyLoad.
        if (this.isDataLoaded) {
            this.isDataLoaded = false;
            pageOffset=0;
            loadingMore=false;
            hasMore=true;
            addFooter();
        }
        lazyLoad();
    }

    @Override
    public void onItemClick(PinnedMemberAdapter adapter, View view, int position, int section) {
        // Taps before the first load finishes are ignored.
        if (this.adapter != null) {
            Object itemObject = this.adapter.getItem(section, position);
            // A group tap opens the same contact screen one level down, but only when checkMode is
            // above 0; in mode 0 it does nothing.
            if (itemObject instanceof GroupData) {
                GroupData group = (GroupData) itemObject;
                Intent subIntent = new Intent(getActivity(), ContactCompanyActivity.class);
                if (checkMode > 0) {
                    ArrayList<MemberBase> dialogMembers = ((SelectContainerView.SelectDataSource) getActivity()).getMemberItems();
                    if (checkMode == 3) {
                        FileItem2 source = ((SelectContainerView.SelectDataSource) getActivity()).getFileData();
                        int sendFileType = getActivity().getIntent().getIntExtra("send_file_type", 0);
                        subIntent.putExtra("filedata", source);
                        subIntent.putExtra("send_file_type", sendFileType);
                    }
                    if (checkMode == 1) {
                        int selectMode = ((SelectContainerView.SelectDataSource) getActivity()).getSelectMode();
                        subIntent.putExtra("org_id", ((SelectContainerView.SelectDataSource) getActivity()).getSourceType());
                        subIntent.putExtra("role_selected_item", selectMode);
                    }
                    if (checkMode == 2) {
                        subIntent.putExtra("add_group_member_group_id", ((SelectContainerView.SelectDataSource) getActivity()).getEntId());
                    }
                    // These extras are sent in every mode (the group, its enterprise, this
                    // fragment's picks and the members already in the dialog), so the next level
                    // can show the same state.
                    subIntent.putExtra("group_data", group);
                    subIntent.putExtra("ent_id", group.getEntId());
                    subIntent.putExtra("member_datas", selectedMembers);
                    subIntent.putExtra("check_mode", checkMode);
                    subIntent.putExtra("member_in_dialog", dialogMembers);
                    // Started from the activity with request 1019, so the result reaches the
                    // activity; onActivityResult here handles 1019 when it is passed on, as
                    // ContactFragment does for its pages.
                    getActivity().startActivityForResult(subIntent, 1019);
                }
            } else {
                // Any item that is not a group is cast to MemberData.
                MemberData temp = (MemberData) itemObject;
                if (checkMode > 0) {
                    // Member taps act only in mode 15 on enabled members, opening the transfer
                    // screen; disabled or inactivated members get a toast naming them.
                    if (temp.getState() == MemberData.MEMBER_STATE_ENABLE) {
                        if (checkMode == 15) {
                            Intent intent = new Intent(getActivity(), TransferMemberActivity.class);
                            intent.putExtra("member_data", temp);
                            // CLEAR_TOP with SINGLE_TOP reuses a running TransferMemberActivity
                            // and drops the screens above it instead of stacking a new copy.
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            startActivity(intent);
                        }
                    } else if (temp.getState() == MemberData.MEMBER_STATE_DISABLE) {
                        ToastUtils.showToast(String.format(getString(R.string.yk_contact_disable_member_select_tip, temp.getName())));
                    } else if (temp.getState() == MemberData.MEMBER_STATE_INACTIVATED) {
                        ToastUtils.showToast(String.format(getString(R.string.yk_contact_inactivited_member_select_tip), temp.getName()));
                    }
                }
            }
        }
    }

    @Override
    public void onSelectChanged(boolean selected, int position) {
        // position is taken as an index into section 0.
        MemberData memberData = (MemberData) adapter.getItem(0, position);
        if (memberData.getState() == MemberData.MEMBER_STATE_ENABLE) {
            // In mode 3 at most 9 members can be picked: with 9 already selected, a tenth check
            // shows a toast and is refused, while unchecking is always allowed.
            if (checkMode == 3 && selected && selectedMembers.size() >= 9) {
                ToastUtils.showToastRes(R.string.yk_share_file_max_tip);
                return;
            }
            // After the flag changes, the whole list is pushed back to the activity so its
            // selection view matches.
            memberData.setSelected(selected);
            adapter.notifyDataSetChanged();
            if (memberData.isSelected()) {
                selectedMembers.add(memberData);

            } else {
                selectedMembers.remove(memberData);
            }
            ((SelectContainerView.SelectDataSource) getActivity()).setItems(selectedMembers);
        } else if (memberData.getState() == MemberData.MEMBER_STATE_DISABLE) {
            ToastUtils.showToast(String.format(getString(R.string.yk_contact_disable_member_select_tip, memberData.getName())));
        } else if (memberData.getState() == MemberData.MEMBER_STATE_INACTIVATED) {
            ToastUtils.showToast(String.format(getString(R.string.yk_contact_inactivited_member_select_tip), memberData.getName()));
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Handles the 1019 result from group taps: the returned list becomes the new selection,
        // and each loaded row is re-flagged by id, so ids not in the list end unselected.
        if (requestCode == 1019 && resultCode == Activity.RESULT_OK) {
            ArrayList<MemberData> returnMembers = data.getParcelableArrayListExtra("member_datas");
            ArrayList<MemberBase> newSelectedMembers = new ArrayList<MemberBase>();
            // Copying into a new list means later adds and removes do not change the list read
            // from the Intent.
            newSelectedMembers.addAll(returnMembers);
            selectedMembers = newSelectedMembers;
            if (adapter != null) {
                for (Object object : adapter.getFirstSectionItems()) {
                    if (object instanceof MemberData) {
                        MemberData temp = (MemberData) object;
                        temp.setSelected(false);
                        for (MemberData member : returnMembers) {
                            if (temp.getMemberId() == member.getMemberId()) {
                                temp.setSelected(true);
                                break;
                            } else {
                                temp.setSelected(false);
                            }
                        }
                    }
                }
                adapter.notifyDataSetChanged();

            }
        }
    }

    @Override
    public void onItemPicked(MemberBase picked) {
        if(adapter!=null){
            adapter.deselectMember((MemberData)picked);
            selectedMembers.remove(picked);
            ((SelectContainerView.SelectDataSource) getActivity()).setItems(selectedMembers);
        }
    }

    @Override
    public void onDetach() {
        // A cancelled AsyncTask does not run onPostExecute, so neither task touches the views or
        // the adapter after detach.
        super.onDetach();
        if (loadTask != null) {
            loadTask.cancel(true);
        }

        if (moreTask != null) {
            moreTask.cancel(true);
        }
    }
}
