package com.velvovik.library.data;

/**
 * Marks an item that is shown as one row of a list (members, file activities).
 */
public interface ListItem {
}
