package com.velvovik.library.popup;

import android.util.SparseArray;
import android.view.View;

public class ViewFinder {

    /**
     * Finds a child view of the given parent by id.
     * <p/>
     * This implementation uses a {@link SparseArray} stored as the parent's tag
     * to cache the result of findViewById for later use with convertView
     * paradigms.
     *
     * @return The view if found or null otherwise.
     */
    @SuppressWarnings("unchecked")
    public static <T extends View> T findViewCached(View parent, int id) {
        // The parent's tag must be unset or a cache set here. Any other tag object makes this cast
        // fail.
        SparseArray<View> cache = (SparseArray<View>) parent.getTag();
        if (cache == null) {
            cache = new SparseArray<View>();
            parent.setTag(cache);
        }
        View view = cache.get(id);
        // An id that is not found stores null, so it is searched again on every call.
        if (view == null) {
            view = parent.findViewById(id);
            cache.put(id, view);
        }
        return (T) view;
    }
}
