/*
 * Shows a list of enterprise roles, each with a name and a description, and puts a check mark on
 * the one row whose position equals selectedIndex. The caller sets the selection and then
 * refreshes the list for the mark to move.
 */
package com.velvovik.cloud.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.velvovik.cloud.R;
import com.velvovik.cloud.data.EntRoleData;

import java.util.ArrayList;

public class RoleSelectAdapter extends BaseAdapter {

    private ArrayList<EntRoleData> roles;
    private LayoutInflater inflater;
    /**
     * -1 matches no position, so no row is checked until setSelectedIndex is called.
     */
    private int selectedIndex = -1;

    public RoleSelectAdapter(Context context, ArrayList<EntRoleData> roles) {
        this.roles = roles;
        this.inflater = LayoutInflater.from(context);
    }

    /**
     * Only stores the index; the check mark moves when the list is redrawn, e.g. after
     * notifyDataSetChanged.
     */
    public void setSelectedIndex(int index) {
        this.selectedIndex = index;
    }

    @Override
    public int getCount() {
        // A null role list gives an empty list instead of failing.
        if (roles != null) {
            return roles.size();
        }
        return 0;
    }

    @Override
    public Object getItem(int position) {
        return roles.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        RoleViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.role_select_item, null);
            holder = new RoleViewHolder();
            holder.nameView = (TextView)convertView.findViewById(R.id.select_role_item_role_name_tv);
            holder.descView = (TextView)convertView.findViewById(R.id.select_role_item_role_desc_tv);
            holder.checkView = (ImageView)convertView.findViewById(R.id.select_role_item_role_name_iv);
            convertView.setTag(holder);
        }
        else {
            holder = (RoleViewHolder)convertView.getTag();
        }

        EntRoleData role = roles.get(position);
        holder.nameView.setText(role.getName());
        holder.descView.setText(role.getDescription());
        // Every row is set to shown or hidden on each bind, so a recycled view never keeps a stale
        // check mark.
        if (selectedIndex == position) {
            holder.checkView.setVisibility(View.VISIBLE);
        } else {
            holder.checkView.setVisibility(View.GONE);
        }
        return convertView;
    }

    private static class RoleViewHolder {
        TextView nameView;
        TextView descView;
        ImageView checkView;
    }
}
