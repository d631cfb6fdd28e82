/*
 * Lists libraries grouped under enterprises, read from the local mount database: one enterprise
 * when entId is above 0, otherwise every enterprise from queryEnts(false). Tapping a library opens
 * ContactLibraryMemberSelectActivity for that mount. In the modes listed in
 * AppConstants.MEMBER_SELECT_MODES it is started for result 1019 with the current selection and
 * mode extras, and in mode 15 it is started without a result. Loading runs once on a background
 * task; reload clears isDataLoaded so the next lazyLoad reads again, and onDetach cancels a
 * running load.
 */
package com.velvovik.cloud.fragmentitem;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.velvovik.cloud.AppConstants;
import com.velvovik.cloud.R;
import com.velvovik.cloud.activitys.ContactLibraryMemberSelectActivity;
import com.velvovik.cloud.adapter.PinnedContactAdapter;
import com.velvovik.cloud.data.EnterpriseInfo;
import com.velvovik.cloud.data.FileItem2;
import com.velvovik.cloud.data.LibraryMember;
import com.velvovik.cloud.manager.MountDataBaseManager;
import com.velvovik.cloud.views.SelectContainerView;
import com.velvovik.cloud.data.MemberBase;

import java.util.ArrayList;

import za.co.immedia.pinnedheaderlistview.PinnedHeaderListView;

public class ContactMemberFragment extends BaseFragment {

    private PinnedHeaderListView listView;
    private PinnedContactAdapter adapter;
    private TextView emptyText;

    private AsyncTask loadTask;

    /**
     * Set through setMode before lazyLoad; entId decides whether one enterprise or all of them are
     * shown.
     */
    private int checkMode=0;
    private int entId=-1;

    private PinnedHeaderListView.OnItemClickListener itemClickListener = new PinnedHeaderListView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int section, int position, long id) {
            if (adapter != null) {
                // Rows are cast to LibraryMember, and a null item does nothing.
                LibraryMember libraryMember = (LibraryMember) adapter.getItem(section, position);
                if (libraryMember != null) {
                    // Both lists come from the host activity, which must implement
                    // SelectDataSource. They are passed on so the member screen starts with the
                    // same picks and dialog members.
                    ArrayList<MemberBase> selectedMembers = ((SelectContainerView.SelectDataSource) getActivity()).getSelectedItems();
                    ArrayList<MemberBase> memberExists = ((SelectContainerView.SelectDataSource) getActivity()).getMemberItems();
                    if (AppConstants.MEMBER_SELECT_MODES.contains(checkMode)) {
                        Intent subIntent = new Intent(getActivity(), ContactLibraryMemberSelectActivity.class);
                        if (checkMode == 3) {
                            FileItem2 source = ((SelectContainerView.SelectDataSource) getActivity()).getFileData();
                            int sendFileType = getActivity().getIntent().getIntExtra("send_file_type", 0);
                            subIntent.putExtra("filedata", source);
                            subIntent.putExtra("send_file_type", sendFileType);
                        }
                        if (checkMode == 1) {
                            int sourceType = ((SelectContainerView.SelectDataSource) getActivity()).getSourceType();
                            int selectMode = ((SelectContainerView.SelectDataSource) getActivity()).getSelectMode();
                            subIntent.putExtra("org_id", sourceType);
                            subIntent.putExtra("role_selected_item", selectMode);
                        }
                        if (checkMode == 2) {
                            subIntent.putExtra("add_group_member_group_id", ((SelectContainerView.SelectDataSource) getActivity()).getEntId());
                            // Only mode 2 also sends this fragment's entId.
                            subIntent.putExtra("ent_id", entId);
                        }
                        subIntent.putExtra("mount_id", libraryMember.getMountId());
                        subIntent.putExtra("member_datas", selectedMembers);
                        subIntent.putExtra("check_mode", checkMode);
                        subIntent.putExtra("member_in_dialog", memberExists);
                        // Started from the activity with request 1019, the same code
                        // ContactCompanyFragment uses for its group screens.
                        getActivity().startActivityForResult(subIntent, 1019);
                    } else if (checkMode == 15) {
                        Intent intent = new Intent(getActivity(), ContactLibraryMemberSelectActivity.class);
                        intent.putExtra("mount_id", libraryMember.getMountId());
                        intent.putExtra("check_mode", checkMode);
                        intent.putExtra("member_in_dialog", memberExists);
                        startActivity(intent);
                    }
                }
            }
        }

        @Override
        public void onSectionClick(AdapterView<?> parent, View view, int section, long id) { }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View mView = inflater.inflate(R.layout.contact_member_fragment, null);
        initViews(mView);
        return mView;
    }

    private void initViews(View mView) {
        listView = (PinnedHeaderListView) mView.findViewById(R.id.contact_member_list);
        listView.setOnItemClickListener(itemClickListener);

        View yk_empty_view_ll = mView.findViewById(R.id.empty_ll);
        listView.setEmptyView(yk_empty_view_ll);
        emptyText = (TextView) yk_empty_view_ll.findViewById(R.id.empty);

        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

       // The loading text shows until a load succeeds; if the read returns null, the text stays
       // and isDataLoaded stays false.
       emptyText.setText(R.string.tip_is_loading);
    }

    public void setMode(int checkMode,int entId) {
        this.checkMode = checkMode;
        this.entId =entId;
    }

    @Override
    public void lazyLoad() {
        if (!this.isDataLoaded) {
            loadTask = new AsyncTask<Void, Void, Object>() {
                @Override
                protected Object doInBackground(Void... params) {
                    // Reads from the local database without checking the network and returns a
                    // SparseArray of library lists for the adapter.
                    return MountDataBaseManager.getInstance().getMountsGroupedByEnt();
                }

                @Override
                protected void onPostExecute(Object result) {
                    super.onPostExecute(result);
                    if (result != null) {
                        SparseArray<ArrayList<LibraryMember>> data = (SparseArray<ArrayList<LibraryMember>>) result;
                        ArrayList<EnterpriseInfo>members = new ArrayList<EnterpriseInfo>();
                        // With a positive entId only that enterprise becomes a header; otherwise
                        // every enterprise from queryEnts(false) does.
                        if(entId>0){
                            members.add(MountDataBaseManager.getInstance().getEntById(entId));
                        }else{
                            members = MountDataBaseManager.getInstance().queryEnts(false);
                        }
                        adapter = new PinnedContactAdapter(getActivity(), data, members, 1);
                        listView.setAdapter(adapter);
                        isDataLoaded = true;
                        emptyText.setText(R.string.yk_empty_view_no_member_text);
                    }
                }
            }.execute();
        }
    }

    @Override
    public void reload() {
        // Clearing the flag makes lazyLoad run a new read.
        if (this.isDataLoaded) {
            this.isDataLoaded = false;
        }
        lazyLoad();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // A cancelled AsyncTask does not run onPostExecute, so the list is not touched after
        // detach.
        if (loadTask != null) {
            loadTask.cancel(true);
        }
    }
}
