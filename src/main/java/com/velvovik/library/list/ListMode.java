package com.velvovik.library.list;

/**
 * How a file list shows its rows: plain browsing, or with check boxes for picking one or several.
 */
public enum ListMode {
    NORMAL, SINGLE_SELECT, MULTI_SELECT
}
