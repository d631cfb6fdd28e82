/*
 * Builds a member list from a response Bundle, returning null when the response text cannot be
 * parsed.
 */
package com.velvovik.cloud.data;

import android.os.Bundle;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import com.velvovik.library.data.ResponseData;

public class LibraryMemberList extends ResponseData {

    private ArrayList<LibraryMember> members;

    public static LibraryMemberList fromBundle(Bundle bundle) {
        LibraryMemberList list = new LibraryMemberList();
        JSONObject data = null;
        try {
            data = new JSONObject(bundle.getString("response"));
        } catch (Exception e) {
        }
        if (data == null) {
            return null;
        }
        int code = bundle.getInt("code");
        list.setCode(code);
        if (code == 200) {
            // Entries that are not JSON objects come back null from optJSONObject, fromJson
            // returns null for them, and the check below drops them.
            JSONArray ja_list = data.optJSONArray("list");
            ArrayList<LibraryMember> members = new ArrayList<LibraryMember>();
            if (ja_list != null) {
                for (int i = 0; i < ja_list.length(); i++) {
                    LibraryMember member = LibraryMember.fromJson(ja_list.optJSONObject(i));
                    if (member != null)
                        members.add(member);
                }
            }
            list.setMembers(members);
        } else {
            // A non-200 code gives an empty list rather than null, and no error code or message is
            // copied.
            list.setMembers(new ArrayList<LibraryMember>());
        }
        return list;
    }

    public ArrayList<LibraryMember> getMembers() {
        return members;
    }

    public void setMembers(ArrayList<LibraryMember> members) {
        this.members = members;
    }

}
