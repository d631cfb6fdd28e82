/*
 * Holds one device entry of a device list and carries it between Android components as a
 * Parcelable. create maps a server JSON object onto all ten fields, turning 1/0 integers into
 * booleans, while createSysDevice reads a different JSON shape and fills only the device name and
 * OS version. writeToParcel and the Parcel constructor write and read the same fields in the same
 * order, and CREATOR lets the framework rebuild instances from that stream.
 */
package com.velvovik.cloud.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.velvovik.library.data.ResponseData;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceData extends ResponseData implements Parcelable {

    private boolean currentDevice;
    private int deviceId;
    private String osName;
    private String osVersion;
    private String lastActivity;
    private boolean allowEdit;
    private boolean allowDelete;
    private int state;
    private String deviceName;
    private String device;

    /**
     * Returns null only for a null object; missing keys become 0, false or "" through the opt
     * getters.
     */
    public static DeviceData create(JSONObject obj) {
        if (obj == null) {
            return null;
        }

        DeviceData data = new DeviceData();
        data.setDeviceId(obj.optInt("device_id"));
        // Only the integer 1 counts as true; for example is_current_device 0, 2 or a missing key
        // all give false, and the two allow flags below follow the same rule.
        data.setCurrentDevice(obj.optInt("is_current_device") == 1);
        data.setOsName(obj.optString("os_name"));
        data.setOsVersion(obj.optString("os_version"));
        data.setLastActivity(obj.optString("last_activity"));
        data.setAllowEdit(obj.optInt("allow_edit") == 1);
        data.setAllowDelete(obj.optInt("allow_delete") == 1);
        data.setState(obj.optInt("state"));
        data.setDeviceName(obj.optString("device_name"));
        data.setDevice(obj.optString("device"));

        return data;
    }

    /**
     * Reads the uppercase keys DISPLAY and VERSION and leaves every other field at its Java
     * default (false, 0 or null). Returns null when the string is not a JSON object, since the
     * parse exception is caught.
     */
    public static DeviceData createSysDevice(String json) {
        JSONObject obj = null;
        try {
            obj = new JSONObject(json);
        } catch (JSONException e) {

        }
        if (obj == null) {
            return null;
        }

        DeviceData data = new DeviceData();
        data.setDeviceName(obj.optString("DISPLAY"));
        data.setOsVersion(obj.optString("VERSION"));
        return data;
    }

    /**
     * No-arg constructor used by both factories; every field starts at its Java default.
     */
    public DeviceData() {
    }

    /**
     * Must read in exactly the order writeToParcel writes: int id, byte flag, three strings, two
     * byte flags, int state, two strings. Reordering either side shifts every later field.
     */
    protected DeviceData(Parcel in) {
        deviceId = in.readInt();
        currentDevice = in.readByte() != 0;
        osName = in.readString();
        osVersion = in.readString();
        lastActivity = in.readString();
        allowEdit = in.readByte() != 0;
        allowDelete = in.readByte() != 0;
        state = in.readInt();
        deviceName = in.readString();
        device = in.readString();
    }

    /**
     * The Parcelable contract needs this static field named CREATOR so the framework can rebuild a
     * DeviceData from a Parcel and allocate typed arrays.
     */
    public static final Creator<DeviceData> CREATOR = new Creator<DeviceData>() {
        @Override
        public DeviceData createFromParcel(Parcel in) {
            return new DeviceData(in);
        }

        @Override
        public DeviceData[] newArray(int size) {
            return new DeviceData[size];
        }
    };

    /**
     * 0 means the parcel carries no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Each boolean goes out as one byte, 1 for true and 0 for false, which the Parcel constructor
     * reads back with != 0.
     */
    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(deviceId);
        parcel.writeByte((byte) (currentDevice ? 1 : 0));
        parcel.writeString(osName);
        parcel.writeString(osVersion);
        parcel.writeString(lastActivity);
        parcel.writeByte((byte) (allowEdit ? 1 : 0));
        parcel.writeByte((byte) (allowDelete ? 1 : 0));
        parcel.writeInt(state);
        parcel.writeString(deviceName);
        parcel.writeString(device);
    }

    public boolean isCurrentDevice() {
        return currentDevice;
    }

    public void setCurrentDevice(boolean currentDevice) {
        this.currentDevice = currentDevice;
    }

    public int getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(int deviceId) {
        this.deviceId = deviceId;
    }

    public String getOsName() {
        return osName;
    }

    public void setOsName(String osName) {
        this.osName = osName;
    }

    public String getOsVersion() {
        return osVersion;
    }

    public void setOsVersion(String osVersion) {
        this.osVersion = osVersion;
    }

    public boolean isAllowEdit() {
        return allowEdit;
    }

    public void setAllowEdit(boolean allowEdit) {
        this.allowEdit = allowEdit;
    }

    public String getLastActivity() {
        return lastActivity;
    }

    public void setLastActivity(String lastActivity) {
        this.lastActivity = lastActivity;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public boolean isAllowDelete() {
        return allowDelete;
    }

    public void setAllowDelete(boolean allowDelete) {
        this.allowDelete = allowDelete;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getDevice() {
        return device;
    }

    public void setDevice(String device) {
        this.device = device;
    }
}
