/*
 * Extracts org ids from a request bundle's JSON "list", keeps that list's raw JSON text alongside,
 * and can be passed between Android components as a Parcelable. fromBundle returns null only for
 * an unparseable response; otherwise it always sets orgIds, empty for a failure code or a missing
 * "list". The parcel carries total, rawJson and orgIds, written and read in that same order.
 */
package com.velvovik.cloud.data;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.velvovik.library.data.ResponseData;

public class OrgIdList extends ResponseData implements Parcelable {

    /**
     * fromBundle never sets this, so it stays 0 unless setTotal is called.
     */
    private int total;
    private String rawJson;
    private ArrayList<Integer> orgIds;

    public static OrgIdList fromBundle(Bundle bundle) {
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(bundle.getString("response"));
        } catch (Exception e) {

        }

        if (jsonObject == null) {
            return null;
        }

        OrgIdList orgIdList = new OrgIdList();

        int code = bundle.getInt("code");
        orgIdList.setCode(code);

        if (code == 200) {
            JSONArray jsonArray = jsonObject.optJSONArray("list");
            ArrayList<Integer> orgIds = new ArrayList<Integer>();
            if (jsonArray != null) {
                // rawJson is only set when "list" exists; otherwise it stays null.
                orgIdList.setRawJson(jsonArray.toString());
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject org;
                    try {
                        // getJSONObject throws for a non-object element; the catch prints it and
                        // skips that entry, so the rest are still read. A missing "org_id" adds 0.
                        org = jsonArray.getJSONObject(i);
                        orgIds.add(org.optInt("org_id"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                orgIdList.setOrgIds(orgIds);
            } else {
                orgIdList.setOrgIds(new ArrayList<Integer>());
            }
        } else {
            orgIdList.setOrgIds(new ArrayList<Integer>());
        }

        return orgIdList;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public void setRawJson(String json) {
        this.rawJson = json;
    }

    public ArrayList<Integer> getOrgIds() {
        return orgIds;
    }

    public void setOrgIds(ArrayList<Integer> orgIds) {
        this.orgIds = orgIds;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only these three fields are written, so the status code and other inherited fields do
        // not cross the parcel.
        dest.writeInt(this.total);
        dest.writeString(this.rawJson);
        dest.writeList(this.orgIds);
    }

    public OrgIdList() {
    }

    /**
     * Reads in exactly the order writeToParcel wrote, into a fresh list because readList appends
     * to the list it is given.
     */
    protected OrgIdList(Parcel in) {
        this.total = in.readInt();
        this.rawJson = in.readString();
        this.orgIds = new ArrayList<Integer>();
        in.readList(this.orgIds, Integer.class.getClassLoader());
    }

    /**
     * Android uses this static CREATOR to rebuild instances from a parcel.
     */
    public static final Parcelable.Creator<OrgIdList> CREATOR = new Parcelable.Creator<OrgIdList>() {
        public OrgIdList createFromParcel(Parcel source) {
            return new OrgIdList(source);
        }

        public OrgIdList[] newArray(int size) {
            return new OrgIdList[size];
        }
    };
}
