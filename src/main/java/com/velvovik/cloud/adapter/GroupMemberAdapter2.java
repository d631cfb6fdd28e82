/*
 * Shows a mixed list of department groups (GroupData) and members (MemberData) from the inherited
 * items list. Names are highlighted through the inherited highlight helper. Every row container
 * shares this adapter as its click listener. getView stores the row position in the container's
 * tag, and onClick reads it back and passes it to the OnMemberClickListener. When owner is set,
 * the row of that enterprise's super member gets a tag.
 */
package com.velvovik.cloud.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velvovik.cloud.R;
import com.velvovik.cloud.data.EnterpriseInfo;
import com.velvovik.cloud.data.GroupData;
import com.velvovik.cloud.data.MemberData;
import com.velvovik.cloud.manager.AvatarLoader;
import com.velvovik.cloud.manager.CommonContactStore;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Collections;

public class GroupMemberAdapter2 extends SearchableListAdapter implements OnClickListener {

    private LayoutInflater inflater;

    public interface OnMemberClickListener {
        public void onItemClick(GroupMemberAdapter2 adapter, View itemView, int position);
    }
    private Context context;
    private OnMemberClickListener listener;
    private EnterpriseInfo owner;

    public GroupMemberAdapter2(Context context, ArrayList<Object> items, OnMemberClickListener listener, EnterpriseInfo owner) {
        super(true);
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.items = items;
        this.listener = listener;
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        // The Integer tag comes from getView, which stores the bound position on the container
        // every time a row is bound.
        int clickIndex = (Integer) v.getTag();
        listener.onItemClick(this, v, clickIndex);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        // An out-of-range position gives null instead of throwing.
        try {
            return items.get(position);
        } catch (IndexOutOfBoundsException e) {
            return null;
        }
    }

    /**
     * Builds a new list holding only the MemberData entries in display order, skipping group rows.
     */
    public ArrayList<MemberData> getMembers() {
        ArrayList<MemberData> all = new ArrayList<>();
        for (Object object : items) {
            if (object instanceof MemberData) {
                all.add((MemberData)object);
            }
        }
        return all;
    }

    /**
     * Only the incoming list is sorted, in place, before it is appended, so new members follow the
     * existing rows rather than merging into their order. Nothing happens when items is null, and
     * no notification is sent.
     */
    public void addMembers(ArrayList<MemberData> members){
        if (items != null) {
            Collections.sort(members, new CommonContactStore.MemberComparator());
            items.addAll(members);
        }
    }

    public void clearMembers() {
        // A fresh list is assigned instead of clearing the old one, so a list passed into the
        // constructor keeps its contents; the view is then refreshed.
        items = new ArrayList<>();
        notifyDataSetChanged();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public static class GroupMemberViewHolder {
        TextView name;
        ImageView avatar;
        TextView desc;
        TextView superMemberTag;
        LinearLayout container;
        ImageView statusIcon;
        TextView inactivatedTag;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        GroupMemberViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.yk_contact_group_member_item, null);
            holder = new GroupMemberViewHolder();
            holder.avatar = (ImageView) convertView.findViewById(R.id.yk_contact_group_member_avatar_iv);
            holder.name = (TextView) convertView.findViewById(R.id.yk_contact_group_member_name_tv);
            holder.desc = (TextView) convertView.findViewById(R.id.yk_contact_group_member_desc_tv);
            holder.superMemberTag = (TextView) convertView.findViewById(R.id.yk_contact_group_member_name_super_member_tv);
            holder.statusIcon = (ImageView) convertView.findViewById(R.id.yk_member_status_iv);
            holder.inactivatedTag = (TextView) convertView.findViewById(R.id.yk_member_status_inactivated_tv);
            holder.container = (LinearLayout) convertView.findViewById(R.id.yk_contact_group_member_item);

            holder.container.setOnClickListener(this);
            convertView.setTag(holder);
        }else {
            holder = (GroupMemberViewHolder) convertView.getTag();
        }
        Object object = items.get(position);
        // The position and every state flag below are reset on each bind, because a recycled row
        // may still hold another item's tag, activation or status icon.
        holder.container.setTag(position);
        holder.statusIcon.setVisibility(View.VISIBLE);
        holder.inactivatedTag.setVisibility(View.GONE);
        holder.container.setActivated(false);
        holder.statusIcon.setBackgroundResource(R.drawable.ic_right_nav);
        if (object instanceof GroupData) {
            GroupData data = (GroupData) object;
            holder.superMemberTag.setVisibility(View.GONE);
            // Group rows always use the fixed department icon, loaded through Picasso.
            Picasso.get().load(R.drawable.department_head_icon).into(holder.avatar);
            holder.name.setText(highlight(context, data.getGroupCode(), data.getCodeIndex()));
            holder.desc.setText(String.format(context.getResources().getString( R.string.library_child_member_count), data.getMemberCount()));
            holder.superMemberTag.setVisibility(View.GONE);
        }
        else {
            MemberData data = (MemberData) object;
            // With no owner the super-member tag is not touched, so a recycled view can
            // keep the visibility it had before.
            if (null != owner) {
                if (owner.getSuperMemberId() == data.getMemberId()) {
                    holder.superMemberTag.setVisibility(View.VISIBLE);
                }else {
                    holder.superMemberTag.setVisibility(View.GONE);
                }
            }
            holder.name.setText(highlight(context, data.getName(), data.getMemberLetter()));
            // The description shows the email, highlighted, when present, and the user id
            // otherwise.
            holder.desc.setText(TextUtils.isEmpty(data.getEmail()) ? data.getUserId() : highlight(context, data.getEmail(), ""));
            AvatarLoader.getInstance().loadAvatar(context, data, holder.avatar);
            // Any state other than 1 marks the row activated. State 2 swaps the status icon for
            // the inactivated tag, and every other non-1 state shows the disabled icon.
            if (data.getState() != 1) {
                holder.container.setActivated(true);
                // state 2 marks a member that has not been activated yet
                if (data.getState() == 2) {
                    holder.statusIcon.setVisibility(View.GONE);
                    holder.inactivatedTag.setVisibility(View.VISIBLE);
                }else {
                    holder.statusIcon.setBackgroundResource(R.drawable.yk_member_state_ic_disable);
                }
            }
        }
        return convertView;
    }
}
