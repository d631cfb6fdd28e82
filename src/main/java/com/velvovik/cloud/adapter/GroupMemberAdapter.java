/*
 * Lists a group's members for browsing or multi-selection. The member list is sorted in place with
 * CommonContactStore.MemberComparator whenever it is handed in. getView binds each row from its
 * MemberData: the super member tag, a checkbox or a status icon depending on mode and member
 * state, the name, the email or user id, and the avatar. Selection lives on the MemberData
 * objects. Clicks are only reported to the SelectionListener, and deselectMember is the one place
 * the adapter clears a flag itself.
 */
package com.velvovik.cloud.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velvovik.cloud.AppConstants;
import com.velvovik.cloud.R;
import com.velvovik.cloud.data.EnterpriseInfo;
import com.velvovik.cloud.data.MemberData;
import com.velvovik.cloud.manager.AvatarLoader;
import com.velvovik.cloud.manager.CommonContactStore;
import com.velvovik.library.data.SelectionListener;

import java.util.ArrayList;
import java.util.Collections;

public class GroupMemberAdapter extends BaseAdapter {

    private Context context;
    private LayoutInflater inflater;

    private ArrayList<MemberData> members;

    private EnterpriseInfo owner;

    private SelectionListener selectListener;

    /**
     * Fixed at construction from whether mode is one of AppConstants.MULTI_SELECT_MODES. It
     * decides both the row look and what a click reports.
     */
    private boolean selectionMode = false;

    public GroupMemberAdapter(Context context, ArrayList<MemberData> members, int mode,
                              SelectionListener listener, EnterpriseInfo owner) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.members = members;

        this.selectListener = listener;
        this.owner = owner;

        if (AppConstants.MULTI_SELECT_MODES.contains(mode)) {
            selectionMode = true;
        }

        // Sorts the caller's own list, not a copy, so the caller sees the new order too.
        Collections.sort(this.members, new CommonContactStore.MemberComparator());
    }

    public void setMembers(ArrayList<MemberData> members) {
        this.members = members;
        // No redraw is triggered here; call notifyDataSetChanged afterwards.
        Collections.sort(this.members, new CommonContactStore.MemberComparator());
    }

    public ArrayList<MemberData> getMembers() {
        return members;
    }

    @Override
    public int getCount() {
        // Assumes members is non-null.
        return members.size();
    }

    @Override
    public Object getItem(int i) {
        return members.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        GroupMemberViewHolder holder;
        if (view == null) {
            view = inflater.inflate(R.layout.yk_contact_group_member_item, null);
            holder = new GroupMemberViewHolder();
            holder.avatarView = (ImageView) view.findViewById(R.id.yk_contact_group_member_avatar_iv);
            holder.nameView = (TextView) view.findViewById(R.id.yk_contact_group_member_name_tv);
            holder.descView = (TextView) view.findViewById(R.id.yk_contact_group_member_desc_tv);
            holder.superMemberTag = (TextView) view.findViewById(R.id.yk_contact_group_member_name_super_member_tv);
            holder.checkView = (ImageView) view.findViewById(R.id.yk_contact_group_member_check_iv);
            holder.itemLayout = (LinearLayout) view.findViewById(R.id.yk_contact_group_member_item);
            holder.statusView = (ImageView) view.findViewById(R.id.yk_member_status_iv);

            // Attached once per inflated row. The row's current position is written to the tag on
            // every bind, so the shared listener always reads the right index.
            holder.itemLayout.setOnClickListener(itemClickListener);
            view.setTag(holder);

        } else {
            holder = (GroupMemberViewHolder) view.getTag();
        }

        MemberData member = members.get(position);

        holder.itemLayout.setTag(position);
        // Recycled rows keep the enabled and activated state of their last member, so both are
        // reset before this member's state is applied.
        holder.itemLayout.setEnabled(true);
        holder.itemLayout.setActivated(false);

        //视图 1、是否超级员工
        if (owner != null) {
            // The tag shows only when the owner's super member id equals this member's id.
            if (member.getMemberId() == owner.getSuperMemberId()) {
                holder.superMemberTag.setVisibility(View.VISIBLE);
            } else {
                holder.superMemberTag.setVisibility(View.GONE);
            }
        }

        //视图 2、多选Checkbox或员工状态
        if (selectionMode) {
            // State 1 is treated as the normal, selectable state. Every other value shows the
            // disabled icon and no checkbox.
            if (member.getState() == 1) {
                //视图 2.1 多选模式可点击，有多选框
                holder.checkView.setVisibility(View.VISIBLE);
                holder.statusView.setVisibility(View.GONE);
                // isChecked marks members already in the selection. They get a gray box and a
                // disabled row, which Android sends no clicks, so they cannot be toggled from
                // here.
                if (member.isChecked()) {
                    //视图 2.2 多选模式已经选中了且不可点击
                    holder.checkView.setBackgroundResource(R.drawable.checkbox_gray);
                    holder.itemLayout.setEnabled(false);
                } else {
                    //视图 2.3 多选模式可点击且未选中
                    holder.checkView.setBackgroundResource(R.drawable.check_box_selector);
                    // The selector drawable follows isSelected, so toggling the flag and redrawing
                    // flips the box.
                    holder.checkView.setSelected(member.isSelected());
                }
            } else {
                //视图 4.1 禁用状态
                //圖標
                holder.checkView.setVisibility(View.GONE);
                holder.statusView.setVisibility(View.VISIBLE);
                //圖標背景
                holder.itemLayout.setActivated(true);
                holder.statusView.setBackgroundResource(R.drawable.yk_member_state_ic_disable);
            }
        } else {
            holder.checkView.setVisibility(View.GONE);
            holder.statusView.setVisibility(View.VISIBLE);
            if (member.getState() == 1) {
                //視圖 5 正常員工狀態
                holder.statusView.setBackgroundResource(R.drawable.ic_right_nav);
            } else {
                //視圖 6 非正常員工狀態
                holder.itemLayout.setActivated(true);
                holder.statusView.setBackgroundResource(R.drawable.yk_member_state_ic_disable);
            }
        }

        holder.nameView.setText(member.getName());
        // Email is preferred; an empty or null email falls back to the user id.
        holder.descView.setText(TextUtils.isEmpty(member.getEmail())
                ? member.getUserId() : member.getEmail());

        AvatarLoader.getInstance().loadAvatar(context, member, holder.avatarView);

        return view;
    }

    /**
     * Matches by member id rather than by object identity. It clears only the first match, then
     * redraws.
     */
    public void deselectMember(MemberData member) {
        for (MemberData memberData : members) {
            if (memberData.getMemberId() == member.getMemberId()) {
                memberData.setSelected(false);
                notifyDataSetChanged();
                break;
            }
        }
    }

    private View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int position = (int) view.getTag();
            if (selectionMode) {
                // Reports the toggled value: a row whose isSelected is false sends true. The
                // adapter does not flip isSelected itself.
                selectListener.onSelectChanged(!members.get(position).isSelected(), position);
            } else {
                selectListener.onItemClick(position);
            }
        }
    };

    /**
     * Cached child views of one row, stored as that row view's tag.
     */
    public static class GroupMemberViewHolder {
        ImageView avatarView;
        TextView nameView;
        TextView descView;
        TextView superMemberTag;
        ImageView checkView;
        LinearLayout itemLayout;
        ImageView statusView;
    }

}
