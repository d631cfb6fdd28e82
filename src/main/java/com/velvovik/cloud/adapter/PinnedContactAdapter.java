/*
 * Feeds a pinned-header list with one section per enterprise and one row per library under it,
 * found through a SparseArray keyed by enterprise id. The constructor removes from the caller's
 * own sections list every enterprise whose id maps to no list or an empty one. After that, section
 * indexes line up with non-empty groups. Header views show the enterprise name and its row count,
 * and item views show the library name, a member count when displayMode asks for it, and an
 * avatar. getItem and getCountForSection return null or zero for an unknown section, while the two
 * view methods index directly.
 */
package com.velvovik.cloud.adapter;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.velvovik.cloud.R;
import com.velvovik.cloud.data.EnterpriseInfo;
import com.velvovik.cloud.data.LibraryMember;
import com.velvovik.cloud.manager.AvatarLoader;

import java.util.ArrayList;
import java.util.Iterator;

import za.co.immedia.pinnedheaderlistview.SectionedBaseAdapter;

public class PinnedContactAdapter extends SectionedBaseAdapter {
    private ArrayList<EnterpriseInfo> sections;
    /**
     * Keyed by enterprise id, not by section index; each section's EnterpriseInfo supplies the
     * key.
     */
    private SparseArray<ArrayList<LibraryMember>> sectionMap;
    private LayoutInflater inflater;
    /**
     * 0 hides the description line and 1 shows the member count. Any other value leaves the
     * description as a reused view had it.
     */
    private int displayMode;
    private Context context;

    public PinnedContactAdapter(Context context,
                                SparseArray<ArrayList<LibraryMember>> sectionMap, ArrayList<EnterpriseInfo> sections,
                                int displayMode) {
        this.context = context;
        this.inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.sectionMap = sectionMap;
        this.sections = sections;
        this.displayMode = displayMode;
        // Runs once, so sections or map entries changed after construction are not filtered again.
        removeEmptySections();
    }

    private void removeEmptySections() {

        // Uses the iterator's remove so the list can shrink during the walk without a
        // ConcurrentModificationException. With map {7: [a], 9: []}, sections for ids 7, 9 and 12
        // shrink to just 7.
        Iterator<EnterpriseInfo> iterator = sections.iterator();

        while (iterator.hasNext()) {
            EnterpriseInfo group = iterator.next();
            if (sectionMap.get(group.getEntId()) == null
                    || sectionMap.get(group.getEntId()).size() == 0) {
                iterator.remove();
            }
        }

    }

    @Override
    public Object getItem(int section, int position) {
        EnterpriseInfo sectionInfo = getSection(section);
        if (sectionInfo == null)
            return null;
        ArrayList<LibraryMember> sectionChildren = getSectionChildren(sectionInfo
                .getEntId());
        if (sectionChildren != null) {
            return sectionChildren.get(position);
        }
        return null;
    }

    @Override
    public int getSectionCount() {
        return sections.size();
    }

    @Override
    public long getItemId(int section, int position) {
        // Only the row position is used, so ids repeat across sections.
        return position;
    }

    @Override
    public int getCountForSection(int section) {

        EnterpriseInfo sectionInfo = getSection(section);
        if (sectionInfo == null)
            return 0;

        int sectionId = sectionInfo.getEntId();
        if (getSectionChildren(sectionId) != null) {
            // Reads the map again rather than reusing the list just fetched; both refer to the
            // same entry.
            return sectionMap.get(sectionId).size();
        } else {
            return 0;
        }

    }

    @Override
    public View getItemView(int section, int position,
                            View convertView, ViewGroup parent) {

        ItemViewHolder itemHolder;
        if (convertView == null) {

            convertView = inflater.inflate(R.layout.yk_contact_member_item,
                    null);

            itemHolder = new ItemViewHolder();
            itemHolder.iconView = (ImageView) convertView
                    .findViewById(R.id.item_icon_iv);
            itemHolder.titleView = (TextView) convertView
                    .findViewById(R.id.item_title_tv);
            itemHolder.descView = (TextView) convertView
                    .findViewById(R.id.item_desc_tv);

            convertView.setTag(itemHolder);
        } else {
            itemHolder = (ItemViewHolder) convertView.getTag();
        }

        EnterpriseInfo sectionInfo = sections.get(section);
        int sectionId = sectionInfo.getEntId();
        // Indexes without the null checks that getItem uses. After removeEmptySections, every
        // remaining section has a non-empty list in the map, as long as the map is not changed
        // afterwards.
        LibraryMember library = sectionMap.get(sectionId).get(position);

        itemHolder.titleView.setText(library.getLibraryName());
        if (displayMode == 0) {
            itemHolder.descView.setVisibility(View.GONE);
        } else if (displayMode == 1) {
            itemHolder.descView.setVisibility(View.VISIBLE);
            itemHolder.descView.setText(String.format(context.getResources().getString(R.string.library_child_member_count), library.getMemberCount()));
        }

        AvatarLoader.getInstance().loadMemberAvatar(context, library, itemHolder.iconView);

        return convertView;
    }

    @Override
    public View getSectionHeaderView(int section, View convertView,
                            ViewGroup parent) {
        HeaderViewHolder headerHolder;
        if (convertView == null) {

            convertView = inflater.inflate(R.layout.contact_header_item, null);
            headerHolder = new HeaderViewHolder();
            headerHolder.titleView = (TextView) convertView
                    .findViewById(R.id.contact_header_name);
            headerHolder.countView = (TextView) convertView
                    .findViewById(R.id.contact_header_count);

            convertView.setTag(headerHolder);
        } else {
            headerHolder = (HeaderViewHolder) convertView.getTag();
        }

        EnterpriseInfo sectionInfo = sections.get(section);
        int sectionId = sectionInfo.getEntId();
        // The bracketed count is the number of libraries in the section, so three entries show
        // "(3)".
        int groupCount = sectionMap.get(sectionId).size();
        headerHolder.titleView.setText(sections.get(section).getEntName());
        headerHolder.countView.setText("(" + groupCount + ")");

        return convertView;
    }

    private EnterpriseInfo getSection(int section) {
        // An out-of-range index is caught and turned into null instead of being checked against
        // the size first.
        try {
            return sections.get(section);
        } catch (java.lang.IndexOutOfBoundsException e) {
            return null;
        }

    }

    private ArrayList<LibraryMember> getSectionChildren(int sectionId) {
        return sectionMap.get(sectionId);
    }

    public static class HeaderViewHolder {
        TextView titleView;
        TextView countView;
    }

    public static class ItemViewHolder {
        TextView titleView;
        ImageView iconView;
        TextView descView;
    }

}
