/*
 * Shows the departments (groups) of one mounted library in a list, fetched in the background, with
 * keyword search and a detail screen opened on tap. setEntAndMount must come first: it stores the
 * enterprise and mount ids, looks up the mount record and clears isLoaded. Then onActivityCreated
 * calls loadData, which starts an AsyncTask that fetches the groups with that mount record and
 * builds the adapter with enterprise role names keyed by id. When a detail screen returns
 * RESULT_OK, the list is reloaded and dataChanged is raised for callers to read.
 */
package com.velvovik.cloud.fragmentitem;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.velvovik.cloud.R;
import com.velvovik.cloud.activitys.LibDepartmentDetailActivity;
import com.velvovik.cloud.activitys.LibMemberActivity;
import com.velvovik.cloud.adapter.DepartmentListAdapter;
import com.velvovik.cloud.data.EntRoleData;
import com.velvovik.cloud.data.GroupData;
import com.velvovik.cloud.data.LibraryMember;
import com.velvovik.cloud.manager.ContactMemberFetcher;
import com.velvovik.cloud.manager.MountDataBaseManager;
import com.velvovik.cloud.util.CloudUtils;
import com.velvovik.cloud.util.DialogHelper;
import com.velvovik.library.exception.ServerException;
import com.velvovik.library.interfaces.SearchCapable;

import java.util.ArrayList;

public class DepartmentFragment extends BaseDepartmentFragment implements AdapterView.OnItemClickListener, SearchCapable {
    private int entId;
    private int mountId;
    /**
     * Kept so onDetach can cancel the fetch that is running.
     */
    private AsyncTask loadTask;
    private DepartmentListAdapter adapter;
    private ListView listView;
    private TextView emptyTextView;
    /**
     * Set only in onActivityResult and never cleared in this class.
     */
    private boolean dataChanged;
    private TextView emptyTipView;
    private LibraryMember mountInfo;

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The list only has rows once an adapter is set, so adapter is non-null here.
        GroupData groupData = (GroupData) adapter.getItem(position);
        Intent intent = new Intent(getActivity(), LibDepartmentDetailActivity.class);
        intent.putExtra("group_data", groupData);
        intent.putExtra("mount_id", mountId);
        // The request code 1200 is the one onActivityResult checks for.
        startActivityForResult(intent, 1200);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.department_fragment, container, false);

        // Must run before loadData, which writes into emptyTextView.
        initViews(view);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Loads here because the views now exist and isAdded is true, which loadData requires.
        loadData();
    }

    private void initViews(View view) {
        listView = (ListView) view.findViewById(R.id.department_list);
        View emptyView = view.findViewById(R.id.yk_common_empty_view_rl);
        emptyTextView = (TextView) emptyView.findViewById(R.id.yk_common_empty_view_text_tv);
        emptyTipView = (TextView) emptyView.findViewById(R.id.yk_common_empty_view_tip_tv);
        listView.setEmptyView(emptyView);
        listView.setOnItemClickListener(this);
    }


    public void setEntAndMount(int entId, int mountId) {
        // Clearing the flag makes the next loadData fetch again for the new mount.
        isLoaded = false;
        this.entId = entId;
        this.mountId = mountId;
        // The record is looked up now and later read by the background fetch, so a mount unknown
        // to the database reaches the fetcher as whatever getMountById returned.
        this.mountInfo = MountDataBaseManager.getInstance().getMountById(mountId);
    }

    @Override
    public void loadData() {
        if (isLoaded) {
            return;
        }
        if (!isAdded()) {
            return;
        }

        emptyTextView.setText(R.string.tip_is_loading);
        loadDepartments();
    }

    private void loadDepartments() {
        // With no network, no task starts and isLoaded stays false, so a later refresh can retry.
        if (!CloudUtils.isNetworkAvailable()) {
            emptyTextView.setText(R.string.tip_net_is_not_available);
            DialogHelper.showNetUnavailable();
            return;
        }

        loadTask = new AsyncTask<Void, Void, ArrayList<GroupData>>() {
            @Override
            protected ArrayList<GroupData> doInBackground(Void... params) {
                ArrayList<GroupData> groupDatas = new ArrayList<>();
                try {
                    // On a ServerException null is returned, so the old adapter is kept and
                    // isLoaded stays false; a later loadData or refresh tries the request again.
                    groupDatas = ContactMemberFetcher.getInstance().getGroupsInLibrary(mountInfo);
                } catch (ServerException e) {
                    e.printStackTrace();
                    return null;
                }
                // A task cancelled during the request yields null, which keeps the current
                // adapter.
                return isCancelled() ? null : groupDatas;
            }

            @Override
            protected void onPostExecute(ArrayList<GroupData> result) {
                super.onPostExecute(result);
                // Returns before touching any views once the task has been cancelled, as in
                // onDetach.
                if (isCancelled()) {
                    return;
                }

                if (result != null) {
                    // Role ids map to names for the adapter; a role with id 3 named "Admin"
                    // becomes roleNames.get(3) == "Admin".
                    ArrayList<EntRoleData> roles = MountDataBaseManager.getInstance().getEntRoles(entId);
                    SparseArray<String> roleNames = new SparseArray<>();
                    for (EntRoleData roleData : roles) {
                        roleNames.put(roleData.getId(), roleData.getName());
                    }
                    adapter = new DepartmentListAdapter(getActivity(), result, roleNames, 0);
                    listView.setAdapter(adapter);
                    isLoaded = true;
                }

                // Set whether or not the fetch succeeded, so a failed fetch shows the same empty
                // text as a library with no departments.
                emptyTextView.setText(R.string.yk_empty_view_no_department_text);
            }
        }.execute();
    }

    @Override
    public void refresh() {
        // Clearing the flag gets past the guard in loadData so the fetch runs again.
        if (isLoaded) {
            isLoaded = false;
        }

        loadData();
    }

    public void refreshAfterEdit() {
        refresh();
        // The member list activity is refreshed as well, since an edit in the detail screen can
        // change members.
        LibMemberActivity.refreshMemberList(getActivity());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Canceled or other results leave the list and dataChanged untouched.
        if (requestCode == 1200 && resultCode == Activity.RESULT_OK) {
            refreshAfterEdit();
            dataChanged = true;
        }
    }

    public boolean getDataChanged() {
        return dataChanged;
    }

    @Override
    public void search(String newText) {
        // Before the first successful load there is nothing to filter.
        if (!isLoaded) {
            return;
        }
        if (!isAdded() || null == adapter) {
            return;
        }

        adapter.setSearchKeyword(newText);
        adapter.getFilter().filter(newText);
        // An empty keyword restores the no-department text and hides the tip; any other keyword
        // shows the search-empty text and the tip.
        emptyTextView.setText(TextUtils.isEmpty(newText) ? R.string.yk_empty_view_no_department_text :R.string.yk_search_empty_view_text);
        emptyTipView.setVisibility(TextUtils.isEmpty(newText)? View.GONE:View.VISIBLE);
    }

    @Override
    public void resetSearch() {
        if (!isLoaded) {
            return;
        }

        if (isAdded()) {
            // Searching with "" clears the filter and shows every department again.
            search("");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if (loadTask != null) {
            // cancel(true) lets the running request be interrupted.
            loadTask.cancel(true);
        }
    }

    public ArrayList<GroupData> getDepartments() {
        if (null != adapter) {
            // Before any load this returns a new empty list, never null.
            return adapter.getItems();
        } else {
            return new ArrayList<>();
        }
    }
}
