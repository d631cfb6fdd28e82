/*
 * Pins down how PinnedListAdapter flattens groups into one list. A pinned group gets a header row
 * before its children, a group that is not pinned shows only its children, and an empty pinned
 * group still shows its header. A stub adapter answers counts, child items and pinning from the
 * two arrays and records each click it receives as group:child. This lets the flat-position
 * mapping and click translation be checked without building any views.
 */
package com.velvovik.library.pinnedlist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PinnedListAdapterTest {
    /** Sections A (pinned, 2 rows), B (not pinned, 1), C (pinned, empty), D (pinned, 3). */
    private static final int[] CHILDREN = {2, 1, 0, 3};
    /**
     * Group B is the only one without a header row.
     */
    private static final boolean[] PINNED = {true, false, true, true};

    private final List<String> clicks = new ArrayList<>();

    private final PinnedListAdapter adapter = new PinnedListAdapter() {
        @Override
        public int getGroupCount() {
            return CHILDREN.length;
        }

        @Override
        public int getChildCount(int groupPosition) {
            return CHILDREN[groupPosition];
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            // Items are the group's letter followed by the child index; for example, group 1 child
            // 0 gives "B0".
            return "ABCD".charAt(groupPosition) + "" + childPosition;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, View convertView, ViewGroup parent) {
            return null;
        }

        @Override
        public View getGroupView(int groupPosition, View convertView, ViewGroup parent) {
            return null;
        }

        @Override
        public boolean isHeaderPinned(int groupPosition) {
            return PINNED[groupPosition];
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int groupPosition, int childPosition, long id) {
            clicks.add(groupPosition + ":" + childPosition);
        }
    };

    @Test
    public void flatPositionsRunThroughEachHeaderThenItsChildren() {
        // A, A0, A1, B0, C, D, D0, D1, D2
        assertEquals(9, adapter.getCount());
        int[] sections = {0, 0, 0, 1, 2, 3, 3, 3, 3};
        // -1 marks a header row; header rows take view type 0 and have no item, while children
        // take type 1.
        int[] inSection = {-1, 0, 1, 0, -1, -1, 0, 1, 2};
        for (int position = 0; position < 9; position++) {
            assertEquals("section of " + position, sections[position], adapter.getSectionForPosition(position));
            assertEquals("index of " + position, inSection[position], adapter.getPositionInSection(position));
            assertEquals("header at " + position, inSection[position] == -1, adapter.isSectionHeader(position));
            assertEquals(inSection[position] == -1 ? 0 : 1, adapter.getItemViewType(position));
        }
        // Position 4 is C's header, so it has no item.
        assertNull(adapter.getItem(4));
        assertEquals("B0", adapter.getItem(3));
        assertEquals("D2", adapter.getItem(8));
    }

    @Test
    public void aClickReportsItsGroupAndChildAndAHeaderAsMinusOne() {
        // Flat position 3 is B0, position 5 is D's header (child -1) and position 7 is D1.
        adapter.onItemClick(null, null, 3, 3L);
        adapter.onItemClick(null, null, 5, 5L);
        adapter.onItemClick(null, null, 7, 7L);
        assertEquals(List.of("1:0", "3:-1", "3:1"), clicks);
    }
}
