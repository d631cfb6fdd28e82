/*
 * Abstract base for member records holding a name and a lazily derived index letter; getEmail is
 * left to subclasses.
 */
package com.velvovik.cloud.data;

import android.text.TextUtils;

import com.velvovik.library.data.ListItem;
import com.velvovik.library.data.MemberInfo;
import com.velvovik.library.data.ResponseData;
import com.velvovik.library.util.LetterUtil;

public abstract class MemberBase extends ResponseData implements HasEmail, ListItem, MemberInfo {

    protected String name;
    protected String memberLetter = "";


    public String getMemberLetter() {
        // The letter is computed from name via LetterUtil only while the stored value is empty, so
        // a later rename keeps the old letter unless setMemberLetter("") clears it first.
        if (TextUtils.isEmpty(memberLetter) && !TextUtils.isEmpty(name)) {
            memberLetter = LetterUtil.getLetter(name);
        }
        return memberLetter;
    }

    public void setMemberLetter(String memberLetter) {
        this.memberLetter = memberLetter;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

}
