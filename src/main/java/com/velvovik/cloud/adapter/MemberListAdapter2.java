/*
 * Shows a mixed list of groups and members from one Object list, choosing the row content by the
 * runtime type of each entry. The constructor marks the adapter selectable when the mode is in
 * AppConstants.CHECKABLE_MODES. That flag decides whether a check view is looked up at inflation
 * and which of the two bind branches getView takes. A single click listener reads the position
 * from the row tag and reports either a click or a selection toggle to the SelectionListener.
 * Selection state lives on each MemberData, and clearSelection resets it by member id.
 */
package com.velvovik.cloud.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velvovik.cloud.AppConstants;
import com.velvovik.cloud.R;
import com.velvovik.cloud.data.EnterpriseInfo;
import com.velvovik.cloud.data.GroupData;
import com.velvovik.cloud.data.MemberData;
import com.velvovik.cloud.manager.AvatarLoader;
import com.velvovik.cloud.manager.CommonContactStore;
import com.velvovik.library.data.SelectionListener;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Collections;

public class MemberListAdapter2 extends SearchableListAdapter {
    private Context context;
    private boolean selectable = false;
    private SelectionListener listener;
    private LayoutInflater inflater;
    /**
     * Used to tag the member whose id equals the super member id. When it is null, binding does
     * not touch the owner tag's visibility.
     */
    private EnterpriseInfo owner;

    private View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // The position comes from the tag that getView sets on each bind.
            int position = (Integer) v.getTag();
            Object data = getItem(position);
            // Group rows always report a plain click, even in selectable mode, so they are never
            // toggled.
            if(data instanceof GroupData){
                listener.onItemClick(position);
            } else {
                MemberData member = (MemberData) data;
                if(selectable){
                    // Sends the requested new state; the adapter leaves setting the member's
                    // selected flag to the listener.
                    listener.onSelectChanged(!member.isSelected(), position);
                } else {
                    listener.onItemClick(position);
                }
            }
        }
    };

    public MemberListAdapter2(Context context, ArrayList<Object> members,
                              int mode, SelectionListener listener, EnterpriseInfo owner) {
        super(true);
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.items = members;
        this.listener = listener;
        this.owner = owner;
        // The mode is checked only here, so a different mode needs a new adapter.
        if(AppConstants.CHECKABLE_MODES.contains(mode)){
            selectable = true;
        }
    }

    /**
     * Sorts only the incoming batch, in place in the caller's list, and then appends it, so
     * existing entries are not sorted again. When items is null the batch is dropped. Nothing here
     * notifies the list.
     */
    public void addMembers(ArrayList<MemberData> members) {
        if (items != null) {
            Collections.sort(members, new CommonContactStore.MemberComparator());
            items.addAll(members);
        }
    }

    public void clearMembers() {
        // Uses a new empty list rather than clear(), so the list passed to the constructor is not
        // emptied.
        items = new ArrayList<>();
        notifyDataSetChanged();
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
        MemberViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.yk_contact_group_member_item, null);
            holder = new MemberViewHolder();
            holder.avatarView = (ImageView) convertView.findViewById(R.id.yk_contact_group_member_avatar_iv);
            holder.nameView = (TextView) convertView.findViewById(R.id.yk_contact_group_member_name_tv);
            holder.ownerTag = (TextView) convertView.findViewById(R.id.yk_contact_group_member_name_super_member_tv);
            holder.descView = (TextView) convertView.findViewById(R.id.yk_contact_group_member_desc_tv);
            holder.statusIcon = (ImageView) convertView.findViewById(R.id.yk_member_status_iv);
            holder.inactiveView = (TextView)convertView.findViewById(R.id.yk_member_status_inactivated_tv);
            holder.itemLayout = (LinearLayout) convertView.findViewById(R.id.yk_contact_group_member_item);
            holder.itemLayout.setOnClickListener(clickListener);
            // checkView is looked up only in selectable mode, and every use of it below is inside
            // the selectable branch.
            if (selectable) {
                holder.checkView = (ImageView)convertView.findViewById(R.id.yk_contact_group_member_check_iv);
            }
            convertView.setTag(holder);
        } else {
            holder = (MemberViewHolder) convertView.getTag();
        }
        Object data = items.get(position);
        // Rewritten on each bind because reused rows keep the tag of their old position.
        holder.itemLayout.setTag(position);
        if (selectable) {
            // Enabled and activated are reset first and then overridden by the branches below, so
            // a reused row does not keep a disabled or activated state from another entry.
            holder.itemLayout.setEnabled(true);
            holder.itemLayout.setActivated(false);
            if(data instanceof GroupData){
                holder.checkView.setVisibility(View.GONE);
                holder.statusIcon.setVisibility(View.VISIBLE);
                holder.inactiveView.setVisibility(View.GONE);
                GroupData groupData = (GroupData) data;
                holder.nameView.setText(highlight(context, groupData.getGroupCode(), groupData.getCodeIndex()));
                holder.descView.setText(String.format(context.getResources().getString(R.string.library_child_member_count), groupData.getMemberCount()));
                Picasso.get().load(R.drawable.department_head_icon).into(holder.avatarView);
                holder.ownerTag.setVisibility(View.GONE);
                holder.statusIcon.setBackgroundResource(R.drawable.ic_right_nav);
            } else {
                MemberData member = (MemberData) data;
                holder.nameView.setText(highlight(context, member.getName(), member.getMemberLetter()));
                // Falls back to the plain user id when the email is null or empty. A present email
                // goes through highlight with an empty second argument.
                holder.descView.setText(TextUtils.isEmpty(member.getEmail()) ? member.getUserId() : highlight(context, member.getEmail(), ""));
                AvatarLoader.getInstance().loadAvatar(context, member, holder.avatarView);
                if(owner != null){
                    if(member.getMemberId() == owner.getSuperMemberId()){
                        holder.ownerTag.setVisibility(View.VISIBLE);
                    } else {
                        holder.ownerTag.setVisibility(View.GONE);
                    }
                }
                // state 1: normal member, state 2: not yet activated
                if(member.getState() == 1){

                    holder.statusIcon.setVisibility(View.GONE);
                    holder.inactiveView.setVisibility(View.GONE);
                    holder.checkView.setVisibility(View.VISIBLE);
                    // A checked member gets the grey box and a disabled row, so taps do not reach
                    // the listener. Otherwise the box shows the member's selected flag.
                    if (member.isChecked()) {
                        holder.checkView.setBackgroundResource(R.drawable.checkbox_gray);
                        holder.itemLayout.setEnabled(false);
                    } else {
                        holder.checkView.setBackgroundResource(R.drawable.check_box_selector);
                        holder.itemLayout.setEnabled(true);
                        holder.checkView.setSelected(member.isSelected());
                    }

                } else {
                    // Any state other than 1 marks the row activated and hides the check box.
                    // State 2 shows the inactive label, and every other state shows the disabled
                    // status icon.
                    holder.itemLayout.setActivated(true);
                    holder.checkView.setVisibility(View.GONE);
					if(member.getState() == 2) {
	                    holder.statusIcon.setVisibility(View.GONE);
	                    holder.inactiveView.setVisibility(View.VISIBLE);
					} else {
	                    holder.statusIcon.setVisibility(View.VISIBLE);
	                    holder.inactiveView.setVisibility(View.GONE);
	                    holder.statusIcon.setBackgroundResource(R.drawable.yk_member_state_ic_disable);
					}
                    
                }
            }
        } else {
            // Without selection, every entry gets a status icon or an inactive label but never a
            // check box.
            holder.itemLayout.setActivated(false);
            if(data instanceof GroupData){
                holder.statusIcon.setVisibility(View.VISIBLE);
                holder.inactiveView.setVisibility(View.GONE);
                holder.statusIcon.setBackgroundResource(R.drawable.ic_right_nav);
                GroupData groupData = (GroupData) data;
                Picasso.get().load(R.drawable.department_head_icon).into(holder.avatarView);
                holder.nameView.setText(highlight(context, groupData.getGroupCode(), groupData.getCodeIndex()));
                holder.descView.setText(String.format(context.getResources().getString(R.string.library_child_member_count), groupData.getMemberCount()));
                holder.ownerTag.setVisibility(View.GONE);
            } else {
                MemberData member = (MemberData) data;
                holder.nameView.setText(highlight(context, member.getName(), member.getMemberLetter()));
                holder.descView.setText(TextUtils.isEmpty(member.getEmail()) ? member.getUserId() : highlight(context, member.getEmail(), ""));
                AvatarLoader.getInstance().loadAvatar(context, member, holder.avatarView);
                if(owner != null){
                    if(member.getMemberId() == owner.getSuperMemberId()){
                        holder.ownerTag.setVisibility(View.VISIBLE);
                    } else {
                        holder.ownerTag.setVisibility(View.GONE);
                    }
                }

                // State 1 shows the navigation arrow, state 2 the inactive label, and any other
                // state the disabled icon. Both of the non-1 cases mark the row activated.
                if(member.getState() == 1){
                    holder.statusIcon.setVisibility(View.VISIBLE);
                    holder.inactiveView.setVisibility(View.GONE);
                    holder.statusIcon.setBackgroundResource(R.drawable.ic_right_nav);
                } else if(member.getState() == 2) {
                	holder.inactiveView.setVisibility(View.VISIBLE);
                	holder.statusIcon.setVisibility(View.GONE);
                	holder.itemLayout.setActivated(true);
                } else {
                    holder.itemLayout.setActivated(true);
                	holder.statusIcon.setVisibility(View.VISIBLE);
                	holder.inactiveView.setVisibility(View.GONE);
                    holder.statusIcon.setBackgroundResource(R.drawable.yk_member_state_ic_disable);
                }
            }
        }
        return convertView;
    }

    /**
     * Compares only MemberData entries, by member id, and stops at the first match. It redraws
     * only when a match is found.
     */
    public void clearSelection(MemberData member) {
        for (Object item : items) {
            if(!(item instanceof MemberData)){
                continue;
            }
            MemberData memberData = (MemberData) item;
            if (memberData.getMemberId() == member.getMemberId()) {
                memberData.setSelected(false);
                notifyDataSetChanged();
                break;
            }
        }
    }

    public static class MemberViewHolder {
        LinearLayout itemLayout;
        ImageView avatarView;
        ImageView checkView;
        TextView nameView;
        TextView ownerTag;
        TextView descView;
        ImageView statusIcon;
        TextView inactiveView;
    }
}
