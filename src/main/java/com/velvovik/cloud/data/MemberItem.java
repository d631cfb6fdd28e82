/*
 * Carries a member's id, entId, display name and avatar URL across components as a Parcelable, and
 * serves them as an ImageSource. getUrl formats the URL from memberId and entId with a fixed size
 * argument of 128 when none is cached. The name lives in the inherited name field and is set
 * through the overridden setter.
 */
package com.velvovik.cloud.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.velvovik.cloud.VelvovikConfig;
import com.velvovik.library.data.ImageSource;

public class MemberItem extends MemberBase implements Parcelable, ImageSource {

    private int memberId;
    private long timestamp;
    private String url;
    private int entId;

    public MemberItem() {

    }

    /**
     * Reads in the order writeToParcel writes: memberId, timestamp, url, name, entId. Both methods
     * must change together.
     */
    protected MemberItem(Parcel in) {
        memberId = in.readInt();
        timestamp = in.readLong();
        // A url cached before parcelling survives, so getUrl returns it without formatting again.
        url = in.readString();
        name = in.readString();
        entId = in.readInt();
    }

    public static final Creator<MemberItem> CREATOR = new Creator<MemberItem>() {
        @Override
        public MemberItem createFromParcel(Parcel in) {
            return new MemberItem(in);
        }

        @Override
        public MemberItem[] newArray(int size) {
            return new MemberItem[size];
        }
    };


    public void setMemberId(int memberId) {
        this.memberId = memberId;
    }

    /**
     * Formats the url on first use when empty and caches it. Later changes to memberId or entId
     * do not refresh the cached url.
     */
    public String getUrl() {

        if (TextUtils.isEmpty(url))
            url = String.format(VelvovikConfig.USER_FACE_URL, memberId, entId, 128);

        return url;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public AvatarType getAvatarType() {
        return AvatarType.MEMBER;
    }

    @Override
    public String getAvatarUrl() {
        return getUrl();
    }

    @Override
    public String getEmail() {
        // Always returns an empty string; this type stores no email.
        return "";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(memberId);
        dest.writeLong(timestamp);
        dest.writeString(url);
        dest.writeString(name);
        dest.writeInt(entId);
    }

    public void setEntId(int entId) {
        this.entId = entId;
    }

    public int getEntId() {
        return entId;
    }
}
