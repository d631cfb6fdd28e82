package com.velvovik.cloud.manager;

import android.util.SparseArray;

/**
 * One lock object per mount (or member) id. FileDataBaseManager holds it around every access to
 * the per-id compare database, and DatabaseHelper.closeAll holds it while closing that database.
 * release() forgets all locks at logout; a holder obtained before that keeps working, a later
 * getInstance hands out a new one.
 */
public class UserLockHolder {
    private static final SparseArray<UserLockHolder> holders = new SparseArray<>();

    private final Object lock = new Object();

    private UserLockHolder() {
    }

    public static UserLockHolder getInstance(int id) {
        synchronized (holders) {
            UserLockHolder holder = holders.get(id);
            if (holder == null) {
                holder = new UserLockHolder();
                holders.put(id, holder);
            }
            return holder;
        }
    }

    public static UserLockHolder getUserLock(int id) {
        return getInstance(id);
    }

    public Object getLock() {
        return lock;
    }

    public static void release() {
        synchronized (holders) {
            holders.clear();
        }
    }
}
