package com.velvovik.library.interfaces;

/**
 * A screen or page that the search box of its activity drives.
 */
public interface SearchCapable {
    void search(String keyword);

    void resetSearch();
}
