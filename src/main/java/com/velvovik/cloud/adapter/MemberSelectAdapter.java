/*
 * Lists enterprise members as rows with an avatar, a highlighted name and email, a super-member
 * flag, and a state badge or checkbox. The list is kept sorted with
 * CommonContactStore.MemberComparator, and an unsorted copy goes to allItems. In select mode a row
 * click reports the toggled selection through the SelectionListener, and otherwise it reports a
 * plain item click. Both use the row position that getView stored on the row layout's tag.
 * deselectMember clears one member's selection by id and redraws.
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

import com.velvovik.cloud.R;
import com.velvovik.cloud.data.EnterpriseInfo;
import com.velvovik.cloud.data.MemberData;
import com.velvovik.cloud.manager.AvatarLoader;
import com.velvovik.cloud.manager.CommonContactStore;
import com.velvovik.library.data.SelectionListener;

import java.util.ArrayList;
import java.util.Collections;

public class MemberSelectAdapter extends BaseMemberAdapter<MemberData> {

    private Context context;
    private LayoutInflater inflater;
    private SelectionListener selectListener;
    private boolean selectMode;
    /**
     * Compared with each member to show the super-member flag; when null the flag's visibility is
     * left alone.
     */
    private EnterpriseInfo owner;


    public MemberSelectAdapter(Context context, ArrayList<MemberData> items, SelectionListener listener,
                               boolean selectMode, EnterpriseInfo owner) {
        super(true);
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.items = items;
        this.selectListener = listener;
        this.owner = owner;

        // allItems is a shallow copy taken before sorting, so it keeps the caller's order while
        // items, which is the caller's own list, is sorted in place.
        if (this.items != null) {
            this.allItems = (ArrayList<MemberData>) this.items.clone();
            Collections.sort(this.items, new CommonContactStore.MemberComparator());
        }
        this.selectMode = selectMode;
    }

    @Override
    public ArrayList<MemberData> getItems() {
        return items;
    }

    @Override
    public void setItems(ArrayList<MemberData> items) {
        super.setItems(items);
        // The base class's setItems assigns the list, and it is then sorted again here so rows
        // always appear in comparator order.
        if (this.items != null) {
            Collections.sort(this.items, new CommonContactStore.MemberComparator());
        }
    }

    /**
     * The new members are sorted among themselves and appended, so the whole list is not
     * re-sorted: e.g. existing [A, C] plus new [B] gives [A, C, B]. Nothing is added while items
     * is null. No redraw is triggered here.
     */
    public void addMembers(ArrayList<MemberData> members) {
        if (this.items != null) {
            Collections.sort(members, new CommonContactStore.MemberComparator());
            this.items.addAll(members);
        }
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        MemberViewHolder holder;

        // Views are inflated once and reused through the holder on the view's tag. Each bound
        // field below is set on every call, because a recycled row still carries the last member's
        // state.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.yk_member_select_item, null);
            holder = new MemberViewHolder();
            holder.avatarView = (ImageView)convertView.findViewById(R.id.yk_member_select_avatar_iv);
            holder.nameView = (TextView)convertView.findViewById(R.id.yk_member_select_name_tv);
            holder.descView = (TextView)convertView.findViewById(R.id.yk_member_select_desc_tv);
            holder.superFlagView = (TextView)convertView.findViewById(R.id.yk_member_select_super_member_flag_tv);
            holder.statusView = (ImageView)convertView.findViewById(R.id.yk_member_status_iv);
            holder.inactiveView = (TextView)convertView.findViewById(R.id.yk_member_status_inactivated_tv);
            holder.checkView = (ImageView)convertView.findViewById(R.id.yk_member_select_check_iv);
            holder.itemLayout = (LinearLayout)convertView.findViewById(R.id.yk_member_select_item_ll);
            // One shared listener serves every row, and it finds the row through the position tag
            // set below.
            holder.itemLayout.setOnClickListener(itemClickListener);
            convertView.setTag(holder);
        }
        else {
            holder = (MemberViewHolder)convertView.getTag();
        }

        // Rewritten on each bind so a recycled row reports its current position when clicked.
        holder.itemLayout.setTag(position);
        MemberData memberData = items.get(position);
        holder.nameView.setText(highlight(context, memberData.getName(), memberData.getMemberLetter()));
        // 没有邮箱时显示用户ID
        holder.descView.setText(TextUtils.isEmpty(memberData.getEmail()) ?
                memberData.getUserId() : highlight(context , memberData.getEmail(), ""));
        AvatarLoader.getInstance().loadAvatar(context, memberData, holder.avatarView);
        if (owner != null) {
            if (memberData.getMemberId() == owner.getSuperMemberId()) {//超级成员
                holder.superFlagView.setVisibility(View.VISIBLE);
            } else {
                holder.superFlagView.setVisibility(View.GONE);
            }
        }
        // Reset before the state checks so a row reused from a greyed or disabled member starts
        // normal.
        holder.inactiveView.setVisibility(View.GONE);
        holder.itemLayout.setEnabled(true);// 默认可用
        holder.itemLayout.setActivated(false);// 默认背景正常
        if (selectMode) {// 显示多选框
            // Only state 1 members get a checkbox; any other state greys the row and hides the
            // checkbox, so those members cannot be picked.
            if (memberData.getState() == 1) {// 激活
                holder.statusView.setVisibility(View.GONE);
                holder.checkView.setVisibility(View.VISIBLE);
                // A checked member keeps a grey box and its row is disabled, so clicks never reach
                // the listener; otherwise the selector shows the isSelected flag.
                if (memberData.isChecked()) {// checkbox禁选
                    holder.checkView.setBackgroundResource(R.drawable.checkbox_gray);
                    holder.itemLayout.setEnabled(false);
                } else {
                    holder.checkView.setBackgroundResource(R.drawable.check_box_selector);
                    holder.checkView.setSelected(memberData.isSelected());
                }
            } else {
                holder.itemLayout.setActivated(true);// 背景变灰色
                holder.checkView.setVisibility(View.GONE);
                if (memberData.getState() == 2) {// 未激活
                    holder.inactiveView.setVisibility(View.VISIBLE);
                    holder.statusView.setVisibility(View.GONE);
                } else {// 禁用
                    holder.statusView.setVisibility(View.VISIBLE);
                    holder.statusView.setBackgroundResource(R.drawable.yk_member_state_ic_disable);
                }
            }
        } else {// 不显示选择框
            // Without select mode the status icon shows a forward arrow for state 1 members, is
            // hidden for state 2, and shows the disable icon for any other state.
            holder.checkView.setVisibility(View.GONE);
            holder.statusView.setVisibility(View.VISIBLE);
            if (memberData.getState() == 1) {// 激活
                holder.statusView.setBackgroundResource(R.drawable.ic_right_nav);
            } else {
                holder.itemLayout.setActivated(true);// 背景变灰色
                if (memberData.getState() == 2) {// 未激活
                    holder.inactiveView.setVisibility(View.VISIBLE);
                    holder.statusView.setVisibility(View.GONE);
                } else {// 禁用
                    holder.statusView.setBackgroundResource(R.drawable.yk_member_state_ic_disable);
                }
            }
        }
        return convertView;
    }

    /**
     * 取消选择
     */
    public void deselectMember(MemberData data) {
        // Matches by member id rather than by object, so a different MemberData instance for the
        // same member works; only the first match is cleared and redrawn.
        for (MemberData memberData : items) {
            if (memberData.getMemberId() == data.getMemberId()) {
                memberData.setSelected(false);
                notifyDataSetChanged();
                break;
            }
        }
    }

    private View.OnClickListener itemClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // In select mode the listener gets the inverted current selection, e.g. an unselected
            // row reports true. The adapter does not change isSelected itself.
            int position = (Integer)v.getTag();
            if (selectMode) {
                selectListener.onSelectChanged(!items.get(position).isSelected(), position);
            } else {
                selectListener.onItemClick(position);
            }
        }
    };

    public static class MemberViewHolder{
        ImageView avatarView;
        TextView nameView;
        TextView descView;
        ImageView statusView;
        TextView inactiveView;
        TextView superFlagView;
        ImageView checkView;
        LinearLayout itemLayout;
    }
}
