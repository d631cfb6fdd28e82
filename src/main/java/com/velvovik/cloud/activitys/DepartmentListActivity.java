/*
 * The shared part of ContactCompanyActivity and EntDepartmentActivity: one department of the
 * enterprise contacts (group, in the enterprise entId) whose sub-departments and first page of
 * members are read off the main thread into a PinnedMemberAdapter of the subclass's checkMode.
 * The subclass sets listView and emptyText before it calls loadGroup.
 */
package com.velvovik.cloud.activitys;

import android.os.AsyncTask;
import android.util.SparseArray;
import android.widget.TextView;

import com.velvovik.cloud.R;
import com.velvovik.cloud.adapter.PinnedMemberAdapter;
import com.velvovik.cloud.data.EnterpriseInfo;
import com.velvovik.cloud.data.GroupData;
import com.velvovik.cloud.data.ItemListData;
import com.velvovik.cloud.data.MemberData;
import com.velvovik.cloud.data.MemberListData;
import com.velvovik.cloud.manager.CommonContactStore;
import com.velvovik.cloud.manager.MountDataBaseManager;
import com.velvovik.cloud.util.CloudApi;
import com.velvovik.library.activitys.ToolbarActivity;
import com.velvovik.library.util.TextFormatter;

import java.util.ArrayList;
import java.util.Collections;

import za.co.immedia.pinnedheaderlistview.PinnedHeaderListView;

abstract class DepartmentListActivity extends ToolbarActivity implements PinnedMemberAdapter.OnMemberActionListener {

    /**
     * Members asked for in one request.
     */
    private static final int PAGE_SIZE = 500;

    PinnedHeaderListView listView;
    TextView emptyText;
    PinnedMemberAdapter adapter;

    GroupData group;
    int entId;
    /**
     * The adapter's mode; 0 browses.
     */
    int checkMode;
    private AsyncTask loadTask;

    /**
     * Reads the sub-departments and the first page of members, off the main thread, in place of
     * a load still running.
     */
    void loadGroup() {
        if (!TextFormatter.isNetworkAvailable()) {
            emptyText.setText(R.string.tip_net_is_not_available);
            return;
        }
        if (loadTask != null) {
            loadTask.cancel(true);
        }
        emptyText.setText(R.string.tip_is_loading);
        loadTask = new AsyncTask<Void, Void, ArrayList<Object>>() {
            @Override
            protected ArrayList<Object> doInBackground(Void... params) {
                ItemListData groups = CloudApi.getInstance().getGroupList(entId, group.getId());
                MemberListData members = CloudApi.getInstance().getGroupMembers(entId, group.getId(), 0, PAGE_SIZE, "", 0);
                if (groups == null || groups.getCode() != 200 || members == null || members.getCode() != 200) {
                    return null;
                }
                ArrayList<MemberData> memberList = members.getList();
                markMembers(memberList);
                Collections.sort(memberList, new CommonContactStore.MemberComparator());
                ArrayList<Object> items = new ArrayList<>();
                items.addAll(groups.getItems());
                items.addAll(memberList);
                return items;
            }

            @Override
            protected void onPostExecute(ArrayList<Object> items) {
                if (isCancelled()) {
                    return;
                }
                if (items == null) {
                    emptyText.setText(R.string.tip_connect_server_failed);
                    return;
                }
                ArrayList<EnterpriseInfo> sections = new ArrayList<>();
                sections.add(MountDataBaseManager.getInstance().getEntById(entId));
                SparseArray<ArrayList<Object>> itemsBySection = new SparseArray<>();
                itemsBySection.put(entId, items);
                adapter = new PinnedMemberAdapter(DepartmentListActivity.this, sections, itemsBySection, checkMode, DepartmentListActivity.this);
                listView.setAdapter(adapter);
                emptyText.setText(R.string.yk_empty_view_no_member_text);
            }
        }.execute();
    }

    /**
     * Called off the main thread with the fetched members, before they are sorted; nothing here.
     */
    void markMembers(ArrayList<MemberData> members) {
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (loadTask != null) {
            loadTask.cancel(true);
        }
    }
}
