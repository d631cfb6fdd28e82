package com.velvovik.library.data;

/**
 * Told by a selectable member list when a row's selection should change, or when a row is tapped
 * outside select mode.
 */
public interface SelectionListener {
    /**
     * The row at position asks to become selected (true) or unselected (false); the listener
     * decides and updates the item.
     */
    void onSelectChanged(boolean selected, int position);

    /**
     * The row at position was tapped while the list is not in select mode; ignored unless
     * overridden.
     */
    default void onItemClick(int position) {
    }
}
