package com.velvovik.cloud.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

import com.velvovik.cloud.VelvovikConfig;
import com.velvovik.library.data.ImageSource;
import com.velvovik.library.data.ResponseData;
import com.velvovik.library.util.MessageFormatter;

public class MemberMessageData extends ResponseData implements Parcelable, ImageSource {
    public static final Parcelable.Creator<MemberMessageData> CREATOR = new Parcelable.Creator<MemberMessageData>() {
        @Override
        public MemberMessageData createFromParcel(Parcel source) {
            return new MemberMessageData(source);
        }

        @Override
        public MemberMessageData[] newArray(int size) {
            return new MemberMessageData[size];
        }
    };

    private int memberId;
    private String message;
    private long dateline;
    private String memberName;
    private int entId;
    private String avatarUrl = "";
    private ArrayList<String> mentions = new ArrayList<String>();

    public MemberMessageData() {
    }

    public MemberMessageData(Parcel in) {
        this.memberId = in.readInt();
        this.message = in.readString();
        this.dateline = in.readLong();
        this.memberName = in.readString();
        this.entId = in.readInt();
        in.readStringList(this.mentions);
    }

    public ArrayList<String> getMentions() {
        return mentions;
    }

    public static MemberMessageData fromJson(JSONObject object) {
        if (object == null) {
            return null;
        }
        MemberMessageData messageData = new MemberMessageData();
        messageData.setMemberId(object.optInt("member_id"));
        messageData.setMessage(object.optString("message"));
        messageData.setDateline(object.optLong("datelinems"));
        messageData.setMemberName(object.optString("member_name"));
        return messageData;
    }

    public String getMessage() {
        if (TextUtils.isEmpty(message)) {
            return "";
        }
        message = DialogMessage.stripMentionTags(message);
        return MessageFormatter.format(message);
    }

    public void setMessage(String message) {
        this.message = message;
        if (!TextUtils.isEmpty(message)) {
            // Collect mentioned names, either from [@ id=..]..[/@] tags or from the \u0001-separated form
            Pattern pattern = Pattern.compile("\\[@ id=(.*?)\\](.*?)\\[/@\\]");
            ArrayList<String> matchList = new ArrayList<String>();
            Matcher matcher = pattern.matcher(message);
            while (matcher.find()) {
                matchList.add(matcher.group(2));
            }

            if (matchList.size() == 0) {
                Pattern pattern1 = Pattern.compile("(@[^\u0001]+)\u0001");
                Matcher matcher1 = pattern1.matcher(message);
                while (matcher1.find()) {
                    matchList.add(matcher1.group(1));
                }

                Pattern pattern2 = Pattern.compile("(@[^\u0001]+):\u0001");
                Matcher matcher2 = pattern2.matcher(message);
                while (matcher2.find()) {
                    matchList.add(matcher2.group(1));
                }
                this.message = message.replaceAll("\u0001", " ");
            }
            this.mentions = matchList;
        }
    }

    public String getMemberName() {
        return memberName;
    }

    public void setMemberName(String memberName) {
        this.memberName = memberName;
    }

    public int getMemberId() {
        return memberId;
    }

    public void setMemberId(int memberId) {
        this.memberId = memberId;
    }

    public long getDateline() {
        return dateline;
    }

    public void setDateline(long dateline) {
        this.dateline = dateline;
    }

    public void setEntId(int entId) {
        this.entId = entId;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.memberId);
        dest.writeString(this.message);
        dest.writeLong(this.dateline);
        dest.writeString(this.memberName);
        dest.writeInt(this.entId);
        dest.writeStringList(this.mentions);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String buildAvatarUrl() {
        if (TextUtils.isEmpty(avatarUrl)) {
            avatarUrl = String.format(VelvovikConfig.USER_FACE_URL, memberId, entId, 128);
        }

        return avatarUrl;
    }

    @Override
    public ImageSource.AvatarType getAvatarType() {
        return ImageSource.AvatarType.MEMBER;
    }

    @Override
    public String getAvatarUrl() {
        return buildAvatarUrl();
    }
}
