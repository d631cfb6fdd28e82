/*
 * Keeps a visible list and an unfiltered snapshot of member-like records, and filters the snapshot
 * by typed text. setItems stores the visible list and takes a shallow copy as the snapshot. The
 * Filter's performFiltering reads only that snapshot, on the worker thread Android's Filter uses.
 * publishResults then replaces the visible list, sorts it with MemberComparator when it holds
 * MemberData, and redraws. The matchEmail flag, set once in the constructor, decides whether an
 * email match alone keeps an entry.
 */
package com.velvovik.cloud.adapter;

import android.widget.Filter;
import android.widget.Filterable;

import com.velvovik.cloud.data.MemberBase;
import com.velvovik.cloud.data.MemberData;
import com.velvovik.cloud.manager.CommonContactStore;
import com.velvovik.library.adapter.SearchHighlightAdapter;

import java.util.ArrayList;
import java.util.Collections;

public abstract class BaseMemberAdapter<T extends MemberBase> extends SearchHighlightAdapter implements Filterable{

    /**
     * Name and member-letter matches are always checked; an email-only match keeps an entry only
     * when this is true.
     */
    protected boolean matchEmail = false;

    protected ArrayList<T> items;
    /**
     * Source list for every filter pass; filtering reassigns items but never adds to or removes
     * from this list.
     */
    protected ArrayList<T> allItems;

    public BaseMemberAdapter(boolean matchEmail){
        this.matchEmail = matchEmail;
    }

    /**
     * A null list leaves items null but gives an empty snapshot, so later filter passes return
     * nothing instead of cloning null.
     */
    public void setItems(ArrayList<T> items){
        this.items = items;
        if(this.items == null)
            this.allItems = new ArrayList<>();
        else
            this.allItems = (ArrayList<T>) this.items.clone();
    }
    public ArrayList<T> getItems(){
        return this.items;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // With an empty constraint, results.values is the snapshot object itself, so items
                // and allItems become the same list and the sort below reorders both.
                items = (ArrayList<T>) results.values;
                // The sort is chosen by checking only the first element's type; an empty result
                // skips it.
                if(items.size() > 0 && items.get(0) instanceof MemberData){
                    Collections.sort(items,new CommonContactStore.MemberComparator());
                }
                notifyDataSetChanged();
            }

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();
                ArrayList<T> values = new ArrayList<T>();

                // Covers subclasses that assign items directly without calling setItems: the first
                // pass snapshots whatever items holds then.
                if (allItems == null) {
                    allItems = (ArrayList<T>) items.clone();
                }
                if (constraint == null || constraint.length() == 0) {
                    results.values = allItems;
                    results.count = allItems.size();
                } else {
                    // Lowercasing the constraint once and each field per entry makes matching
                    // case-insensitive; for example "An" matches the names "Anna" and "jOAN".
                    constraint = constraint.toString().toLowerCase();
                    for (int i = 0; i < allItems.size(); i++) {
                        T data = allItems.get(i);
                        // The else-if means an entry matched by name or letter is never checked,
                        // or added, a second time for its email.
                        if (data.getName().toLowerCase().contains(constraint.toString())
                                || data.getMemberLetter().toLowerCase().contains(constraint.toString())) {
                            values.add(data);
                        } else if (data.getEmail().toLowerCase().contains(constraint.toString())
                                && matchEmail) {
                            values.add(data);
                        }
                    }
                    results.values = values;
                    results.count = values.size();
                }
                return results;
            }
        };
    }
}
