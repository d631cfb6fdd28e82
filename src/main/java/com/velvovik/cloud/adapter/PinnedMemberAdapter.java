/*
 * Feeds a pinned-header list of enterprise sections, where each section's rows are GroupData
 * sub-departments or MemberData members. Sections are an ordered list of EnterpriseInfo, while
 * rows sit in a SparseArray keyed by each section's entId. A section index is therefore turned
 * into an entId before the rows are read. Headers show the enterprise name and member count. Rows
 * are bound differently in selectable mode, which is set from AppConstants.MULTI_SELECT_MODES. Row
 * clicks carry position and section in view tags and reach OnMemberActionListener. addMembers,
 * deselectMember and getFirstSectionItems act on the first section only.
 */
package com.velvovik.cloud.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velvovik.cloud.AppConstants;
import com.velvovik.cloud.GKApplication;
import com.velvovik.cloud.R;
import com.velvovik.cloud.data.EnterpriseInfo;
import com.velvovik.cloud.data.GroupData;
import com.velvovik.cloud.data.MemberData;
import com.velvovik.cloud.manager.AvatarLoader;
import com.velvovik.cloud.manager.CommonContactStore;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Collections;

import za.co.immedia.pinnedheaderlistview.SectionedBaseAdapter;

public class PinnedMemberAdapter extends SectionedBaseAdapter {

    private Context context;
    private LayoutInflater inflater;
    private OnMemberActionListener listener;

    //是否可选择
    private boolean selectable = false;

    private ArrayList<EnterpriseInfo> sections;
    /**
     * Keyed by EnterpriseInfo.getEntId(), not by section index.
     */
    private SparseArray<ArrayList<Object>> itemsBySection;

    //创建时使用模式
    private int mode;

    public PinnedMemberAdapter(Context context, ArrayList<EnterpriseInfo> sections,
                               SparseArray<ArrayList<Object>> items, int mode, OnMemberActionListener listener) {
        this.context = context;
        this.inflater = LayoutInflater.from(GKApplication.getInstance());
        this.sections = sections;
        this.itemsBySection = items;
        this.listener = listener;
        this.mode = mode;

        if (AppConstants.MULTI_SELECT_MODES.contains(mode)) {
            selectable = true;
        }
    }

    /**
     * Fresh empty containers replace the old ones, so lists the caller still holds stop being
     * shown.
     */
    public void clear() {
        sections = new ArrayList<EnterpriseInfo>();
        itemsBySection = new SparseArray<ArrayList<Object>>();
        notifyDataSetChanged();
    }

    /**
     * Sorts the incoming list in place, then appends it after the first section's existing rows
     * without re-sorting the whole section: [X, Z] plus [B, A] becomes [X, Z, A, B]. Nothing
     * happens when there are no sections. The first section must already have a list in
     * itemsBySection, and no redraw is triggered.
     */
    public void addMembers(ArrayList<MemberData> memberDatas) {
        Collections.sort(memberDatas, new CommonContactStore.MemberComparator());
        if(sections.size() > 0) {
            int entId = sections.get(0).getEntId();
            ArrayList<Object> objects = itemsBySection.get(entId);
            objects.addAll(memberDatas);
            itemsBySection.put(entId, objects);
        }
    }

    public ArrayList<Object> getFirstSectionItems() {
        // Returns null when either container is null or the first section entry is null. Otherwise
        // it returns the live list held in the map, so edits to it change what the adapter shows.
        if (sections != null && itemsBySection != null && sections.get(0) != null) {
            int entId = sections.get(0).getEntId();
            return itemsBySection.get(entId);
        }

        return null;
    }

    /**
     * Returns null for an out-of-range section or a section with no row list. The position itself
     * is not range-checked.
     */
    @Override
    public Object getItem(int section, int position) {
        Object result = null;
        EnterpriseInfo displaySection = getSection(section);
        if (displaySection == null) return result;
        ArrayList<Object> displayItems = getSectionItems(displaySection.getEntId());
        return displayItems == null?null:displayItems.get(position);
    }

    @Override
    public int getSectionCount() {
        return sections == null ? 0 : sections.size();
    }

    /**
     * Gives zero for an out-of-range section or one with no row list, so such sections draw as
     * empty.
     */
    @Override
    public int getCountForSection(int sectionIndex) {
        EnterpriseInfo section = getSection(sectionIndex);
        if (section == null) return 0;
        ArrayList<Object> datas = getSectionItems(section.getEntId());
        return  datas==null?0:datas.size();
    }

    /**
     * Ids restart at zero in every section, so they are unique only within a section.
     */
    @Override
    public long getItemId(int section, int position) {
        return position;
    }

    /**
     * Builds one row from a recycled or new view. The checkbox view is looked up only in
     * selectable mode, and only the selectable path below touches it.
     */
    @Override
    public View getItemView(int section, int position, View convertView, ViewGroup parent) {
        MemberViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.yk_contact_group_member_item, null);
            holder = new MemberViewHolder();
            holder.avatarView = (ImageView) convertView.findViewById(R.id.yk_contact_group_member_avatar_iv);
            holder.nameView = (TextView) convertView.findViewById(R.id.yk_contact_group_member_name_tv);
            holder.descView = (TextView) convertView.findViewById(R.id.yk_contact_group_member_desc_tv);
            holder.statusView = (ImageView) convertView.findViewById(R.id.yk_member_status_iv);
            holder.disabledStatusView = (TextView) convertView.findViewById(R.id.yk_member_status_inactivated_tv);
            holder.itemLayout = (LinearLayout) convertView.findViewById(R.id.yk_contact_group_member_item);
            holder.superMemberTag = (TextView) convertView.findViewById(R.id.yk_contact_group_member_name_super_member_tv);
            holder.itemLayout.setOnClickListener(itemClickListener);

            if (selectable) {
                holder.checkView = (ImageView) convertView.findViewById(R.id.yk_contact_group_member_check_iv);
            }

            convertView.setTag(holder);

        } else {
            holder = (MemberViewHolder) convertView.getTag();
        }

        // Reads sections and itemsBySection directly rather than through getSection. The section
        // must be in range and its entId must have a row list.
        int entId = sections.get(section).getEntId();
        int superMemberId = sections.get(section).getSuperMemberId();
        Object item = itemsBySection.get(entId).get(position);

        // Two keyed tags let one shared click listener recover both the section and the in-section
        // position.
        holder.itemLayout.setTag(R.id.tag_position, position);
        holder.itemLayout.setTag(R.id.tag_section, section);
        // Reset because a recycled row keeps the previous row's enabled and activated state.
        holder.itemLayout.setEnabled(true);
        holder.itemLayout.setActivated(false);

        //可選擇模式
        if (selectable) {
            // Sub-department rows never get a checkbox. They show an arrow, the group code, the
            // member count through the library_child_member_count format string, and a fixed
            // department icon.
            if (item instanceof GroupData) {
                //子部門，樣式改成可以進入
                holder.checkView.setVisibility(View.GONE);
                holder.statusView.setVisibility(View.VISIBLE);
                holder.disabledStatusView.setVisibility(View.GONE);

                GroupData groupData = (GroupData) item;
                holder.superMemberTag.setVisibility(View.GONE);
                holder.nameView.setText(groupData.getGroupCode());
                holder.descView.setText(String.format(context.getResources().getString(R.string.library_child_member_count),
                        groupData.getMemberCount()));
                Picasso.get()
                        .load(R.drawable.department_head_icon)
                        .into(holder.avatarView);
                holder.statusView.setBackgroundResource(R.drawable.ic_right_nav);

            } else {

                MemberData member = (MemberData) item;

                // Compares against the super member id of this row's own section, so the tag can
                // differ between enterprises.
                if (member.getMemberId() == superMemberId) {
                    holder.superMemberTag.setVisibility(View.VISIBLE);
                } else {
                    holder.superMemberTag.setVisibility(View.GONE);
                }

                holder.nameView.setText(member.getName());
                holder.descView.setText(TextUtils.isEmpty(member.getEmail()) ? member.getUserId() : member.getEmail());
                AvatarLoader.getInstance().loadAvatar(context, member, holder.avatarView);

                //視圖 3、員工狀態、管理員、多選Checkbox
                if (member.getState() == 1) {
                    //視圖 3.1 正常員工狀態
                    holder.statusView.setVisibility(View.GONE);
                    // Only state 1 gets a visible checkbox. The status icon and the status text
                    // are both hidden.
                    holder.disabledStatusView.setVisibility(View.GONE);
                    holder.checkView.setVisibility(View.VISIBLE);
                    // isChecked marks members already selected. They get a gray box and a disabled
                    // row, which receives no clicks.
                    if (member.isChecked()) {
                        //視圖 2.2 多選模式已經選中了且不可点击
                        holder.checkView.setBackgroundResource(R.drawable.checkbox_gray);
                        holder.itemLayout.setEnabled(false);
                    } else {
                        //視圖 2.3 多選模式可點擊且未選中
                        holder.checkView.setBackgroundResource(R.drawable.check_box_selector);
                        // The selector drawable follows isSelected, so a redraw after toggling
                        // flips the box.
                        holder.checkView.setSelected(member.isSelected());
                    }
                } else {
                    //視圖 4.1 禁用狀態
                    //圖標
                    holder.itemLayout.setActivated(true);
                    // Any state other than 1 marks the row activated and hides the checkbox.
                    holder.checkView.setVisibility(View.GONE);

                    //圖標背景
                    if (member.getState() == 2) {
                        //待加入狀態
                        holder.statusView.setVisibility(View.GONE);
                        // State 2 shows the yk_member_status_inactivated_tv text instead of the
                        // icon. Any other non-1 state shows the disable icon.
                        holder.disabledStatusView.setVisibility(View.VISIBLE);
                    } else {
                        //已停用狀態
                        holder.statusView.setVisibility(View.VISIBLE);
                        holder.disabledStatusView.setVisibility(View.GONE);
                        holder.statusView.setBackgroundResource(R.drawable.yk_member_state_ic_disable);
                    }
                }
            }

        } else {

            // Browse-mode defaults: the arrow icon is shown and the status text hidden. Only
            // members whose state is not 1 change these below.
            holder.statusView.setVisibility(View.VISIBLE);
            holder.disabledStatusView.setVisibility(View.GONE);
            holder.statusView.setBackgroundResource(R.drawable.ic_right_nav);

            //子部門模式
            if (item instanceof GroupData) {
                GroupData groupData = (GroupData) item;
                holder.nameView.setText(groupData.getGroupCode());
                holder.superMemberTag.setVisibility(View.GONE);
                holder.descView.setText(String.format(context.getResources().getString(R.string.library_child_member_count),
                        groupData.getMemberCount()));
                Picasso.get()
                        .load(R.drawable.department_head_icon)
                        .into(holder.avatarView);
            } else {
                MemberData member = (MemberData) item;

                if (member.getMemberId() == superMemberId) {
                    holder.superMemberTag.setVisibility(View.VISIBLE);
                } else {
                    holder.superMemberTag.setVisibility(View.GONE);
                }

                holder.nameView.setText(member.getName());
                holder.descView.setText(TextUtils.isEmpty(member.getEmail()) ? member.getUserId() : member.getEmail());
                AvatarLoader.getInstance().loadAvatar(context, member, holder.avatarView);

                // State 2 swaps the icon for the status text. Any other non-1 state keeps the icon
                // made visible above and gives it the disable drawable.
                if (member.getState() != 1) {
                    holder.itemLayout.setActivated(true);
                    //圖標背景
                    if (member.getState() == 2) {
                        //待加入狀態
                        holder.statusView.setVisibility(View.GONE);
                        holder.disabledStatusView.setVisibility(View.VISIBLE);
                    } else {
                        holder.statusView.setBackgroundResource(R.drawable.yk_member_state_ic_disable);
                    }
                }
            }

        }

        return convertView;
    }

    /**
     * The title is the enterprise name, and the count is getMemberCount in parentheses, such as
     * "(12)". It comes from EnterpriseInfo, not from the number of rows loaded.
     */
    @Override
    public View getSectionHeaderView(int section, View convertView, ViewGroup parent) {
        HeaderViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.contact_header_item, null);
            holder = new HeaderViewHolder();
            holder.titleView = (TextView) convertView.findViewById(R.id.contact_header_name);
            holder.countView = (TextView) convertView.findViewById(R.id.contact_header_count);
            convertView.setTag(holder);
        } else {
            holder = (HeaderViewHolder) convertView.getTag();
        }

        if (sections != null) {
            EnterpriseInfo displaySection = sections.get(section);
            if (displaySection != null) {
                holder.titleView.setText(displaySection.getEntName());
                holder.countView.setText("(" + displaySection.getMemberCount() + ")");
            }
        }

        return convertView;
    }

    /**
     * Helper method used to obtain the section based on it's position.
     *
     * @param sectionIndex The index of the section to get from 0 to getSectionCount()
     * @return The matching section or null if the position is outside range
     */
    private EnterpriseInfo getSection(int sectionIndex) {
        EnterpriseInfo displaySection = null;

        try {
            displaySection = sections.get(sectionIndex);
        } catch (IndexOutOfBoundsException e) {
            // Assume that there is no view for the given section index
        }

        return displaySection;
    }

    /**
     * Helper method used to obtain the items associated with the given section.
     *
     * @param sectionId The section's id to get items for
     * @return The list of items or null if there are no items for the section
     */
    private ArrayList<Object> getSectionItems(int sectionId) {
        return itemsBySection.get(sectionId);
    }

    /**
     * 取消选中成员
     *
     * @param member 要取消选中的员工
     */
    public void deselectMember(MemberData member) {
        // Searches the first section only and skips GroupData rows. The first member with the same
        // id is cleared, then the list redraws. Requires at least one section with a row list.
        int entId = sections.get(0).getEntId();
        ArrayList<Object> datas = itemsBySection.get(entId);
        for (Object data : datas) {
            if (!(data instanceof MemberData)) continue;
            MemberData memberData = (MemberData) data;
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
            // Both tags are written in getItemView. Unboxing needs both to be present.
            int position = (int) view.getTag(R.id.tag_position);
            int section = (int) view.getTag(R.id.tag_section);
            Object item = getItem(section, position);

            // Sub-department rows always go to onItemClick, in selectable mode as well.
            if (item instanceof GroupData) {
                listener.onItemClick(PinnedMemberAdapter.this, view, position, section);
            } else {
                MemberData data = (MemberData) item;
                if (selectable) {
                    // Reports the toggled value and only the in-section position; the section is
                    // not passed. The adapter does not flip isSelected itself.
                    listener.onSelectChanged(!data.isSelected(), position);
                } else {
                    listener.onItemClick(PinnedMemberAdapter.this, view, position, section);
                }
            }
        }
    };

    /**
     * checkView stays null for rows inflated when the adapter is not selectable.
     */
    public static class MemberViewHolder {
        ImageView avatarView;
        TextView nameView;
        TextView descView;
        ImageView checkView;
        LinearLayout itemLayout;
        //超级员工标记
        TextView superMemberTag;
        //核对员工状态
        ImageView statusView;
        //待邀请
        TextView disabledStatusView;
    }

    public static class HeaderViewHolder {
        TextView titleView;
        TextView countView;
    }

    /**
     * onSelectChanged fires for member toggles in selectable mode. onItemClick fires for
     * sub-departments, and for members when the adapter is not selectable.
     */
    public interface OnMemberActionListener {
        void onSelectChanged(boolean checked, int position);

        void onItemClick(PinnedMemberAdapter adapter, View view, int position, int section);
    }

}
