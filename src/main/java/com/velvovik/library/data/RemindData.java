/*
 * Carries a member name read from JSON and a reminder type, and passes them between components as
 * a Parcelable; fromJson fills only the name, leaving remindType at 0.
 */
package com.velvovik.library.data;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class RemindData implements Parcelable{

	int remindType;
	String memberName = "";

	public RemindData() {
	}
	
	/**
	 * jsonObject must not be null, or the optString call throws NullPointerException. A missing
	 * "member_name" key yields an empty string.
	 */
	public static RemindData fromJson(JSONObject jsonObject){
		RemindData remindData = new RemindData();
		remindData.setMemberName(jsonObject.optString("member_name"));
		return remindData;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public void setMemberName(String memberName) {
		this.memberName = memberName;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// memberName is written before remindType, and the reading side must use the same order.
		dest.writeString(this.memberName);
		dest.writeInt(this.remindType);
	}

	public static final Creator<RemindData> CREATOR = new RemindDataCreator();
}
