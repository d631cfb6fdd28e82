/*
 * Lists groups with a check area and an enter area, and passes taps on either area to an
 * OnItemSelectListener along with the row position. Whether a group counts as selected is held in
 * the group's visible flag, not in the adapter. getView reads that flag to set the check icon,
 * deselectItem clears it, and the listener receives the inverted flag to act on. The selectable
 * flag and selectedGroupId shape each row: checked groups are greyed and locked, selectable mode
 * turns off entering, and any id other than -1 limits the shown check to groups with that id.
 * Position tags are rewritten on every bind so reused views report the right row.
 */
package com.velvovik.cloud.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velvovik.cloud.R;
import com.velvovik.cloud.data.GroupData;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class DepartmentSelectAdapter extends FileFilterAdapter {
    private Context context;
    private LayoutInflater inflater;
    /**
     * Called from the shared click listener without a null check, so it must be non-null before
     * any tap.
     */
    private OnItemSelectListener selectListener;
    /**
     * When true, rows can only be checked: the arrow is hidden and the enter area disabled for
     * every unchecked group.
     */
    private boolean selectable;
    /**
     * -1 means no single-selection mode; any other value is compared against group ids.
     */
    private int selectedGroupId = -1;

    public DepartmentSelectAdapter(Context context, ArrayList<GroupData> groups,
                                   OnItemSelectListener listener, boolean selectableFlag) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        items = groups;
        this.selectListener = listener;
        selectable = selectableFlag;

    }

    /**
     * Takes effect at the next bind; this method does not notify.
     */
    public void setSelectedGroupId(int groupId) {
        this.selectedGroupId = groupId;
    }

    /**
     * Swaps in a fresh empty list rather than clearing the old one, so a list the caller passed in
     * stays intact, then redraws.
     */
    public void clear(){
        items = new ArrayList<>();
        notifyDataSetChanged();
    }

    @Override
    public ArrayList<GroupData> getItems(){
        return items;
    }

    @Override
    public void setItems(ArrayList<GroupData> items){
        // Unlike clear, this does not notify.
        this.items = items;
    }

    @Override
    public int getCount() {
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

        SelectViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.department_select_item,
                    null);
            holder = new SelectViewHolder();
            holder.avatarView = (ImageView) convertView
                    .findViewById(R.id.department_select_item_avatar_iv);
            holder.nameView = (TextView) convertView
                    .findViewById(R.id.department_select_item_name_tv);
            holder.countView = (TextView) convertView
                    .findViewById(R.id.department_select_item_count_tv);
            holder.checkIcon = (ImageView) convertView
                    .findViewById(R.id.department_select_item_check_iv);
            holder.checkLayout = convertView
                    .findViewById(R.id.department_select_item_check_ll);
            holder.arrowIcon = convertView
                    .findViewById(R.id.department_select_item_enter_img_iv);
            holder.enterLayout = (LinearLayout) convertView
                    .findViewById(R.id.department_select_item_enter_ll);
            // One listener instance serves both areas; it tells them apart by view id and reads
            // the row from the tag.
            holder.enterLayout.setOnClickListener(mClickListener);
            holder.checkLayout.setOnClickListener(mClickListener);
            convertView.setTag(holder);
        } else {
            holder = (SelectViewHolder) convertView.getTag();
        }

        // Set on every bind, not only at inflation, because a reused view may have held another
        // position.
        holder.checkLayout.setTag(position);
        holder.enterLayout.setTag(position);

        GroupData group = items.get(position);


        Picasso.get()
                .load(R.drawable.department_head_icon)
                .into(holder.avatarView);

        holder.nameView.setText(highlight(context,
                group.getGroupCode(),
                group.getCodeIndex()));

        holder.countView
                .setText(String.format(context.getResources().getString(R.string.library_child_member_count), group.getMemberCount()));

        // Groups that are already checked are greyed, not toggleable, and cannot be entered. The
        // enter area is disabled for them here.
        if (group.isChecked()) {
            holder.checkIcon.setBackgroundResource(R.drawable.checkbox_gray);
            holder.arrowIcon.setVisibility(View.GONE);
            holder.checkLayout.setEnabled(false);
            holder.enterLayout.setEnabled(false);
        } else {
            holder.checkIcon.setBackgroundResource(R.drawable.check_box_selector);
            holder.checkLayout.setEnabled(true);
            if (selectable) {
                holder.arrowIcon.setVisibility(View.GONE);
                holder.enterLayout.setEnabled(false);
            } else {
                // In browse mode only enabled groups can be entered, and the arrow follows the
                // same flag.
                holder.arrowIcon.setVisibility(group.isEnabled() ? View.VISIBLE
                        : View.GONE);
                holder.enterLayout.setEnabled(group.isEnabled());
            }

            // With no single selection, the check mirrors the group's visible flag directly.
            if (selectedGroupId == -1) {
                holder.checkIcon.setSelected(group.isVisible());
            } else {
                if (selectedGroupId == group.getId() && group.isVisible()) {
                    holder.checkIcon.setSelected(true);
                } else {
                    // This writes to the data as well as the view. With selectedGroupId 5, a
                    // visible group with id 3 is marked not visible in its model and unchecked on
                    // screen.
                    group.setVisible(false);
                    holder.checkIcon.setSelected(false);
                }
            }
        }

        return convertView;
    }

    /**
     * Matches by id rather than by reference and stops at the first match. An id that is not in
     * the list changes nothing and triggers no redraw.
     */
    public void deselectItem(GroupData group) {
        for (GroupData item : items) {
            if (item.getId() == group.getId()) {
                item.setVisible(false);
                notifyDataSetChanged();
                break;
            }
        }
    }

    private View.OnClickListener mClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // The tag holds the position set in getView; the cast assumes only the two areas wired
            // in getView use this listener.
            int position = (Integer) v.getTag();
            if (v.getId() == R.id.department_select_item_enter_ll) {
                selectListener.onEnter(position);
            } else if (v.getId() == R.id.department_select_item_check_ll) {
                // Passes the requested new state, the opposite of the current visible flag. The
                // adapter does not change the flag itself and leaves that to the listener.
                selectListener.onCheckChanged(!items.get(position).isVisible(),
                        position);
            }
        }
    };

    public static class SelectViewHolder {
        TextView nameView;
        ImageView avatarView;
        TextView countView;
        ImageView checkIcon;
        View checkLayout;
        LinearLayout enterLayout;
        View arrowIcon;
    }

    public interface OnItemSelectListener {

        void onCheckChanged(boolean checked, int position);

        void onEnter(int position);

    }

}
