package com.velvovik.library.data;

/**
 * A member as the library's member caches know it: a display name and the account (email) that
 * identifies it.
 */
public interface MemberInfo {
    String getName();

    String getEmail();
}
