package com.velvovik.library.net;

import android.util.SparseArray;

import java.util.ArrayList;
import java.util.List;

/**
 * The roles of each team (enterprise) while the app runs: the app stores them (setRoles) when it
 * has loaded them, and the member screens read them.
 */
public final class OrgDataManager {
    private static final SparseArray<ArrayList<Object>> ROLES = new SparseArray<>();

    private OrgDataManager() {
    }

    /**
     * Replaces the roles of the team.
     */
    public static void setRoles(int entId, List<?> roles) {
        synchronized (ROLES) {
            ROLES.put(entId, roles == null ? new ArrayList<Object>() : new ArrayList<Object>(roles));
        }
    }

    /**
     * A copy of the roles of the team, in the order they were stored; empty when none are known.
     * The caller names the role type it stored.
     */
    @SuppressWarnings("unchecked")
    public static <T> ArrayList<T> getRolesByEntId(int entId) {
        synchronized (ROLES) {
            ArrayList<Object> roles = ROLES.get(entId);
            return roles == null ? new ArrayList<T>() : (ArrayList<T>) new ArrayList<>(roles);
        }
    }
}
