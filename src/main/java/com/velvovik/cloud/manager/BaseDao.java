package com.velvovik.cloud.manager;

/**
 * Base of the DAO singletons (TransferDao, MountDataBaseManager, ChatDataBaseManager,
 * CommonContactStore). Each DAO serialises its public methods on its own lock, and
 * DatabaseHelper.closeAll takes the same lock before closing the DAO's database, so no query of
 * that DAO runs on a helper being closed.
 */
public abstract class BaseDao {
    protected final Object lock = new Object();

    public Object getLock() {
        return lock;
    }
}
