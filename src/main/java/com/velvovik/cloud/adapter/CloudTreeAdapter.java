/*
 * Backs an expandable tree of libraries grouped by enterprise, and also serves IphoneTreeView as
 * the source of its pinned group header. When headerItems is not empty, an extra group at position
 * 0 holds pinned shortcuts, so every enterprise group shifts down by one. That is why most methods
 * branch on headerItems.size() and subtract 1. Enterprises with no children in childrenMap are
 * removed from the groups list in place, both on construction and in updateData. Per-group click
 * status lives in groupStates, keyed by enterprise id, with -1 for the top group.
 */
package com.velvovik.cloud.adapter;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.velvovik.cloud.R;
import com.velvovik.cloud.data.EnterpriseInfo;
import com.velvovik.cloud.data.Label;
import com.velvovik.cloud.data.LibraryMember;
import com.velvovik.cloud.manager.AvatarLoader;
import com.velvovik.cloud.views.IphoneTreeView;
import com.velvovik.library.util.TextFormatter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class CloudTreeAdapter extends BaseExpandableListAdapter implements IphoneTreeView.ExpandableHeaderListener {

    private Context context;
    private IphoneTreeView treeView;
    private SparseArray<ArrayList<LibraryMember>> childrenMap;
    private ArrayList<EnterpriseInfo> groups;
    private ArrayList<Object> headerItems;
    private HashMap<Integer, Integer> groupStates;
    private ArrayList<String> topHeaders;
    private ArrayList<Label> favoriteTags;
    private ArrayList<String> colorNames;

    /**
     * The circles are in the same order as the six names added to colorNames in the constructor,
     * so an index found in colorNames picks the matching circle here.
     */
    final int[] circleColors = new int[]{
        R.drawable.circle_red,
        R.drawable.circle_orange,
        R.drawable.circle_yellow,
        R.drawable.circle_green,
        R.drawable.circle_blue,
        R.drawable.circle_purple
    };

    /**
     * The passed collections are kept by reference, and removeEmptyGroups below removes entries
     * from the caller's groups list.
     */
    public CloudTreeAdapter(Context context, IphoneTreeView treeView, SparseArray<ArrayList<LibraryMember>> childrenMap,
        ArrayList<EnterpriseInfo> groups, ArrayList<Object> headerItems, ArrayList<Label> favoriteTags) {
        this.context = context;
        this.treeView = treeView;
        this.childrenMap = childrenMap;
        this.groups = groups;
        this.headerItems = headerItems;
        this.groupStates = new HashMap<Integer, Integer>();
        this.favoriteTags = favoriteTags;

        this.topHeaders = new ArrayList<String>();
        // topHeaders has exactly one entry, the title of the shortcut group at position 0, and
        // only index 0 is ever read.
        this.topHeaders.add(context.getResources().getString(R.string.lib_setting_to_top));

        this.colorNames = new ArrayList<String>();
        this.colorNames.add(context.getResources().getString(R.string.fav_color_red));
        this.colorNames.add(context.getResources().getString(R.string.fav_color_orange));
        this.colorNames.add(context.getResources().getString(R.string.fav_color_yellow));
        this.colorNames.add(context.getResources().getString(R.string.fav_color_green));
        this.colorNames.add(context.getResources().getString(R.string.fav_color_blue));
        this.colorNames.add(context.getResources().getString(R.string.fav_color_purple));

        removeEmptyGroups();
    }

    /**
     * Removal goes through the iterator so the list can shrink while it is walked. An enterprise
     * stays only if childrenMap holds a non-empty list for its entId.
     */
    private void removeEmptyGroups() {
        Iterator<EnterpriseInfo> iterator = groups.iterator();
        while (iterator.hasNext()) {
            EnterpriseInfo group = iterator.next();
            if (childrenMap.get(group.getEntId()) == null || childrenMap.get(group.getEntId()).size() == 0) {
                iterator.remove();
            }
        }
    }

    /**
     * All data references are swapped and the groups are pruned again. groupStates is kept, so
     * stored click states still match by enterprise id. No change notification is sent from here.
     */
    public void updateData(SparseArray<ArrayList<LibraryMember>> childrenMap, ArrayList<EnterpriseInfo> groups,
        ArrayList<Object> headerItems, ArrayList<Label> favoriteTags) {
        this.childrenMap = childrenMap;
        this.groups = groups;
        this.headerItems = headerItems;
        this.favoriteTags = favoriteTags;
        removeEmptyGroups();
    }

    /**
     * The map itself is returned and stored, not copied, so the caller and the adapter share one
     * state map.
     */
    public HashMap<Integer, Integer> getGroupStates() {
        return groupStates;
    }

    public void setGroupStates(HashMap<Integer, Integer> groupStates) {
        this.groupStates = groupStates;
    }

    /**
     * The shortcut group adds one to the enterprise count; for example, 3 enterprises plus
     * non-empty headerItems give 4 groups.
     */
    public int getGroupCount() {

        int size = groups.size();
        if (headerItems.size() == 0) {
            return size;
        } else {
            return size + 1;
        }
    }

    /**
     * With shortcuts, position 0 counts headerItems and position p counts the children of
     * groups[p-1]. An out-of-range enterprise index or a missing child list gives 0 instead of
     * throwing.
     */
    public int getChildrenCount(int groupPosition) {

        if (headerItems.size() == 0) {
            EnterpriseInfo entData = getGroupAt(groupPosition);
            if (entData == null) {
                return 0;
            }

            int entId = entData.getEntId();

            if (getChildList(entId) != null) {
                return childrenMap.get(entId).size();
            }

        } else {
            if (groupPosition == 0) {
                return headerItems.size();
            } else {
                EnterpriseInfo entData = getGroupAt(groupPosition - 1);
                if (entData == null) {
                    return 0;
                }

                int entId = entData.getEntId();
                if (getChildList(entId) != null) {
                    return childrenMap.get(entId).size();
                }

            }
        }
        return 0;
    }


    /**
     * This returns the header title string for the shortcut group and an EnterpriseInfo otherwise;
     * setGroupClickStatus and getGroupClickStatus tell the two apart by type. An out-of-range
     * position throws from groups.get.
     */
    public Object getGroup(int groupPosition) {

        if (headerItems.size() == 0) {
            return groups.get(groupPosition);
        } else {

            if (groupPosition == 0) {
                return topHeaders.get(groupPosition);
            } else {
                return groups.get(groupPosition - 1);
            }
        }
    }

    /**
     * An unknown group or missing child list gives null. A childPosition outside the list still
     * throws from list.get.
     */
    public Object getChild(int groupPosition, int childPosition) {

        if (headerItems.size() == 0) {
            EnterpriseInfo entData = getGroupAt(groupPosition);
            if (entData == null) {
                return null;
            }

            ArrayList<LibraryMember> list = getChildList(entData.getEntId());
            if (list != null) {
                return list.get(childPosition);
            }
        } else {
            if (groupPosition == 0) {
                return headerItems.get(childPosition);
            } else {

                EnterpriseInfo entData = getGroupAt(groupPosition - 1);
                if (entData == null) {
                    return null;
                }

                ArrayList<LibraryMember> list = getChildList(entData.getEntId());
                if (list != null) {
                    return list.get(childPosition);
                }
            }

        }

        return null;
    }


    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    /**
     * Child ids repeat across groups and hasStableIds returns false; ids are only unique within one
     * group.
     */
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

        GroupViewHolder holder;
        if (convertView == null) {
            // Group rows show the name, a "(n)" child count and a down or right arrow depending on
            // isExpanded. All three branches below differ only in where the name comes from.
            convertView = LayoutInflater.from(context).inflate(R.layout.cloud_fragment_group, null);
            holder = new GroupViewHolder();
            holder.name = (TextView) convertView.findViewById(R.id.group_name);
            holder.count = (TextView) convertView.findViewById(R.id.group_count);
            holder.indicator = (ImageView) convertView.findViewById(R.id.group_indicator);
            convertView.setTag(holder);
        } else {
            holder = (GroupViewHolder) convertView.getTag();
        }


        if (headerItems.size() == 0) {
            holder.name.setText(groups.get(groupPosition).getEntName());
            holder.count.setText("(" + getChildrenCount(groupPosition) + ")");
            if (isExpanded) {
                holder.indicator.setImageResource(R.drawable.item_down);
            } else {
                holder.indicator.setImageResource(R.drawable.item_right);
            }
        } else {
            if (groupPosition == 0) {
                holder.name.setText(topHeaders.get(groupPosition));
                holder.count.setText("(" + getChildrenCount(groupPosition) + ")");

                if (isExpanded) {
                    holder.indicator.setImageResource(R.drawable.item_down);
                } else {
                    holder.indicator.setImageResource(R.drawable.item_right);
                }
            } else {
                holder.name.setText(groups.get(groupPosition - 1).getEntName());
                holder.count.setText("(" + getChildrenCount(groupPosition) + ")");

                if (isExpanded) {
                    holder.indicator.setImageResource(R.drawable.item_down);
                } else {
                    holder.indicator.setImageResource(R.drawable.item_right);
                }
            }
        }

        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
        View convertView, ViewGroup parent) {

        ChildViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.cloud_fragment_child, null);
            holder = new ChildViewHolder();
            holder.icon = (ImageView) convertView.findViewById(R.id.item_icon_iv);
            holder.title = (TextView) convertView.findViewById(R.id.item_title_tv);
            holder.capacity = (TextView) convertView.findViewById(R.id.tv_child_item_capacity);
            holder.desc = (TextView) convertView.findViewById(R.id.item_desc_tv);

            convertView.setTag(holder);
        } else {
            holder = (ChildViewHolder) convertView.getTag();
        }

        if (headerItems.size() == 0) {
            // childrenMap.get is not null-checked here. This relies on removeEmptyGroups having
            // dropped every enterprise without a child list.
            int entId = groups.get(groupPosition).getEntId();
            LibraryMember data = childrenMap.get(entId).get(childPosition);
            holder.title.setText(data.getLibraryName());
            // Libraries with a positive entId show the organisation usage size, and others show
            // getSizeUse.
            holder.capacity.setText(TextFormatter.formatFileSize(context, data.getEntId() > 0 ? data.getSizeOrgUse() : data.getSizeUse()));
            holder.desc.setText(String.format(context.getResources().getString(R.string.library_child_member_count), data.getMemberCount()));
            AvatarLoader.getInstance().loadMemberAvatar(context, data, holder.icon);
        } else {
            // Shortcut rows hide capacity and description, so both are made visible again before
            // any child of the shortcut branch is bound into a possibly recycled view.
            holder.capacity.setVisibility(View.VISIBLE);
            holder.desc.setVisibility(View.VISIBLE);
            if (groupPosition == 0) {
                // Shortcut items are either LibraryMember entries or Integer shortcut ids; any
                // other type fails the Integer cast.
                Object item = headerItems.get(childPosition);
                if (item instanceof LibraryMember) {
                    LibraryMember data = (LibraryMember) item;
                    holder.title.setText(data.getLibraryName());
                    holder.capacity.setText(TextFormatter.formatFileSize(context, data.getEntId() > 0 ? data.getSizeOrgUse() : data.getSizeUse()));
                    holder.desc.setText(String.format(context.getResources().getString(R.string.library_child_member_count), data.getMemberCount()));
                    AvatarLoader.getInstance().loadMemberAvatar(context, data, holder.icon);
                } else {
                    Integer shortcutId = (Integer) item;
                    // A positive id is a favourite label id, matched against favoriteTags to set
                    // the label's name and colour circle.
                    if (shortcutId > 0) {
                        if (favoriteTags != null) {
                            int size = favoriteTags.size();
                            for (int i = 0; i < size; i++) {
                                Label label = favoriteTags.get(i);
                                if (shortcutId == label.getId()) {

                                    holder.title.setText(label.getName());
                                    String colorName = label.getColor();
                                    // The label's colour is looked up among the localized colour
                                    // names, and its index picks the matching circle drawable; an
                                    // unknown name falls back to index 0, the red circle.
                                    int colorIndex = colorNames.indexOf(colorName);
                                    if (colorIndex == -1) {
                                        colorIndex = 0;
                                        holder.icon.setImageResource(circleColors[colorIndex]);
                                    }else {
                                        holder.icon.setImageResource(circleColors[colorIndex]);
                                    }
                                }

                                // These run on every pass of the loop, so a non-empty favoriteTags
                                // hides capacity and description even when no label id matches.
                                holder.capacity.setVisibility(View.GONE);
                                holder.desc.setVisibility(View.GONE);
                            }
                        }

                    } else {
                        // -1: starred files, -10: recently visited files
                        if (shortcutId == -1) {

                            holder.icon.setImageResource(R.drawable.ic_my_favorites);

                            holder.title.setText(context.getResources().getString(R.string.star_file));

                            holder.capacity.setVisibility(View.GONE);
                            holder.desc.setVisibility(View.GONE);
                        } else if(shortcutId == -10) {
                            holder.icon.setImageResource(R.drawable.ic_file_lastvisit);
                            holder.title.setText(context.getResources().getString(R.string.file_last_visit));
                            holder.capacity.setVisibility(View.GONE);
                            holder.desc.setVisibility(View.GONE);
                        }
                    }
                }

            } else {
                // Enterprise groups sit one position lower because of the shortcut group.
                int entId = groups.get(groupPosition - 1).getEntId();
                LibraryMember data = childrenMap.get(entId).get(childPosition);
                holder.title.setText(data.getLibraryName());
                holder.capacity.setText(TextFormatter.formatFileSize(context, data.getEntId() > 0 ? data.getSizeOrgUse() : data.getSizeUse()));
                holder.desc.setText(String.format(context.getResources().getString(R.string.library_child_member_count), data.getMemberCount()));
                AvatarLoader.getInstance().loadMemberAvatar(context, data, holder.icon);
            }
        }

        return convertView;
    }

    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * Both id methods return positions, so the ids are not stable across data changes.
     */
    public boolean hasStableIds() {
        return false;
    }

    /**
     * Header state for the pinned group header: HEADER_PUSHED_UP on the last child of a group,
     * HEADER_GONE for a collapsed group header, and HEADER_VISIBLE otherwise.
     */
    @Override
    public int getHeaderState(int groupPosition, int childPosition) {

        // For example, a group with 5 children gives PUSHED_UP at childPosition 4. For a group
        // with 0 children, the childPosition -1 used for a group row equals count minus 1, so this
        // branch returns first and the collapsed check is not reached.
        if (childPosition == getChildrenCount(groupPosition) - 1) {
            return IphoneTreeView.HEADER_PUSHED_UP;
        } else if (childPosition == -1 && !treeView.isGroupExpanded(groupPosition)) {
            return IphoneTreeView.HEADER_GONE;
        } else {
            return IphoneTreeView.HEADER_VISIBLE;
        }
    }

    @Override
    public void updateGroupHeader(View view, int groupPosition, int childPosition, int alpha) {
        if (headerItems.size() == 0) {
            ((TextView) view.findViewById(R.id.head_group_name)).setText(groups.get(groupPosition).getEntName());
            ((TextView) view.findViewById(R.id.head_group_count)).setText("("
                + getChildrenCount(groupPosition) + ")");
        } else {
            if (groupPosition == 0) {
                ((TextView) view.findViewById(R.id.head_group_name)).setText(topHeaders.get(groupPosition));
                ((TextView) view.findViewById(R.id.head_group_count)).setText("("
                    + getChildrenCount(groupPosition) + ")");

            } else {
                ((TextView) view.findViewById(R.id.head_group_name)).setText(groups.get(groupPosition - 1).getEntName());
                ((TextView) view.findViewById(R.id.head_group_count)).setText("("
                    + getChildrenCount(groupPosition) + ")");

            }
        }
    }

    @Override
    public void setGroupClickStatus(int groupPosition, int status) {

        // State is keyed by enterprise id, not position, so it stays with its enterprise when the
        // shortcut group appears or groups are pruned. The shortcut group uses key -1.
        Object groupOrHeader = getGroup(groupPosition);
        int entId;

        if (groupOrHeader instanceof EnterpriseInfo) {
            EnterpriseInfo group = (EnterpriseInfo) groupOrHeader;
            entId = group.getEntId();
            groupStates.put(entId, status);
        } else {
            groupStates.put(-1, status);
        }

    }

    @Override
    public int getGroupClickStatus(int groupPosition) {

        Object groupOrHeader = getGroup(groupPosition);
        int key;

        if (groupOrHeader instanceof EnterpriseInfo) {
            EnterpriseInfo group = (EnterpriseInfo) groupOrHeader;
            key = group.getEntId();
        } else {
            key = -1;
        }

        // A group with no recorded status reports 0.
        if (groupStates.containsKey(key)) {
            return (groupStates.get(key));
        } else {
            return 0;
        }
    }


    /**
     * Any position outside the list, negative included, gives null instead of an
     * IndexOutOfBoundsException, which lets the counting and lookup methods return 0 or null.
     */
    private EnterpriseInfo getGroupAt(int position) {
        try {
            return groups.get(position);
        } catch (IndexOutOfBoundsException e) {
            return null;
        }
    }

    private ArrayList<LibraryMember> getChildList(int entId) {
        return childrenMap.get(entId);
    }

    public static class GroupViewHolder {
        TextView name;
        TextView count;
        ImageView indicator;
    }

    public static class ChildViewHolder {
        ImageView icon;
        TextView title;
        TextView desc;
        TextView capacity;
    }

}
