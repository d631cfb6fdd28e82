/*
 * Base for search-highlight adapters over a mixed list of GroupData and MemberData that can be
 * narrowed by a text query. As in FileFilterAdapter, setItems keeps a shallow copy of the full
 * list in originalItems. The Filter searches that copy, and publishResults swaps the matches into
 * items and notifies the view.
 */
package com.velvovik.cloud.adapter;

import android.widget.Filter;
import android.widget.Filterable;

import com.velvovik.cloud.data.GroupData;
import com.velvovik.cloud.data.MemberData;
import com.velvovik.library.adapter.SearchHighlightAdapter;

import java.util.ArrayList;

public abstract class SearchableListAdapter extends SearchHighlightAdapter implements Filterable {
    protected ArrayList<Object> items;
    private ArrayList<Object> originalItems;
    /**
     * Set once in the constructor, and decides whether a member's email can count as a match.
     */
    protected boolean matchEmail;

    public SearchableListAdapter(boolean matchEmail) {
        super();
        this.matchEmail = matchEmail;
    }

    public void setItems(ArrayList<Object> objects) {
        items = objects;
        if (items == null) {
            originalItems = new ArrayList<>();
        } else {
            // Cloned so that later filter results replacing items leave the full list untouched.
            originalItems = (ArrayList<Object>) items.clone();
        }
    }

    public ArrayList<Object> getItems() {
        return items;
    }

    public Filter getFilter() {
        return new Filter() {
            protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                items = (ArrayList<Object>) filterResults.values;
                notifyDataSetChanged();
            }

            protected FilterResults performFiltering(CharSequence charSequence) {
                FilterResults filterResults = new FilterResults();
                ArrayList<Object> values = new ArrayList<>();
                if (originalItems == null) {
                    // Covers the case where filtering starts before setItems was ever called.
                    originalItems = (ArrayList<Object>) items.clone();
                }
                if (charSequence == null || charSequence.length() == 0) {
                    filterResults.count = originalItems.size();
                    // A null or empty query restores the whole snapshot, so items then refers to
                    // originalItems itself.
                    filterResults.values = originalItems;
                } else {
                    charSequence = charSequence.toString().toLowerCase();
                    for (int i = 0; i < originalItems.size(); i++) {
                        // Every entry that is not a GroupData is cast to MemberData, so the list
                        // must hold only these two types.
                        Object object = originalItems.get(i);
                        if (object instanceof GroupData) {
                            GroupData group = (GroupData) object;
                            // Groups match when the lowercased query occurs in their code or code
                            // index.
                            if (group.getGroupCode().toLowerCase().contains(charSequence.toString()) || group.getCodeIndex().toLowerCase().contains(charSequence.toString())) {
                                values.add(group);
                            }
                        } else {
                            MemberData member = (MemberData) object;
                            // Members match on name or member letter, and on email only when
                            // matchEmail is true. For example, the query "Li" becomes "li" and
                            // matches a name such as "Olivia"; with matchEmail set, any email
                            // containing "li" also matches.
                            if (member.getName().toLowerCase().contains(charSequence.toString()) || member.getMemberLetter().toLowerCase().contains(charSequence.toString()) || (member.getEmail().toLowerCase().contains(charSequence.toString()) && matchEmail)) {
                                values.add(member);
                            }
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
