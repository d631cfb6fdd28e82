package com.velvovik.library.net;

import android.text.TextUtils;

import com.velvovik.library.data.MemberInfo;

import java.util.HashMap;

/**
 * The members of each organisation (library or team) known while the app runs, by account
 * (email), for showing names and avatars of senders.
 */
public class MemberManager {
    private static MemberManager instance;
    private final HashMap<String, HashMap<String, MemberInfo>> members = new HashMap<>();

    public static synchronized MemberManager getInstance() {
        if (instance == null) {
            instance = new MemberManager();
        }
        return instance;
    }

    /**
     * Adds member to the organisation (replacing the one of the same account); ignored when it
     * is null or has no account.
     */
    public void addMember(int orgId, MemberInfo member) {
        if (member == null || TextUtils.isEmpty(member.getEmail())) {
            return;
        }
        synchronized (members) {
            HashMap<String, MemberInfo> org = members.get(String.valueOf(orgId));
            if (org == null) {
                org = new HashMap<>();
                members.put(String.valueOf(orgId), org);
            }
            org.put(member.getEmail(), member);
        }
    }

    /**
     * Forgets the members of the organisation.
     */
    public void removeMembers(int orgId) {
        synchronized (members) {
            members.remove(String.valueOf(orgId));
        }
    }

    /**
     * A copy of the organisation's members by account; empty when none are known. The caller
     * names the member type it stored.
     */
    @SuppressWarnings("unchecked")
    public <T extends MemberInfo> HashMap<String, T> getMemberMap(int orgId) {
        HashMap<String, T> copy = new HashMap<>();
        synchronized (members) {
            HashMap<String, MemberInfo> org = members.get(String.valueOf(orgId));
            if (org != null) {
                for (java.util.Map.Entry<String, MemberInfo> entry : org.entrySet()) {
                    copy.put(entry.getKey(), (T) entry.getValue());
                }
            }
        }
        return copy;
    }

    /**
     * The name of the member of the organisation with the account; null when not known.
     */
    public String getMemberName(String orgId, String account) {
        synchronized (members) {
            HashMap<String, MemberInfo> org = members.get(orgId);
            MemberInfo member = org == null || account == null ? null : org.get(account);
            return member == null ? null : member.getName();
        }
    }
}
