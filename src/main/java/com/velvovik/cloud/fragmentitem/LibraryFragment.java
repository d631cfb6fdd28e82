/*
 * Shows the user's libraries in an expandable tree grouped by enterprise, with an extra shortcuts
 * group, and opens the file list, favourites, search or create-library screens from it. loadData
 * builds the CloudTreeAdapter once from the local mount database and the account's favourite
 * labels. refreshList later feeds fresh data to the same adapter and keeps each group's expanded
 * or collapsed state. A pull-to-refresh runs syncLibraryCache, which fetches each enterprise's
 * library order from the server, saves it as JSON and then refreshes through refreshWhenResumed.
 * applySortOrder applies the saved order whenever the tree is filled, and refreshWhenResumed holds
 * a refresh back until onResume if the fragment is paused.
 */
package com.velvovik.cloud.fragmentitem;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.cocosw.bottomsheet.BottomSheet;
import com.velvovik.cloud.GKApplication;
import com.velvovik.cloud.VelvovikConfig;
import com.velvovik.cloud.R;
import com.velvovik.cloud.activitys.CreateLibraryActivity;
import com.velvovik.cloud.activitys.FileCollectActivity;
import com.velvovik.cloud.activitys.FileListActivity;
import com.velvovik.cloud.activitys.SearchActivity;
import com.velvovik.cloud.adapter.CloudTreeAdapter;
import com.velvovik.cloud.data.AccountInfoData;
import com.velvovik.cloud.data.EnterpriseInfo;
import com.velvovik.cloud.data.Label;
import com.velvovik.cloud.data.LabelList;
import com.velvovik.cloud.data.LibraryMember;
import com.velvovik.cloud.data.OrgIdList;
import com.velvovik.cloud.manager.BroadcastActions;
import com.velvovik.cloud.manager.MountDataBaseManager;
import com.velvovik.cloud.util.CloudApi;
import com.velvovik.cloud.views.IphoneTreeView;
import com.velvovik.library.exception.ServerException;
import com.velvovik.library.util.AppLog;
import com.velvovik.library.util.TextFormatter;
import com.velvovik.library.util.ToastUtils;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;

public class LibraryFragment extends BaseDepartmentFragment implements SwipeRefreshLayout.OnRefreshListener, ExpandableListView.OnChildClickListener {

    private CloudTreeAdapter adapter;
    private IphoneTreeView listView;
    private TextView emptyView;
    /**
     * Set to the library the user last tapped in onChildClick, just before its file list is
     * opened.
     */
    private LibraryMember selectedItem;
    protected SwipeRefreshLayout refreshLayout;
    /**
     * True between onResume and onPause; refreshWhenResumed checks it to decide whether to refresh
     * now or later.
     */
    private boolean resumed;
    /**
     * Set when a refresh is asked for while paused, and cleared once onResume has run that
     * refresh.
     */
    private boolean pendingRefresh = false;

    @Override
    public void loadData() {
        // The adapter is built only once; refresh clears the flag to force a rebuild from the
        // database.
        if (!dataLoaded) {
            AccountInfoData accountInfoData = CloudApi.getInstance().getAccountInfo();
            // Without account info nothing is built, and the menu is not invalidated, so the list
            // keeps showing the loading text.
            if (accountInfoData == null) {
                return;
            }
            LabelList labelList = accountInfoData.getFavourites();
            // Starts as an empty list so the adapter still gets a list when the account has no
            // favourites object.
            ArrayList<Label> labels = new ArrayList<>();

            if (labelList != null){
                labels = labelList.getLabels();
            }

           SparseArray<ArrayList<LibraryMember>> mountListSparseArray = MountDataBaseManager.getInstance().getMountsGroupedByEnt();
           ArrayList<EnterpriseInfo> entList = MountDataBaseManager.getInstance().queryEnts(true);
            ArrayList<Object> shortCutsArrayList = MountDataBaseManager.getInstance().getShortCutsList();

            // The saved order is applied before the adapter is created, so the first drawing is
            // already sorted.
            mountListSparseArray = applySortOrder(mountListSparseArray, entList);

            adapter = new CloudTreeAdapter(getActivity(), listView, mountListSparseArray, entList, shortCutsArrayList, labels);
            listView.setAdapter(adapter);
            listView.setOnChildClickListener(this);
            dataLoaded = true;

            // Groups are expanded only after setAdapter, because expanding needs the adapter's
            // groups to exist.
            expandAllGroups(entList, shortCutsArrayList);

            emptyView.setText(R.string.yk_library_no_file_tip);
        }
        // Runs on every call, even when data was already loaded, so onCreateOptionsMenu can show
        // the menu once dataLoaded is true.
        getActivity().supportInvalidateOptionsMenu();
    }

    /**
     * Reorders each enterprise's libraries by the saved org id order and returns the same
     * SparseArray it was given. Saved ids with no current library are dropped, and libraries
     * missing from the saved order go at the end in their current order. Example: saved [5, 3, 9]
     * with current org ids [3, 7, 5] gives realids [5, 3]; since 3 > 2, id 7 is appended, giving
     * libraries 5, 3, 7.
     */
    private SparseArray<ArrayList<LibraryMember>> applySortOrder(SparseArray<ArrayList<LibraryMember>> mountListSparseArray, ArrayList<EnterpriseInfo> entList){
        ArrayList<OrgIdList> libSorts = new ArrayList<>();
        Gson gson = new Gson();

        for (EnterpriseInfo ei : entList){
            // Only positive enterprise ids are looked up; their order string is written per
            // enterprise by syncLibraryCache.
            if (ei.getEntId() > 0){
                String orgOrder = VelvovikConfig.getSortList(getActivity(), ei.getEntId());
                if (!TextUtils.isEmpty(orgOrder)){
                    OrgIdList orgList = gson.fromJson(orgOrder, OrgIdList.class);
                    // The total field is used to carry the enterprise id, so the second loop knows
                    // which group to replace.
                    orgList.setTotal(ei.getEntId());
                    libSorts.add(orgList);
                }
            }
        }

        for (int i = 0; i < libSorts.size(); i++){
            OrgIdList orgIdList = libSorts.get(i);
            ArrayList<LibraryMember> libraryMemberList = new ArrayList<>();
            ArrayList<Integer> ids = orgIdList.getOrgIds();
            ArrayList<Integer> realids = new ArrayList<>();
            int entid = orgIdList.getTotal();
            ArrayList<LibraryMember> oldMems = mountListSparseArray.get(entid);
            // When there is no saved order or the enterprise has no libraries, the group's
            // existing list is put back as it was.
            if (ids != null && ids.size() > 0 && oldMems != null){
                for (Integer id : ids){
                    for (LibraryMember lm : oldMems){
                        if (lm.getOrgId() == id){
                            realids.add(id);
                            break;
                        }
                    }
                }
                int oldNum = oldMems.size();
                int newNum = realids.size();

                if (newNum > 0){
                    // Libraries that are not yet in the saved order are found only when some were
                    // left out, and are appended after the ordered ones.
                    if (oldNum > newNum){
                        ArrayList<Integer> oldids = new ArrayList<>();
                        for (LibraryMember lm : oldMems){
                            if (!realids.contains(lm.getOrgId())){
                                oldids.add(lm.getOrgId());
                            }
                        }
                        realids.addAll(oldids);
                    }

                    // Walking realids in order and picking the matching libraries builds the new
                    // list in that order.
                    for (int j = 0; j < realids.size(); j++){
                        for (int k = 0; k < oldNum; k++){
                            if (oldMems.get(k).getOrgId() == realids.get(j)){
                                libraryMemberList.add(oldMems.get(k));
                            }
                        }
                    }
                }
                // A saved order that names none of the current libraries keeps the list as it was.
                mountListSparseArray.put(entid, newNum > 0 ? libraryMemberList : oldMems);
            }else{
                mountListSparseArray.put(entid, oldMems);
            }
        }

        return mountListSparseArray;
    }

    /**
     * Refreshes at once while resumed; otherwise the request is kept and onResume runs it.
     */
    public void refreshWhenResumed() {
        if (resumed) {
            refreshList();
            pendingRefresh = false;
        } else {
            pendingRefresh = true;
        }
    }

    @Override
    public void refresh() {
        // Clearing the flag makes loadData create a new adapter from the current database
        // contents.
        if (dataLoaded) {
            dataLoaded = false;
        }
        loadData();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        View view = inflater.inflate(R.layout.library_fragment, null);
        initViews(view);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        loadData();
    }

    public void initViews(View view) {
        listView = (IphoneTreeView) view.findViewById(R.id.library_list_view);
        listView.setHeaderView(LayoutInflater.from(getActivity()).inflate(R.layout.cloud_fragment_head_view, listView, false));
        // Removes the default expand arrow from the group rows.
        listView.setGroupIndicator(null);
        emptyView = (TextView) view.findViewById(R.id.empty);
        listView.setEmptyView(emptyView);
        // Shown until loadData or refreshList replaces it with the no-file tip.
        emptyView.setText(R.string.tip_is_loading);
        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.ptr_layout);
        refreshLayout.setOnRefreshListener(this);
    }

    /**
     * True when at least one enterprise returned by queryEnts(false) allows creating a library;
     * this decides whether the create menu item is visible.
     */
    private boolean hasCreatableLibrary() {
        ArrayList<EnterpriseInfo> entList = MountDataBaseManager.getInstance().queryEnts(false);
        ArrayList<EnterpriseInfo> availEnts = new ArrayList<>();
        for (EnterpriseInfo ei : entList) {
            if (ei.isEnableCreateOrg()) {
                availEnts.add(ei);
            }
        }
        return availEnts.size() > 0;
    }

    /**
     * 判断库列表是否有内容（用于决定是否显示右上角搜索/创建库菜单）
     */
    private boolean hasLibraryGroups() {
        // Counts enterprise groups in the database rather than in the adapter.
        SparseArray<ArrayList<LibraryMember>> groups = MountDataBaseManager.getInstance().getMountsGroupedByEnt();
        return groups.size() > 0;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The menu appears only after the tree has been built and there is at least one group.
        if (dataLoaded && hasLibraryGroups()) {
            inflater.inflate(R.menu.menu_lib_list, menu);
            menu.findItem(R.id.btn_lib_menu_create).setVisible(hasCreatableLibrary());
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.btn_lib_menu_create: {
                // Without a network connection only a toast is shown and no screen opens.
                if (!TextFormatter.isNetworkAvailable()) {
                    ToastUtils.showToast(R.string.tip_net_is_not_available);
                    break;
                }
                ArrayList<EnterpriseInfo> entList = MountDataBaseManager.getInstance().queryEnts(false);
                ArrayList<EnterpriseInfo> availEnts = new ArrayList<>();
                for (EnterpriseInfo ei : entList) {
                    if (ei.isEnableCreateOrg()) {
                        availEnts.add(ei);
                    }
                }
                // If no enterprise allows creating a library, the tap does nothing.
                if (availEnts.size() >0 ) {
                    showCreateMenu(availEnts);
                }
            }
            break;
            case R.id.btn_lib_menu_search: {
                Intent intetSearch = new Intent(getActivity(), SearchActivity.class);
                intetSearch.putExtra("search_limits", 1);
                startActivity(intetSearch);
            }
            break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onChildClick(ExpandableListView expandableListView, View view, int i, int i2, long l) {
        // A child is either a LibraryMember, which opens its file list by mount id, or an Integer
        // label id, which opens the favourites screen.
        Object object = adapter.getChild(i, i2);
        if (object instanceof LibraryMember) {
            selectedItem = (LibraryMember) object;
            Intent intetFileList = new Intent(getActivity(), FileListActivity.class);
            intetFileList.putExtra("mount_id", selectedItem.getMountId());
            startActivity(intetFileList);
        } else if (object instanceof Integer) {
            Integer labelId = (Integer) object;
            Label label = new Label();
            // For -1 and -10 a Label is built locally from string resources with type -1. Any
            // other id is looked up among the account's favourite labels, and if none matches, the
            // empty Label made above is sent.
            if (labelId == -1) {
                label.setColor(getResources().getString(R.string.fav_color_star));
                label.setId(-1);
                label.setType(-1);
                label.setName(getResources().getString(R.string.star_file));
            } else if (labelId == -10) {
                label.setColor(getResources().getString(R.string.fav_color_star));
                label.setId(-10);
                label.setType(-1);
                label.setName(getResources().getString(R.string.file_last_visit));
            } else {
                AccountInfoData accountInfoData = CloudApi.getInstance().getAccountInfo();
                LabelList labels = accountInfoData.getFavourites();
                        if (labels != null) {
                            ArrayList<Label> labelsArray = labels.getLabels();
                            for (int m = 0; m < labelsArray.size(); m++) {
                                Label lb = labelsArray.get(m);
                                if (lb.getId() == labelId) {
                                    label = lb;
                                    break;
                                }
                            }
                        }
                   }
            Intent favIntent = new Intent(getActivity(), FileCollectActivity.class);
            favIntent.putExtra("favorites_item", label);
            startActivity(favIntent);
        }
        // Always returns true, so every child click is treated as handled.
        return true;
    }

    public void syncLibraryCache() {
        // Server calls run off the UI thread. The result is true only if every call finishes
        // without a ServerException.
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                try {
                    ArrayList<EnterpriseInfo> entList = MountDataBaseManager.getInstance().queryEnts(true);
                    Gson gson = new Gson();
                    for (EnterpriseInfo ei : entList) {
                        // A null answer leaves that enterprise's saved order as it was.
                        OrgIdList orgList = CloudApi.getInstance().getClasses(ei.getEntId());
                        if (orgList != null) {
                            // The enterprise id is stored in total as well, matching how
                            // applySortOrder reads the list back.
                            orgList.setTotal(ei.getEntId());
                            String orgOrder = gson.toJson(orgList);
                            VelvovikConfig.saveSortList(GKApplication.getInstance(), ei.getEntId(), orgOrder);
                        }
                    }

                    // Runs only after every enterprise's order has been saved; a failure here also
                    // makes the task return false.
                    CloudApi.getInstance().initEntInfo();
                    CloudApi.getInstance().initShortcuts();
                    return true;
                } catch (ServerException e) {
                    AppLog.logError("LibraryFragment", e.getErrorDescription());
                    return false;
                }
            }

            @Override
            protected void onPostExecute(Boolean aBoolean) {
                super.onPostExecute(aBoolean);
                // On success the list is refreshed now while the fragment is resumed, or at its
                // next onResume, so a fragment that has left its activity touches no views; on
                // failure the list is left as it was and only the spinner stops.
                if (aBoolean) {
                    refreshWhenResumed();
                } else {
                    hideRefreshIndicator();
                }
            }
        }.execute();
    }

    public void refreshList() {
        emptyView.setText(R.string.tip_is_loading);
        // Read before the adapter is updated: if the empty view is visible, meaning there were no
        // rows, every group is expanded; otherwise each group's earlier state is restored.
        boolean firstTimeLoad = emptyView.getVisibility() == View.VISIBLE;
        SparseArray<ArrayList<LibraryMember>> mountListSparseArray = MountDataBaseManager.getInstance().getMountsGroupedByEnt();
        ArrayList<EnterpriseInfo> entList = MountDataBaseManager.getInstance().queryEnts(true);
        LabelList labelList = CloudApi.getInstance().getAccountInfo().getFavourites();
        ArrayList<Label> labels = new ArrayList<>();

        if (labelList != null) {
            labels = labelList.getLabels();
        }

        ArrayList<Object> shortCutsArrayList = MountDataBaseManager.getInstance().getShortCutsList();

        // If loadData never built the adapter, the new data is not applied, and the expand helpers
        // below also do nothing.
        if (adapter != null) {
            mountListSparseArray = applySortOrder(mountListSparseArray, entList);
            adapter.updateData(mountListSparseArray, entList, shortCutsArrayList, labels);
            adapter.notifyDataSetChanged();
        }

        if (firstTimeLoad) {
            expandAllGroups(entList, shortCutsArrayList);
        } else {
            restoreExpandState(entList, shortCutsArrayList);
        }

        emptyView.setText(R.string.yk_library_no_file_tip);
        // Rebuilds the menu, since the groups may have appeared or gone, and then stops the
        // pull-to-refresh spinner.
        getActivity().supportInvalidateOptionsMenu();
        hideRefreshIndicator();
    }

    /**
     * Group count is the number of enterprises plus one when there are shortcuts. For example, 3
     * enterprises and 2 shortcuts give 4 groups, indices 0 to 3, each marked with status 1, the
     * value restoreExpandState reads as expanded.
     */
    private void expandAllGroups(ArrayList<EnterpriseInfo> entList, ArrayList<Object> shortCutsArrayList) {
        int entCount = entList.size();
        int shortCutsCount = shortCutsArrayList.size();
        int groupCount = entCount + ((shortCutsCount > 0) ? 1 : 0);

        if (adapter != null) {
            for (int i = 0; i < groupCount; i++) {
                adapter.setGroupClickStatus(i, 1);
                listView.expandGroup(i);
            }

            // Posted so the scroll to the top runs after the list has handled the expansions.
            listView.post(new Runnable() {
                @Override
                public void run() {
                    listView.setSelection(0);
                }
            });
        }
    }

    /**
     * Keeps expand states keyed by enterprise id, with -1 for the shortcuts group, so a group
     * keeps its state when positions change. New groups start expanded, and keys of vanished
     * groups are dropped. Example: old {12: 0, -1: 1} with groups [ent 12, ent 15, shortcuts]
     * collapses 0, expands 1 and 2, and stores {12: 0, 15: 1, -1: 1}.
     */
    private void restoreExpandState(ArrayList<EnterpriseInfo> entList, ArrayList<Object> shortCutsArrayList) {
        int entCount = entList.size();
        int shortCutsCount = shortCutsArrayList.size();
        int groupCount = entCount + ((shortCutsCount > 0) ? 1 : 0);

        if (adapter != null) {
            HashMap<Integer, Integer> expandState = adapter.getGroupStates();
            HashMap<Integer, Integer> newExpandState = new HashMap<Integer, Integer>();

            for (int i = 0; i < groupCount; i++) {
                Object obj = adapter.getGroup(i);
                int entId;
                if (obj instanceof EnterpriseInfo) {
                    entId = ((EnterpriseInfo) obj).getEntId();
                } else {
                    entId = -1; // 快捷分组
                }
                if (expandState.containsKey(entId)) {
                    if (expandState.get(entId) == 1) {
                        listView.expandGroup(i);
                    } else {
                        listView.collapseGroup(i);
                    }
                    newExpandState.put(entId, expandState.get(entId));
                } else {
                    newExpandState.put(entId, 1);
                    listView.expandGroup(i);
                }
            }
            adapter.setGroupStates(newExpandState);
        }
    }

    /**
     * Passes mount id 0, which leaves the mount_id extra out of the broadcast.
     */
    public static void sendRefreshBroadcast(Context context, boolean extraLocalPageRefresh) {
        sendRefreshBroadcast(context, extraLocalPageRefresh, 0);
    }

    public static void sendRefreshBroadcast(Context context, boolean extraLocalPageRefresh, int mountId) {
        Intent intent = new Intent(BroadcastActions.ACTION_REFRESH_LIBRARY);
        intent.putExtra("extra_local_page_refresh", extraLocalPageRefresh);
        // Only positive mount ids are attached to the broadcast.
        if (mountId > 0) {
            intent.putExtra("mount_id", mountId);
        }

        context.sendBroadcast(intent);
    }

    private void showCreateMenu(ArrayList<EnterpriseInfo> entList) {
        // With a single enterprise the create screen opens directly without a sheet. The caller
        // makes sure the list is never empty.
        if (entList.size() < 2) {
            createLibrary(entList.get(0).getEntId());
        } else {
            BottomSheet menuContent = new BottomSheet.Builder(getActivity()).title(R.string.lib_menu_create)
                    .sheet(R.menu.menu_sheet_empty)
                    .listener(new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Each item is added below with the enterprise id as its item id, and
                            // that id is what arrives here as which.
                            createLibrary(which);
                        }
                    }).build();
            // The sheet starts from an empty menu resource and gets one item per enterprise that
            // allows creating a library.
            Menu mMenu = menuContent.getMenu();
            for (EnterpriseInfo ei : entList) {
                mMenu.add(Menu.NONE, ei.getEntId(), Menu.NONE, ei.getEntName());
            }
            menuContent.show();
        }
    }

    private void createLibrary(int entId) {
        Intent intentCreateLibrary = new Intent(getActivity(), CreateLibraryActivity.class);
        intentCreateLibrary.putExtra("ent_id", entId);
        startActivity(intentCreateLibrary);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Set before the pending check so that refreshWhenResumed takes the refresh path and
        // clears the flag.
        resumed = true;
        if (pendingRefresh) {
            refreshWhenResumed();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // While paused, refresh requests are only recorded.
        resumed = false;
    }

    @Override
    public void onRefresh() {
        // A swipe starts a server sync; the spinner stops when it ends, through refreshList after a success.
        syncLibraryCache();
    }

    public void hideRefreshIndicator() {
        // Only stops the spinner when it is currently showing.
        if (refreshLayout != null && refreshLayout.isRefreshing()) {
            refreshLayout.setRefreshing(false);
        }
    }
}
