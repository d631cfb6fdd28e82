/*
 * Shows the current enterprise's contact tree as a pinned-header list of root departments followed
 * by root members, and loads further member pages as the user scrolls. initViews chooses the
 * enterprise id and its expiry state, and loadData then either shows an expired or no-enterprise
 * state or calls loadContacts for the first page. The scroll listener triggers loadMore and
 * loadMembers for later pages. The fields entId, offset, loading, hasMore and isDataLoaded are
 * shared by these paths, and refresh resets them before reloading.
 */
package com.velvovik.cloud.fragmentitem;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.velvovik.cloud.VelvovikConfig;
import com.velvovik.cloud.R;
import com.velvovik.cloud.activitys.ContactDepartmentAddActivity;
import com.velvovik.cloud.activitys.ContactMemberAddEmailActivity;
import com.velvovik.cloud.activitys.EntDepartmentActivity;
import com.velvovik.cloud.activitys.MemberDetailActivity;
import com.velvovik.cloud.activitys.SearchActivity;
import com.velvovik.cloud.adapter.PinnedMemberAdapter;
import com.velvovik.cloud.data.EnterpriseInfo;
import com.velvovik.cloud.data.EnterprisePermission;
import com.velvovik.cloud.data.GroupData;
import com.velvovik.cloud.data.MemberData;
import com.velvovik.cloud.helper.EmptyView;
import com.velvovik.cloud.manager.BroadcastActions;
import com.velvovik.cloud.manager.CommonContactStore;
import com.velvovik.cloud.manager.ContactMemberFetcher;
import com.velvovik.cloud.manager.MountDataBaseManager;
import com.velvovik.cloud.util.CloudUtils;
import com.velvovik.cloud.util.DialogHelper;
import com.velvovik.library.exception.ServerException;

import java.util.ArrayList;
import java.util.Collections;

import za.co.immedia.pinnedheaderlistview.PinnedHeaderListView;

public class ContactListFragment extends BaseFragment implements PinnedMemberAdapter.OnMemberActionListener {
    private ListView listView;
    private View footerView;
    /**
     * Task for the first page; it is kept so onDetach can cancel it.
     */
    private AsyncTask loadTask;
    private PinnedMemberAdapter adapter;
    private int entId;
    private TextView emptyText;
    private EmptyView stateManager = new EmptyView();
    /**
     * Set while a later member page is in flight so the scroll listener stops asking for more. It
     * is cleared only in loadMembers' result handler.
     */
    private boolean loading = false;
    /**
     * Turns false once a page comes back with fewer than 500 members, and refresh turns it true
     * again.
     */
    private boolean hasMore = true;
    private AsyncTask memberTask;
    /**
     * Member offset sent to the fetcher. The first page uses 0, and each loadMembers call adds 500
     * before fetching, so the second page asks from 500.
     */
    private int offset = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View viewParent = inflater.inflate(R.layout.yk_ent_contact_fragment, null);
        initViews(viewParent);
        // The menu depends on expiry state and isDataLoaded, so later code calls
        // supportInvalidateOptionsMenu to rebuild it.
        setHasOptionsMenu(true);
        return viewParent;
    }

    private void initViews(View rootView) {
        listView = (PinnedHeaderListView) rootView.findViewById(R.id.ent_contact_list);
        View emptyView = rootView.findViewById(R.id.empty_rl);
        listView.setEmptyView(emptyView);
        emptyText = (TextView) emptyView.findViewById(R.id.empty);
        footerView = getActivity().getLayoutInflater().inflate(R.layout.message_footer, null);
        // The footer is added before any adapter is set and stays hidden until a page load starts.
        listView.addFooterView(footerView);
        footerView.setVisibility(View.GONE);
        stateManager.bind(emptyView, getActivity());
        emptyText.setText(R.string.tip_is_loading);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {

            private int scrollState;
            private boolean atBottom;

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                this.scrollState = scrollState;
                tryLoadMore();
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                // Paging is considered only when the list holds more rows than fit on screen, so a
                // short list never triggers loadMore.
                boolean loadMore = totalItemCount > visibleItemCount;
                if (!loading && loadMore && hasMore) {
                    if (listView != null && listView.getAdapter() != null) {
                        // The wrapped adapter's count includes the footer row, so this is true
                        // only when the footer, the last row, is visible. For example, with 20
                        // rows, lastVisiblePosition 19 sets atBottom.
                        atBottom = listView.getLastVisiblePosition() == listView.getAdapter().getCount() - 1;
                    }
                } else {
                    atBottom = false;
                }
            }

            // load the next page once scrolling stops at the last item
            private void tryLoadMore() {
                // Loading waits for a fling to stop rather than firing on every scroll frame.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && atBottom) {
                    loadMore();
                }
            }
        });

        entId = VelvovikConfig.getEntId(getActivity());

        // The configured enterprise is used only if it is among the mounted ones; otherwise the
        // first mounted id is used. With config 7 and mounted [3, 5], entId becomes 3, and with
        // nothing mounted it is 0, meaning no enterprise.
        ArrayList<Integer> entIds = MountDataBaseManager.getInstance().getEntIds();
        if (entIds.size() > 0) {
            if (!entIds.contains(entId)) {
                entId = entIds.get(0);
            }
        } else {
            entId = 0;
        }

        stateManager.loadExpiredState(entId);
    }

    @Override
    public void loadData() {
        // Skips the work once a page is shown; refresh clears isDataLoaded to force a reload.
        // isAdded guards against use before attachment.
        if (isDataLoaded || !isAdded()) {
            return;
        }

        emptyText.setText(R.string.tip_is_loading);
        stateManager.hide();

        // Empties the old rows and hides the footer so a stale list is not visible while the new
        // page loads or an expired state is shown.
        if (adapter != null) {
            adapter.clear();
            footerView.setVisibility(View.GONE);
        }

        switch (stateManager.getExpiredState()) {
            case TRAIL_EXPIRED:
                stateManager.show(EmptyView.EmptyType.EXPIRED_TRIAL);
                getActivity().supportInvalidateOptionsMenu();
                break;
            case PRODUCT_EXPIRED:
                stateManager.show(EmptyView.EmptyType.EXPIRED_PRODUCT);
                getActivity().supportInvalidateOptionsMenu();
                break;
            case NO_EXPIRED:
                // An entId of 0 means no mounted enterprise. The adapter is removed so the
                // ListView falls back to its empty view with the no-enterprise tip.
                if (entId == 0) {
                    listView.setAdapter(null);
                    emptyText.setText(R.string.yk_contact_no_ent_tip);
                    stateManager.show(EmptyView.EmptyType.CONTACT_MEMBER);
                    getActivity().supportInvalidateOptionsMenu();
                } else {
                    // The enterprise id goes in as the second argument, named count. loadContacts
                    // passes it to the fetcher and uses it as the SparseArray key.
                    loadContacts(0, entId);
                }
                break;
            default:
                break;
        }
    }

    public void loadContacts(final int start, final int count) {
        // Without a network, no task is started and isDataLoaded stays false, so a later loadData
        // or refresh retries.
        if (!CloudUtils.isNetworkAvailable()) {
            emptyText.setText(R.string.tip_net_is_not_available);
            stateManager.show(EmptyView.EmptyType.NO_INTERNET);
            DialogHelper.showNetUnavailable();
            return;
        }

        loadTask = new AsyncTask<Void, Void, Object>() {
            @Override
            protected Object doInBackground(Void... params) {
                // Result map keyed by the second argument. The adapter receives it together with a
                // one-element enterprise list.
                SparseArray<ArrayList> contactHashMap = new SparseArray<ArrayList>();

                try {
                    ArrayList<GroupData> groups = ContactMemberFetcher.getInstance().getRootGroups(start, count);
                    ArrayList<MemberData> members = ContactMemberFetcher.getInstance().getRootGroupMembers(start, count, offset);

                    // If either list is null, the map stays empty but is still returned, so the
                    // adapter is built with no rows.
                    if (groups != null && members != null) {
                        ArrayList list = new ArrayList();
                        // Only members are sorted. Groups keep the fetcher's order and always come
                        // before members in the combined list.
                        Collections.sort(members, new CommonContactStore.MemberComparator());

                        list.addAll(groups);
                        list.addAll(members);

                        ArrayList contactList = contactHashMap.get(count);
                        if (contactList == null) {
                            contactHashMap.put(count, list);
                        }
                    }
                } catch (ServerException e) {
                    e.printStackTrace();
                    return null;
                }

                // A cancelled task returns null, and onPostExecute also checks isCancelled, so a
                // detached fragment does not touch its views.
                return isCancelled() ? null : contactHashMap;
            }

            @Override
            protected void onPostExecute(Object o) {
                super.onPostExecute(o);

                if (isCancelled()) {
                    return;
                }

                if (o != null) {
                    SparseArray<ArrayList<Object>> contactHashMap = (SparseArray<ArrayList<Object>>) o;
                    ArrayList<EnterpriseInfo> entList = new ArrayList<>();
                    entList.add(MountDataBaseManager.getInstance().getEntById(entId));
                    adapter = new PinnedMemberAdapter(getActivity(), entList, contactHashMap, 0, ContactListFragment.this);
                    // Replacing the adapter discards rows from earlier pages. After a refresh,
                    // offset is back at 0, so paging starts over.
                    listView.setAdapter(adapter);
                    isDataLoaded = true;
                    emptyText.setText(R.string.yk_contact_no_ent_tip);
                    // The ListView shows this empty state only while the new adapter has no rows.
                    stateManager.show(EmptyView.EmptyType.CONTACT_MEMBER);
                    getActivity().supportInvalidateOptionsMenu();
                } else {
                    emptyText.setText(R.string.tip_connect_server_failed);
                }
            }
        }.execute();
    }

    /**
     * Called when the last page has arrived so the loading footer no longer takes a row. addFooter
     * puts it back on refresh.
     */
    private void removeFooter() {
        if (listView != null && listView.getFooterViewsCount() > 0) {
            listView.removeFooterView(footerView);
        }

    }

    private void addFooter() {
        if (listView != null && listView.getFooterViewsCount() == 0) {
            listView.addFooterView(footerView);
            footerView.setVisibility(View.GONE);
        }
    }

    private void loadMore() {
        // A guard against a call after the final page. The footer is made visible as the loading
        // indicator until onPostExecute hides it.
        if (hasMore) {
            loading = true;
            footerView.setVisibility(View.VISIBLE);
            loadMembers();
        }
    }

    private void loadMembers() {
        // The offset is advanced before the request, so it already points past the rows shown.
        // It is moved back if the request then fails.
        offset += 500;

        memberTask = new AsyncTask<Void, Void, Object>() {
            @Override
            protected Object doInBackground(Void... params) {
                ArrayList<MemberData> list = new ArrayList<MemberData>();
                try {
                    // The enterprise id goes in as the second argument, matching the first-page
                    // call in loadData.
                    list = ContactMemberFetcher.getInstance().getRootGroupMembers(0, entId, offset);
                } catch (ServerException e) {
                    e.printStackTrace();
                    list = null;
                }
                return list;
            }

            @Override
            protected void onPostExecute(Object o) {
                super.onPostExecute(o);
                if (o != null) {
                    ArrayList<MemberData> members = (ArrayList<MemberData>) o;

                    // Pages are appended only after the first page has built an adapter; otherwise
                    // the result is dropped.
                    if (adapter != null) {

                        // fewer than a full page means there is nothing more to load
                        if (members.size() < 500) {
                            hasMore = false;
                            removeFooter();
                        }

                        adapter.addMembers(members);
                        adapter.notifyDataSetChanged();
                        loading = false;
                        footerView.setVisibility(View.GONE);
                    }
                } else {
                    offset -= 500;
                    loading = false;
                    footerView.setVisibility(View.GONE);
                }
            }
        }.execute();
    }

    /**
     * True only for a positive enterprise id whose permission lists group id 0 among the managed
     * groups. Group id 0 is the id onItemClick passes for root members. Any missing piece along
     * the way yields false.
     */
    private boolean canAddMember() {
        if (entId > 0) {
            EnterpriseInfo entData = MountDataBaseManager.getInstance().getEntById(entId);

            if (entData != null) {
                EnterprisePermission permission = entData.getPermission();
                if (permission != null) {
                    ArrayList<Integer> manageGroupIds = permission.getManageGroupIds();

                    if (manageGroupIds != null && manageGroupIds.size() > 0) {
                        if (manageGroupIds.contains(0)) {
                            return true;
                        }
                    }
                }
            }
        }

        return false;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        // The menu is built only after a successful load of a non-expired enterprise. Until then
        // no add or search items appear.
        if (stateManager.getExpiredState().equals(EmptyView.ExpiredState.NO_EXPIRED) && isDataLoaded) {
            inflater.inflate(R.menu.menu_contacts, menu);
            MenuItem addMenu = menu.findItem(R.id.btn_menu_add);
            MenuItem searchMenu = menu.findItem(R.id.btn_contacts_search);

            addMenu.setVisible(canAddMember());
            searchMenu.setVisible(entId > 0);
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Each action opens a screen scoped to the current entId.
            case R.id.btn_menu_add_department:
                Intent departmentIntent = new Intent(getActivity(), ContactDepartmentAddActivity.class);
                departmentIntent.putExtra("ent_id", entId);
                startActivity(departmentIntent);
                break;

            case R.id.btn_contacts_search:
                Intent searchIntent = new Intent(getActivity(), SearchActivity.class);
                searchIntent.putExtra("search_limits", 3);
                searchIntent.putExtra("ent_id", entId);
                startActivity(searchIntent);
                break;
            case R.id.btn_menu_add_member:
                Intent intent = new Intent(getActivity(), ContactMemberAddEmailActivity.class);
                intent.putExtra("ent_id", entId);
                startActivity(intent);
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void refresh() {
        // Paging state is reset only if a page was shown, and the footer is restored because
        // removeFooter may have taken it out.
        if (isDataLoaded) {
            isDataLoaded = false;
            offset = 0;
            loading = false;
            hasMore = true;
            addFooter();
        }
        // Re-reads the configured enterprise with the same mounted-id fallback as initViews, then
        // reloads its expiry state before loadData chooses what to show.
        entId = VelvovikConfig.getEntId(getActivity());
        ArrayList<Integer> entIds = MountDataBaseManager.getInstance().getEntIds();
        entId = entIds.contains(entId) ? entId : (entIds.size() > 0 ? entIds.get(0) : 0);
        stateManager.loadExpiredState(entId);
        loadData();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cancelling both tasks lets their isCancelled checks skip the UI updates after the
        // fragment leaves its activity.
        if (loadTask != null) {
            loadTask.cancel(true);
        }
        if (memberTask != null) {
            memberTask.cancel(true);
        }
    }

    @Override
    public void onItemClick(PinnedMemberAdapter adapter, View itemView, int positionInSection, int sectionIndex) {
        // Looks the item up in the fragment's own adapter field, not the adapter parameter.
        Object object = this.adapter.getItem(sectionIndex, positionInSection);

        if (object == null) {
            return;
        }

        if (object instanceof GroupData) {
            GroupData groupData = (GroupData) object;
            Intent intent = new Intent(getActivity(), EntDepartmentActivity.class);
            intent.putExtra("group_data", groupData);
            intent.putExtra("ent_id", entId);
            startActivity(intent);
        } else {
            MemberData memberData = (MemberData) object;
            Intent detailIntent = new Intent(getActivity(), MemberDetailActivity.class);
            detailIntent.putExtra("member_data", memberData);
            detailIntent.putExtra("ent_id", entId);
            detailIntent.putExtra("group_id", 0);
            // Request code 1217 is matched in onActivityResult, where RESULT_OK triggers a full
            // refresh.
            startActivityForResult(detailIntent, 1217);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 1217 && resultCode == Activity.RESULT_OK) {
            refresh();
        }
    }

    @Override
    public void onSelectChanged(boolean check, int position) {

    }

    /**
     * Sends the action used for refreshing enterprise contacts. Which receivers react is decided
     * where the action is registered.
     */
    public static void sendRefreshBroadcast(Context context) {
        context.sendBroadcast(new Intent(BroadcastActions.ACTION_REFRESH_ENT_CONTACT));
    }
}
