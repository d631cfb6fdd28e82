/*
 * Binds a list of groups into rows of avatar, name and one description line, where the mode fixed
 * at construction picks what the description shows. The group list lives in the inherited items
 * field. updateData swaps that list through setItems, together with the depth-to-name map that
 * mode 0 reads. Each row passes the group code and its code index to the inherited highlight
 * helper, and every row loads the same department icon through Picasso.
 */
package com.velvovik.cloud.adapter;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.velvovik.cloud.AppConstants;
import com.velvovik.cloud.R;
import com.velvovik.cloud.data.GroupData;
import com.velvovik.library.util.TextFormatter;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class DepartmentListAdapter extends FileFilterAdapter {
    private Context context;
    /**
     * Keyed by group depth; read only when displayMode is 0.
     */
    private SparseArray<String> nameMap;
    private LayoutInflater inflater;
    /**
     * 0 shows the name mapped to the group's depth, 1 the formatted permission names and 2 the
     * formatted member count. Any other value leaves the description with whatever text a reused
     * view already had.
     */
    private int displayMode = 0;

    public DepartmentListAdapter(Context context, ArrayList<GroupData> groups,
                                 SparseArray<String> nameMap, int mode) {
        inflater = LayoutInflater.from(context);
        this.items = groups;
        this.nameMap = nameMap;
        this.displayMode = mode;
        this.context = context;
    }

    /**
     * Does not call notifyDataSetChanged; the caller must do so after updating.
     */
    public void updateData(ArrayList<GroupData> groups, SparseArray<String> nameMap){
        super.setItems(groups);
        this.nameMap = nameMap;
    }

    @Override
    public int getCount() {

        // A null list counts as zero rows instead of throwing.
        if (items == null) {
            return 0;
        }
        return items.size();
    }

    @Override
    public long getItemId(int position) {

        return position;
    }

    @Override
    public Object getItem(int position) {

        return items.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        DepartmentViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.yk_department_list_item,
                    null);
            holder = new DepartmentViewHolder();
            holder.avatarView = (ImageView) convertView
                    .findViewById(R.id.yk_department_list_avatar_iv);
            holder.nameView = (TextView) convertView
                    .findViewById(R.id.yk_department_list_name_tv);
            holder.descView = (TextView) convertView
                    .findViewById(R.id.yk_department_list_desc_tv);
            convertView.setTag(holder);
        } else {
            holder = (DepartmentViewHolder) convertView.getTag();
        }

        GroupData group = items.get(position);

        Picasso.get().load(R.drawable.department_head_icon).into(holder.avatarView);

        holder.nameView.setText(highlight(context,
                group.getGroupCode(),
                group.getCodeIndex()));

        if (displayMode == 0) {

            // SparseArray.get returns null for a depth with no entry, and setText(null) then shows
            // empty text.
            holder.descView.setText(nameMap.get(group.getDepth()));

        } else if (displayMode == 1) {

            holder.descView.setText(joinNames(group.getPermissions()));

        } else if (displayMode == 2) {

            holder.descView
                    .setText(String
                            .format(context.getResources().getString(
                                            R.string.yk_contact_search_group_item_desc),
                                    group.getMemberCount()));

        }

        return convertView;
    }

    /**
     * Delegates to TextFormatter.formatList and passes the permission name table from
     * AppConstants.
     */
    private String joinNames(ArrayList<String> list) {
        return TextFormatter.formatList(context, list, AppConstants.PERMISSION_NAMES);

    }

    private static class DepartmentViewHolder {

        TextView nameView;
        ImageView avatarView;
        TextView descView;
    }
}
