/*
 * Picks the departments of a member in the enterprise of the "ent_id" extra. It starts at the top
 * departments; a row's enter area opens that department's sub-departments in place, and back goes
 * up again. The check area picks or unpicks a department at any level; the departments of the
 * "group_datas" extra start picked. Confirming hands the picks back to MemberDetailModifyActivity,
 * which takes them in onNewIntent as "groupids" and "group_datas".
 */
package com.velvovik.cloud.activitys;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.TextView;

import com.velvovik.cloud.R;
import com.velvovik.cloud.adapter.DepartmentSelectAdapter;
import com.velvovik.cloud.data.GroupData;
import com.velvovik.cloud.data.ItemListData;
import com.velvovik.cloud.util.CloudApi;
import com.velvovik.library.activitys.ToolbarActivity;
import com.velvovik.library.util.TextFormatter;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public class DepartmentSelectActivity extends ToolbarActivity implements DepartmentSelectAdapter.OnItemSelectListener {

    /**
     * The id of the single confirm item added in onCreateOptionsMenu.
     */
    private static final int MENU_OK = Menu.FIRST;

    private ListView listView;
    private TextView emptyText;
    private DepartmentSelectAdapter adapter;

    private int entId;
    /**
     * The departments entered, the deepest last; empty at the top level.
     */
    private final ArrayList<GroupData> path = new ArrayList<>();
    /**
     * Picked departments by id, in the order they were picked.
     */
    private final LinkedHashMap<Integer, GroupData> picked = new LinkedHashMap<>();
    private AsyncTask loadTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_department_select);

        entId = getIntent().getIntExtra("ent_id", 0);
        // This is null when the extra is absent, which leaves nothing picked.
        ArrayList<GroupData> current = getIntent().getParcelableArrayListExtra("group_datas");
        if (current != null) {
            for (GroupData group : current) {
                // Picks are keyed by id, so a department listed twice is kept once, in the place
                // of its first entry.
                picked.put(group.getId(), group);
            }
        }

        listView = (ListView) findViewById(R.id.department_select_list);
        emptyText = (TextView) findViewById(R.id.department_select_empty_tv);
        listView.setEmptyView(emptyText);

        loadLevel();
    }

    /**
     * Shows the sub-departments of the deepest entered department, or the top departments.
     */
    private void loadLevel() {
        // 0 asks for the top departments; with path [A, B], the children of B are loaded.
        final int parentId = path.isEmpty() ? 0 : path.get(path.size() - 1).getId();
        setTitle(path.isEmpty() ? getString(R.string.scr_title_department_select) : path.get(path.size() - 1).getGroupCode());
        // The load of the level just left is cancelled, and onPostExecute also checks isCancelled,
        // so a slow reply cannot fill the list for the wrong level.
        if (loadTask != null) {
            loadTask.cancel(true);
        }
        // The previous level's rows are removed at once so they never show under the new title
        // while loading.
        if (adapter != null) {
            adapter.clear();
        }
        // Without network no request is made, and the list stays empty with the tip.
        if (!TextFormatter.isNetworkAvailable()) {
            emptyText.setText(R.string.tip_net_is_not_available);
            return;
        }
        emptyText.setText(R.string.tip_is_loading);
        loadTask = new AsyncTask<Void, Void, ItemListData>() {
            @Override
            protected ItemListData doInBackground(Void... params) {
                return CloudApi.getInstance().getGroupList(entId, parentId);
            }

            @Override
            protected void onPostExecute(ItemListData data) {
                if (isCancelled()) {
                    return;
                }
                if (data == null || data.getCode() != 200) {
                    emptyText.setText(R.string.tip_connect_server_failed);
                    return;
                }
                ArrayList<GroupData> groups = data.getItems() == null ? new ArrayList<GroupData>() : data.getItems();
                for (GroupData group : groups) {
                    // A row's visible flag is its checked state, set from picked, so picks made at
                    // any level show again when the user comes back to it.
                    group.setVisible(picked.containsKey(group.getId()));
                }
                adapter = new DepartmentSelectAdapter(DepartmentSelectActivity.this, groups, DepartmentSelectActivity.this, false);
                listView.setAdapter(adapter);
                emptyText.setText(R.string.yk_empty_view_no_department_text);
            }
        }.execute();
    }

    @Override
    public void onCheckChanged(boolean checked, int position) {
        // The department object of the current row is the one stored in picked and later returned.
        GroupData group = (GroupData) adapter.getItem(position);
        group.setVisible(checked);
        if (checked) {
            picked.put(group.getId(), group);
        } else {
            picked.remove(group.getId());
        }
        adapter.notifyDataSetChanged();
        // Rebuilds the menu so the count in the confirm title follows the picks.
        supportInvalidateOptionsMenu();
    }

    @Override
    public void onEnter(int position) {
        // Entering pushes the row onto path; loadLevel then reads it as the new parent.
        path.add((GroupData) adapter.getItem(position));
        loadLevel();
    }

    @Override
    public void onBackPressed() {
        // Back climbs one level at a time. Only at the top does it leave, and then no picks are
        // returned.
        if (!path.isEmpty()) {
            path.remove(path.size() - 1);
            loadLevel();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        String title = getString(R.string.menu_ok);
        if (!picked.isEmpty()) {
            title += " (" + picked.size() + ")";
        }
        // With three picks the title is the menu_ok text followed by " (3)"; with none it has no
        // count.
        menu.add(Menu.NONE, MENU_OK, 0, title).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == MENU_OK) {
            // Ids are taken in pick order, so ids[i] and groups[i] describe the same department.
            ArrayList<GroupData> groups = new ArrayList<>(picked.values());
            int[] ids = new int[groups.size()];
            for (int i = 0; i < groups.size(); i++) {
                ids[i] = groups.get(i).getId();
            }
            Intent intent = new Intent(this, MemberDetailModifyActivity.class);
            // With CLEAR_TOP and SINGLE_TOP, an existing MemberDetailModifyActivity in the task is
            // brought forward and gets this intent in onNewIntent instead of a new instance being
            // made, and the activities above it are closed.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra("groupids", ids);
            intent.putExtra("group_datas", groups);
            startActivity(intent);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops a level load still running when the screen closes.
        if (loadTask != null) {
            loadTask.cancel(true);
        }
    }
}
