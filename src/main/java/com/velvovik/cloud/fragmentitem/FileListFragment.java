/*
 * Shows a group's common contacts as a selectable member list for a host activity that must
 * implement SelectContainerView.SelectDataSource, which owns the shared selection.
 * onActivityCreated calls refresh, whose first pass reads the contacts from CommonContactStore on
 * a background task, marks them against the activity's selected and member items, and binds a
 * GroupMemberAdapter. It then starts loadMembersFromServer, which refreshes the contacts from the
 * server and reloads the store into the same adapter. Later refresh calls only resync selection
 * flags from the activity. Checkbox changes, removals from the container and a 1019 activity
 * result all update selectedMembers and push it back with setItems, and onDetach cancels both
 * tasks.
 */
package com.velvovik.cloud.fragmentitem;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.velvovik.cloud.AppConstants;
import com.velvovik.cloud.R;
import com.velvovik.cloud.activitys.TransferMemberActivity;
import com.velvovik.cloud.adapter.GroupMemberAdapter;
import com.velvovik.cloud.data.EnterpriseInfo;
import com.velvovik.cloud.data.MemberData;
import com.velvovik.cloud.manager.CommonContactStore;
import com.velvovik.cloud.manager.ContactMemberFetcher;
import com.velvovik.cloud.manager.MountDataBaseManager;
import com.velvovik.cloud.util.CloudUtils;
import com.velvovik.cloud.util.DialogHelper;
import com.velvovik.cloud.views.SelectContainerView;
import com.velvovik.cloud.data.MemberBase;
import com.velvovik.library.data.SelectionListener;
import com.velvovik.library.exception.ServerException;
import com.velvovik.library.util.ToastUtils;

import java.util.ArrayList;

public class FileListFragment extends BaseFragment implements SelectContainerView.SelectListener, SelectionListener {

    /**
     * selectType decides how members are marked and what taps do, and entId picks which contacts
     * are loaded; both must be set through setSelectType before onActivityCreated triggers the
     * first load.
     */
    private int selectType = 0;
    private int entId = -1;

    /**
     * Kept so onDetach can cancel them.
     */
    private AsyncTask loadTask, memberTask;

    private ListView listView;
    private TextView emptyText;

    private GroupMemberAdapter memberAdapter;
    /**
     * Local copy of the selection; refresh and markSelected replace it from the activity, and it
     * is sent back to the activity after each change.
     */
    private ArrayList<MemberBase> selectedMembers = new ArrayList<MemberBase>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.contact_common_fragment, null);

        initViews(view);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        refresh();
    }

    /**
     * Casts the host activity to SelectDataSource and registers this fragment as a listener keyed
     * by its simple class name; a host that does not implement it fails with a ClassCastException.
     */
    private void initViews(View view) {
        listView = (ListView) view.findViewById(R.id.list);
        listView.setEmptyView(view.findViewById(R.id.empty_ll));
        emptyText = (TextView) view.findViewById(R.id.empty);

        ((SelectContainerView.SelectDataSource) getActivity()).addListener(this, FileListFragment.class.getSimpleName());
    }


    /**
     * Has no effect on an adapter already built; once loaded is true, call reload to apply a new
     * enterprise.
     */
    public void setSelectType(int selectType, int entId) {
        this.selectType = selectType;
        this.entId = entId;
    }

    private void loadMembersFromServer() {
        // Without a network a dialog is shown, and the list keeps the contacts already read from
        // the store.
        if (!CloudUtils.isNetworkAvailable()) {
            DialogHelper.showNetUnavailable();
            return;
        }

        memberTask = new AsyncTask<Void, Void, Object>() {
            @Override
            protected Object doInBackground(Void... voids) {
                try {
                    // A ServerException is only logged, so the store is still read and whatever it
                    // already holds is shown.
                    ContactMemberFetcher.getInstance().refreshCommonMembers();
                } catch (ServerException e) {
                    e.printStackTrace();
                }
                // Returns null after cancellation, so no list reaches the adapter.
                return isCancelled() ? null : CommonContactStore.getInstance().getCommonContacts(entId);
            }

            @Override
            protected void onPostExecute(Object object) {
                super.onPostExecute(object);
                if (object != null) {
                    ArrayList<MemberData> memberDatas = (ArrayList<MemberData>) object;
                    markSelected(memberDatas);
                    // Only updates an adapter built by refresh; this task never creates one.
                    if (memberAdapter != null) {
                        memberAdapter.setMembers(memberDatas);
                        memberAdapter.notifyDataSetChanged();
                    }
                }
                // Replaces the loading text whether or not a list came back.
                emptyText.setText(R.string.yk_empty_view_no_member_text);
            }
        }.execute();
    }

    @Override
    public void refresh() {

        // The first pass loads data; once loaded is true, refresh only resyncs selection flags.
        if (!loaded) {
            // isAdded guards the getActivity() calls made by markSelected and the adapter when the
            // task finishes.
            if (isAdded()) {
                emptyText.setText(R.string.tip_is_loading);
                loadTask = new AsyncTask<Void, Void, Object>() {
                    @Override
                    protected Object doInBackground(Void... voids) {
                        return CommonContactStore.getInstance().getCommonContacts(entId);
                    }

                    @Override
                    protected void onPostExecute(Object object) {
                        super.onPostExecute(object);
                        if (isCancelled())
                            return;

                        if (object != null) {
                            ArrayList<MemberData> memberDatas = (ArrayList<MemberData>) object;
                            markSelected(memberDatas);

                            // The enterprise info is looked up by the same entId and given to
                            // the adapter with selectType, and this fragment serves as its
                            // selection listener.
                            EnterpriseInfo entInfo = MountDataBaseManager.getInstance().getEntById(entId);
                            memberAdapter = new GroupMemberAdapter(getActivity(), memberDatas, selectType, FileListFragment.this, entInfo);
                            listView.setAdapter(memberAdapter);
                            // loaded is set only when the store returned a list, so after a null
                            // result the next refresh does a full load again.
                            loaded = true;

                            emptyText.setText(R.string.yk_empty_view_no_member_text);
                        }

                        // Starts the server refresh after the local pass, whether or not the store
                        // returned a list.
                        loadMembersFromServer();
                    }
                }.execute();
            }

        } else if (AppConstants.SELECTABLE_TYPES.contains(selectType)
                && getActivity() instanceof SelectContainerView.SelectDataSource) {
            //监听到父容器变化，刷新list
            selectedMembers = ((SelectContainerView.SelectDataSource) getActivity()).getSelectedItems();
            // Each adapter member ends up selected exactly when its id appears in selectedMembers.
            // Example: with selected ids 3 and 7, member 7 is set false on 3, then true on 7, and
            // the loop breaks; member 5 is set false twice.
            if (memberAdapter != null) {
                for (Object object : memberAdapter.getMembers()) {
                    if (object instanceof MemberData) {
                        MemberData memberData = (MemberData) object;
                        if (selectedMembers.size() > 0) {
                            for (MemberBase member : selectedMembers) {
                                // Each selected MemberBase is cast to MemberData, so the
                                // activity's selection must hold only MemberData.
                                if (memberData.getMemberId() == ((MemberData) member).getMemberId()) {
                                    memberData.setSelected(true);
                                    break;
                                } else {
                                    memberData.setSelected(false);
                                }
                            }
                        } else {
                            memberData.setSelected(false);
                        }
                    }
                }
                memberAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Runs on each freshly loaded list before it reaches the adapter. For selectable types it sets
     * selected flags from the activity's selected items and checked flags from its member items.
     * For type 15 it sets state 0 on members already among the activity's member items, which
     * onItemSelectChanged and onItemClick then treat as not selectable. Matching is by member id
     * and stops at the first match, so a duplicate id in the list is marked only once.
     */
    private void markSelected(ArrayList<MemberData> memberDatas) {
        if (AppConstants.SELECTABLE_TYPES.contains(selectType)) {

            selectedMembers = ((SelectContainerView.SelectDataSource) getActivity()).getSelectedItems();
            if (selectedMembers != null && selectedMembers.size() > 0) {
                for (Object object : selectedMembers) {
                    for (int i = 0; i < memberDatas.size(); i++) {
                        if (((MemberData) object).getMemberId() == memberDatas.get(i).getMemberId()) {
                            memberDatas.get(i).setSelected(true);
                            break;
                        }
                    }
                }
            }

            ArrayList<MemberData> checkedItems = ((SelectContainerView.SelectDataSource) getActivity()).getMemberItems();
            if (checkedItems != null && checkedItems.size() > 0) {
                for (MemberData member : checkedItems) {
                    for (int i = 0; i < memberDatas.size(); i++) {
                        if (member.getMemberId() == memberDatas.get(i).getMemberId()) {
                            memberDatas.get(i).setChecked(true);
                            break;
                        }
                    }
                }
            }
        } else if (selectType == 15) {
            ArrayList<MemberData> checkedItems = ((SelectContainerView.SelectDataSource) getActivity()).getMemberItems();
            for (MemberData member : checkedItems) {
                for (int i = 0; i < memberDatas.size(); i++) {
                    if (member.getMemberId() == memberDatas.get(i).getMemberId()) {
                        memberDatas.get(i).setState(MemberData.MEMBER_STATE_DISABLE);
                        break;
                    }
                }
            }
        }
    }

    @Override
    public void reload() {
        // Clearing loaded makes refresh rebuild the adapter from the store and then from the
        // server.
        if (loaded)
            loaded = false;
        refresh();
    }

    @Override
    public void onSelectChanged(boolean isChecked, int groupPosition) {
        MemberData memberData = (MemberData) memberAdapter.getItem(groupPosition);
        // Only members with state 1 can change selection; others get a tip naming the member.
        if (memberData.getState() == MemberData.MEMBER_STATE_ENABLE) {
            // sharing allows at most 9 members
            if (selectType == 3 && isChecked && selectedMembers.size() >= 9) {
                // With 9 already selected, checking a tenth shows this tip and leaves it
                // unselected; unchecking is never blocked.
                ToastUtils.showToast(R.string.yk_share_file_max_tip);
            } else {
                memberData.setSelected(isChecked);
                memberAdapter.notifyDataSetChanged();

                if (memberData.isSelected()) {
                    // The whole list is pushed to the activity after each change so its container
                    // matches.
                    selectedMembers.add(memberData);
                } else {
                    // remove finds the entry through MemberData's equals.
                    selectedMembers.remove(memberData);
                }
                ((SelectContainerView.SelectDataSource) getActivity()).setItems(selectedMembers);
            }
        } else {
            ToastUtils.showToastText(String.format(getString(R.string.yk_contact_disable_member_select_tip, memberData.getName())));
        }
    }

    @Override
    public void onItemClick(int position) {
        MemberData memberData = (MemberData) memberAdapter.getItem(position);
        if (memberData.getState() == MemberData.MEMBER_STATE_ENABLE) {
            // Only type 15 acts on a tap, by opening TransferMemberActivity for the member;
            // CLEAR_TOP with SINGLE_TOP reuses an existing instance in the task instead of
            // stacking a new one.
            if (selectType == 15) {
                Intent intent = new Intent(getActivity(), TransferMemberActivity.class);
                intent.putExtra("member_data", memberData);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
            }
        } else {
            ToastUtils.showToastText(String.format(getString(R.string.yk_contact_disable_member_select_tip, memberData.getName())));
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 1019 returns a full selection, which replaces selectedMembers; the adapter flags
        // are then resynced with the same match-by-id loop as refresh.
        if (requestCode == 1019 && resultCode == Activity.RESULT_OK) {
            ArrayList<MemberData> memberDatas = data.getParcelableArrayListExtra("member_datas");
            ArrayList<MemberBase> changeList = new ArrayList<MemberBase>();
            changeList.addAll(memberDatas);
            selectedMembers = changeList;

            if (memberAdapter != null) {
                for (Object member : memberAdapter.getMembers()) {
                    if (member instanceof MemberData) {
                        MemberData memberData = (MemberData) member;
                        memberData.setSelected(false);
                        for (MemberData selectedMember : memberDatas) {
                            if (memberData.getMemberId() == selectedMember.getMemberId()) {
                                memberData.setSelected(true);
                                break;
                            } else {
                                memberData.setSelected(false);
                            }
                        }
                    }
                }
                memberAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onItemPicked(MemberBase memberData) {
        // Runs when a member is removed from the selection container: the adapter deselects it and
        // the shortened list goes back to the activity. Nothing happens before the adapter exists.
        if (memberAdapter != null) {
            memberAdapter.deselectMember((MemberData) memberData);
            selectedMembers.remove(memberData);
            ((SelectContainerView.SelectDataSource) getActivity()).setItems(selectedMembers);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        if (loadTask != null) {
            // cancel(true) interrupts the background work, and a cancelled AsyncTask skips
            // onPostExecute, so neither task touches views or getActivity() after detach.
            loadTask.cancel(true);
        }

        if (memberTask != null) {
            memberTask.cancel(true);
        }
    }
}
