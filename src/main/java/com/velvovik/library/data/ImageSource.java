package com.velvovik.library.data;

/**
 * Something shown with an avatar: what kind of avatar and where to load it from.
 */
public interface ImageSource {
    enum AvatarType {
        MEMBER, LIBRARY, FILE, DIALOG, SYS
    }

    AvatarType getAvatarType();

    String getAvatarUrl();
}
