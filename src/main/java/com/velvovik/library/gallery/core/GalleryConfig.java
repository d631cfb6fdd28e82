package com.velvovik.library.gallery.core;

/**
 * Which ways a GalleryViewPager may be swiped.
 */
public class GalleryConfig {
    public boolean canSwipeLeft = true;
    public boolean canSwipeRight = true;

    public boolean canSwipeBothWays() {
        return canSwipeLeft && canSwipeRight;
    }
}
