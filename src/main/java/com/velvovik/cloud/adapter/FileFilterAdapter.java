/*
 * Base for search-highlight adapters over GroupData that can narrow their rows by a text query.
 * setItems puts the visible list in items and a shallow copy in originalItems. The Filter always
 * searches that copy and swaps the result into items, so one query never narrows the result of
 * another.
 */
package com.velvovik.cloud.adapter;

import android.widget.Filter;
import android.widget.Filterable;

import com.velvovik.cloud.data.GroupData;
import com.velvovik.library.adapter.SearchHighlightAdapter;

import java.util.ArrayList;

public abstract class FileFilterAdapter extends SearchHighlightAdapter implements Filterable {
    protected ArrayList<GroupData> items;
    private ArrayList<GroupData> originalItems;

    public void setItems(ArrayList<GroupData> groups) {
        items = groups;
        if (items == null) {
            originalItems = new ArrayList<>();
        } else {
            // Cloned rather than shared, so replacing items with filter results leaves the full
            // list intact.
            originalItems = (ArrayList<GroupData>) items.clone();
        }
    }

    public ArrayList<GroupData> getItems() {
        return items;
    }

    public Filter getFilter() {
        return new Filter() {
            protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                // Runs on the UI thread after filtering, and items becomes either a new match list
                // or the originalItems object itself.
                items = (ArrayList<GroupData>) filterResults.values;
                notifyDataSetChanged();
            }

            protected FilterResults performFiltering(CharSequence charSequence) {
                FilterResults filterResults = new FilterResults();
                ArrayList<GroupData> values = new ArrayList<>();
                if (originalItems == null) {
                    // Covers the case where filtering starts before setItems was ever called.
                    originalItems = (ArrayList<GroupData>) items.clone();
                }
                if (charSequence == null || charSequence.length() == 0) {
                    filterResults.count = originalItems.size();
                    filterResults.values = originalItems;
                } else {
                    // Matching is a case-insensitive substring test: the query "AB" becomes "ab"
                    // and matches a group code "Lab-2" or any code index that contains "ab".
                    charSequence = charSequence.toString().toLowerCase();
                    for (int i = 0; i < originalItems.size(); i++) {
                        GroupData item = originalItems.get(i);
                        if (item.getGroupCode().toLowerCase().contains(charSequence.toString())
                                || item.getCodeIndex().toLowerCase().contains(charSequence.toString())) {
                            values.add(item);
                        }
                    }
                    filterResults.count = values.size();
                    filterResults.values = values;
                }
                return filterResults;
            }
        };
    }
}
