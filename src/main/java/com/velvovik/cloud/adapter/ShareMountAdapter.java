/*
 * Backs a pinned list for picking a library to share to: an optional top group of pinned
 * libraries, then one group per enterprise with that enterprise's libraries. When topMounts is
 * non-empty it takes position 0, and each enterprise group moves down by one. For example, two top
 * mounts and groups for ids 3 and 7 give three groups, and position 2 is enterprise 7. On
 * construction and on updateData, the lists are pruned and groups are sorted by enterprise id
 * before any view is bound.
 */
package com.velvovik.cloud.adapter;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.velvovik.cloud.R;
import com.velvovik.cloud.data.EnterpriseInfo;
import com.velvovik.cloud.data.LibraryMember;
import com.velvovik.cloud.manager.AvatarLoader;
import com.velvovik.library.pinnedlist.PinnedListAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

public class ShareMountAdapter extends PinnedListAdapter {

    /**
     * Keyed by enterprise id; groups left after pruning always have a non-empty list here.
     */
    private SparseArray<ArrayList<LibraryMember>> mountsByGroup;
    private ArrayList<EnterpriseInfo> groups;
    /**
     * Empty means no top group, and every position then maps straight onto groups.
     */
    private ArrayList<LibraryMember> topMounts;
    private Context context;
    private LayoutInflater inflater;
    private ShareItemClickListener listener;

    public ShareMountAdapter(Context context,
                             SparseArray<ArrayList<LibraryMember>> mountsByGroup,
                             ArrayList<EnterpriseInfo> groups,
                             ArrayList<LibraryMember> topMounts,
                             ShareItemClickListener listener) {
        this.mountsByGroup = mountsByGroup;
        this.groups = groups;
        this.topMounts = topMounts;
        this.inflater = LayoutInflater.from(context);
        this.context = context;
        this.listener = listener;
        pruneEmpty();
        sortGroups();
    }

    /**
     * Changes the passed-in lists in place. Enterprises with no entry or an empty list are
     * removed, so the later get(...).size() calls always find a list. Top mounts with enterprise
     * id 0 are also dropped.
     */
    private void pruneEmpty() {
        Iterator<EnterpriseInfo> groupIterator = groups.iterator();
        while (groupIterator.hasNext()) {
            EnterpriseInfo g = groupIterator.next();
            if (mountsByGroup.get(g.getEntId()) == null || mountsByGroup.get(g.getEntId()).size() == 0) {
                groupIterator.remove();
            }
        }

        Iterator<LibraryMember> topIterator = topMounts.iterator();
        while (topIterator.hasNext()) {
            LibraryMember mount = topIterator.next();
            if (mount.getEntId() == 0) {
                topIterator.remove();
            }
        }
    }

    private void sortGroups() {
        // Reuses PinnedMountAdapter's comparator, so groups run by ascending enterprise id, not by
        // name.
        Collections.sort(this.groups, new PinnedMountAdapter.RoleOrderComparator());
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // Removes the top-group offset first, e.g. position 1 with top mounts present reads
        // groups[0].
        if (topMounts.size() > 0) {
            if (groupPosition == 0) {// 置顶分组
                return topMounts.get(childPosition);
            } else {
                groupPosition -= 1;
            }
        }
        int groupId = groups.get(groupPosition).getEntId();
        return mountsByGroup.get(groupId).get(childPosition);
    }

    @Override
    public boolean isHeaderPinned(int groupPosition) {
        return true;
    }

    @Override
    public int getGroupCount() {
        // One extra group for the top list only when it has entries, e.g. 2 enterprises plus 3 top
        // mounts gives 3.
        return groups.size() + (topMounts.size() > 0 ? 1 : 0);
    }

    @Override
    public int getChildCount(int groupPosition) {
        // A negative position is treated as the first group instead of failing on the list lookup.
        if (groupPosition < 0) {
            groupPosition = 0;
        }
        if (topMounts.size() > 0) {
            if (groupPosition == 0) {// 置顶分组
                return topMounts.size();
            } else {
                groupPosition -= 1;
            }
        }
        ArrayList<LibraryMember> children = getGroupMounts(groups.get(groupPosition).getEntId());
        if (children != null) {
            return children.size();
        }
        return 0;
    }

    private ArrayList<LibraryMember> getGroupMounts(int groupId) {
        return mountsByGroup.get(groupId);
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, View convertView, ViewGroup parent) {
        ShareItemHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.share_mount_item, null);
            holder = new ShareItemHolder();
            holder.nameView = (TextView)convertView.findViewById(R.id.team_item_name);
            holder.picView = (ImageView)convertView.findViewById(R.id.team_item_pic_iv);
            convertView.setTag(holder);
        } else {
            holder = (ShareItemHolder)convertView.getTag();
        }

        // Repeats getChild's offset rule: with top mounts present, enterprise rows read
        // groups[groupPosition - 1].
        LibraryMember data = null;
        if (topMounts.size() > 0) {
            if (groupPosition == 0) {
                data = topMounts.get(childPosition);
            } else {
                int groupId = groups.get(groupPosition - 1).getEntId();
                data = mountsByGroup.get(groupId).get(childPosition);
            }
        } else {
            int groupId = groups.get(groupPosition).getEntId();
            data = mountsByGroup.get(groupId).get(childPosition);
        }
        holder.nameView.setText(data.getLibraryName());
        AvatarLoader.getInstance().loadMemberAvatar(context, data, holder.picView);
        return convertView;
    }

    @Override
    public View getGroupView(int groupPosition, View convertView, ViewGroup parent) {
        ShareHeaderHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.share_mount_header, null);
            holder = new ShareHeaderHolder();
            holder.titleView = (TextView)convertView.findViewById(R.id.share_mount_ent_item_name);
            holder.countView = (TextView)convertView.findViewById(R.id.share_mount_ent_item_count);
            convertView.setTag(holder);
        } else {
            holder = (ShareHeaderHolder)convertView.getTag();
        }

        // The header shows the group's row count in parentheses, e.g. "(4)", and the top group
        // uses a string resource for its title.
        int count = 0;
        if (topMounts.size() > 0) {
            if (groupPosition == 0) {
                holder.titleView.setText(R.string.lib_setting_to_top);
                holder.countView.setText("(" + topMounts.size() + ")");
            } else {
                int index = groupPosition - 1;
                int groupId = groups.get(index).getEntId();
                count = mountsByGroup.get(groupId).size();
                holder.titleView.setText(groups.get(index).getEntName());
                holder.countView.setText("(" + count + ")");
            }
        } else {
            int groupId = groups.get(groupPosition).getEntId();
            count = mountsByGroup.get(groupId).size();
            holder.titleView.setText(groups.get(groupPosition).getEntName());
            holder.countView.setText("(" + count + ")");
        }
        return convertView;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View itemView, int groupPosition, int childPosition, long id) {
        // The external listener receives the raw section position, including the top offset.
        listener.onItemClick(parent, itemView, groupPosition, childPosition, id);
    }

    /**
     * Replacement lists get the same pruning and sorting as in the constructor before the redraw,
     * so the non-empty-group rule still holds.
     */
    public void updateData(SparseArray<ArrayList<LibraryMember>> mountsByGroup,
                           ArrayList<EnterpriseInfo> groups,
                           ArrayList<LibraryMember> topMounts) {
        this.mountsByGroup = mountsByGroup;
        this.groups = groups;
        this.topMounts = topMounts;
        pruneEmpty();
        sortGroups();
        notifyDataSetChanged();
    }

    public interface ShareItemClickListener {
        void onItemClick(AdapterView<?> parent, View itemView, int groupPosition, int childPosition, long id);
    }

    static class ShareHeaderHolder {
        TextView titleView;
        TextView countView;
    }

    static class ShareItemHolder {
        TextView nameView;
        ImageView picView;
    }


}
