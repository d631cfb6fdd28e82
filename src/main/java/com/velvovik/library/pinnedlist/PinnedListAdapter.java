/*
 * Lays out groups of children as one flat list: each group adds a header row first, if its header
 * is pinned, and then one row per child. Flat positions map back to a group and a child index by
 * walking the groups in order and summing their row counts, so these lookups take time linear in
 * the group count. getView, getItem and the flat-position onItemClick all rely on that mapping,
 * and a child index of -1 marks a header row.
 */
package com.velvovik.library.pinnedlist;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

/**
 * Adapter of a HeaderListView: groups (sections) of children, flattened into one list in which
 * each group whose header is pinned starts with its header row.
 */
public abstract class PinnedListAdapter extends BaseAdapter {

    public abstract int getGroupCount();

    public abstract int getChildCount(int groupPosition);

    public abstract Object getChild(int groupPosition, int childPosition);

    public abstract View getChildView(int groupPosition, int childPosition, View convertView, ViewGroup parent);

    public abstract View getGroupView(int groupPosition, View convertView, ViewGroup parent);

    public abstract boolean isHeaderPinned(int groupPosition);

    /**
     * A click on a child row; a header row reports childPosition -1.
     */
    public abstract void onItemClick(AdapterView<?> parent, View view, int groupPosition, int childPosition, long id);

    public boolean hasSectionHeader(int section) {
        // The range check lets callers pass any index; a group outside 0..getGroupCount()-1 never
        // has a header.
        return section >= 0 && section < getGroupCount() && isHeaderPinned(section);
    }

    public int getSectionItemCount(int section) {
        return getChildCount(section);
    }

    private int rowsOf(int section) {
        // For example, a pinned group with 3 children takes 4 rows, and an unpinned one takes 3.
        return getChildCount(section) + (hasSectionHeader(section) ? 1 : 0);
    }

    public int getSectionForPosition(int position) {
        int start = 0;
        for (int section = 0; section < getGroupCount(); section++) {
            int rows = rowsOf(section);
            if (position < start + rows) {
                return section;
            }
            start += rows;
        }
        // A position past the last row falls back to the last group; with no groups this gives -1.
        return getGroupCount() - 1;
    }

    /**
     * The child index of a flat position within its group; -1 for the group's header row.
     */
    public int getPositionInSection(int position) {
        int start = 0;
        for (int section = 0; section < getGroupCount(); section++) {
            int rows = rowsOf(section);
            if (position < start + rows) {
                // With group rows of 4 and 2 and the second group pinned, position 4 gives 4 - 4 -
                // 1 = -1 (its header) and position 5 gives child 0.
                return position - start - (hasSectionHeader(section) ? 1 : 0);
            }
            start += rows;
        }
        // Past the end, -1 also comes back, so isSectionHeader reports such positions as headers.
        return -1;
    }

    public boolean isSectionHeader(int position) {
        return getPositionInSection(position) == -1;
    }

    public View getSectionHeaderView(int section, View convertView, ViewGroup parent) {
        return getGroupView(section, convertView, parent);
    }

    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        onItemClick(parent, view, getSectionForPosition(position), getPositionInSection(position), id);
    }

    @Override
    public int getCount() {
        int count = 0;
        for (int section = 0; section < getGroupCount(); section++) {
            count += rowsOf(section);
        }
        return count;
    }

    @Override
    public Object getItem(int position) {
        int child = getPositionInSection(position);
        return child == -1 ? null : getChild(getSectionForPosition(position), child);
    }

    @Override
    public long getItemId(int position) {
        // The id is the flat position, so it changes whenever rows before it are added or removed.
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Headers and children are kept as separate view types, so a recycled convertView is only
        // handed to a row of the same kind.
        return isSectionHeader(position) ? 0 : 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int section = getSectionForPosition(position);
        int child = getPositionInSection(position);
        if (child == -1) {
            return getGroupView(section, convertView, parent);
        }
        return getChildView(section, child, convertView, parent);
    }
}
