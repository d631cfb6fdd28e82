/*
 * Stand-in for SectionedBaseAdapter of PinnedHeaderListView (za.co.immedia.pinnedheaderlistview):
 * a list adapter made of sections, each a header row followed by that section's item rows.
 * Written for this project from its callers; only the members the app uses.
 */
package za.co.immedia.pinnedheaderlistview;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

public abstract class SectionedBaseAdapter extends BaseAdapter {

    private static final int TYPE_HEADER = 0;
    private static final int TYPE_ITEM = 1;

    public abstract Object getItem(int section, int position);

    public abstract long getItemId(int section, int position);

    public abstract int getSectionCount();

    public abstract int getCountForSection(int section);

    public abstract View getItemView(int section, int position, View convertView, ViewGroup parent);

    public abstract View getSectionHeaderView(int section, View convertView, ViewGroup parent);

    /** One header row per section plus the section's items. */
    @Override
    public int getCount() {
        int count = 0;
        int sections = getSectionCount();
        for (int s = 0; s < sections; s++) {
            count += 1 + getCountForSection(s);
        }
        return count;
    }

    /**
     * Finds the section of a flat list position and the offset inside it: -1 for the header row,
     * 0.. for the items. Returns {section, offset}, or null past the end.
     */
    private int[] locate(int position) {
        if (position < 0) {
            return null;
        }
        int start = 0;
        int sections = getSectionCount();
        for (int s = 0; s < sections; s++) {
            int size = 1 + getCountForSection(s);
            if (position < start + size) {
                return new int[]{s, position - start - 1};
            }
            start += size;
        }
        return null;
    }

    public boolean isSectionHeader(int position) {
        int[] at = locate(position);
        return at != null && at[1] < 0;
    }

    /** The section a flat position belongs to; 0 for a position outside the list. */
    public int getSectionForPosition(int position) {
        int[] at = locate(position);
        return at == null ? 0 : at[0];
    }

    /** The item index inside its section; -1 for a header row or a position outside the list. */
    public int getPositionInSectionForPosition(int position) {
        int[] at = locate(position);
        return at == null ? -1 : at[1];
    }

    /** The flat list position of a section's header row. */
    int getPositionForSection(int section) {
        int position = 0;
        for (int s = 0; s < section; s++) {
            position += 1 + getCountForSection(s);
        }
        return position;
    }

    @Override
    public Object getItem(int position) {
        int[] at = locate(position);
        if (at == null || at[1] < 0) {
            return null;
        }
        return getItem(at[0], at[1]);
    }

    @Override
    public long getItemId(int position) {
        int[] at = locate(position);
        if (at == null || at[1] < 0) {
            return -1;
        }
        return getItemId(at[0], at[1]);
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return isSectionHeader(position) ? TYPE_HEADER : TYPE_ITEM;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int[] at = locate(position);
        if (at == null) {
            throw new IndexOutOfBoundsException("position " + position + " of " + getCount());
        }
        if (at[1] < 0) {
            return getSectionHeaderView(at[0], convertView, parent);
        }
        return getItemView(at[0], at[1], convertView, parent);
    }
}
