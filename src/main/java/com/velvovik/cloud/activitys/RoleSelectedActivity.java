/*
 * Shows the role list passed in the "role_datas" extra, lets the user tap one row, and returns the
 * tapped position to the caller. A tap marks the row in the adapter, stores the position and
 * enables the confirm menu item, which starts disabled each time the menu is built. Choosing
 * confirm puts the position under "role_selected_item" with RESULT_OK and finishes. The result is
 * an index into the list the caller sent, not a role object.
 */
package com.velvovik.cloud.activitys;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.velvovik.cloud.R;
import com.velvovik.cloud.adapter.RoleSelectAdapter;
import com.velvovik.cloud.data.EntRoleData;
import com.velvovik.library.activitys.ToolbarActivity;

import java.util.ArrayList;

public class RoleSelectedActivity extends ToolbarActivity implements
        AdapterView.OnItemClickListener {
    private ListView listView;
    private RoleSelectAdapter roleAdapter;
    /**
     * -1 means no row has been tapped yet.
     */
    private int selectedPosition = -1;
    private MenuItem confirmItem;
    private ArrayList<EntRoleData> roles;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.select_role_view_layout);
        setTitle(R.string.select_container_select_role);
        roles = getIntent().getParcelableArrayListExtra("role_datas");

        listView = (ListView) findViewById(R.id.list);
        // This empty view shows when the list has no rows, including when roles is null and no
        // adapter is set.
        listView.setEmptyView(findViewById(R.id.empty_ll));
        // Without the extra no adapter is set, so there are no rows and onItemClick cannot fire.
        if (roles != null) {
            roleAdapter = new RoleSelectAdapter(this, roles);
            listView.setAdapter(roleAdapter);
        }
        listView.setOnItemClickListener(this);
    }


    @Override
    public void finish() {
        super.finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_contact_next, menu);
        confirmItem = menu.findItem(R.id.btn_menu_next);
        confirmItem.setTitle(R.string.menu_ok);
        // Stays disabled until a row is tapped, so a fresh menu cannot confirm the initial -1.
        confirmItem.setEnabled(false);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.btn_menu_next) {
            Intent intent = new Intent();
            intent.putExtra("role_selected_item", selectedPosition);
            setResult(RESULT_OK, intent);
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
        // The adapter keeps its own selected index for drawing the rows. selectedPosition copies
        // it for the result.
        roleAdapter.setSelectedIndex(position);
        roleAdapter.notifyDataSetChanged();
        selectedPosition = position;
        // Relies on onCreateOptionsMenu having already set confirmItem.
        confirmItem.setEnabled(true);
    }
}
