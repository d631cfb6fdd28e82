/*
 * Parses a device list reply held in a Bundle into DeviceData entries plus a flag that blocks new
 * devices. On code 200 each element of the devices array becomes a DeviceData; on any other code
 * the list is empty and the flag is false.
 */
package com.velvovik.cloud.data;

import android.os.Bundle;

import com.velvovik.library.data.ResponseData;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class DeviceListData extends ResponseData {
    public static final String KEY_DEVICES = "devices";
    public static final String KEY_DISABLE_NEW_DEVICE = "disable_new_device";

    private ArrayList<DeviceData> list;
    private boolean isDisableNewDevice;

    /**
     * Returns null when the response string fails to parse, after printing the stack trace;
     * otherwise the returned list is never null, so callers can iterate it without a null check.
     */
    public static DeviceListData create(Bundle b) {
        DeviceListData data = new DeviceListData();
        JSONObject jResponse = null;
        try {
            jResponse = new JSONObject(b.getString("response"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (jResponse == null) {
            return null;
        }

        int code = b.getInt("code");
        data.setCode(code);

        if (code == 200) {
            JSONArray array = jResponse.optJSONArray(KEY_DEVICES);
            ArrayList<DeviceData> deviceList = new ArrayList<>();
            // A 200 response without a devices array makes array null and gives an empty list.
            for (int i = 0; array != null && i < array.length(); i++) {
                // optJSONObject gives null for an element that is not an object, DeviceData.create
                // then returns null and the element is skipped, so the list can be shorter than
                // the array.
                DeviceData obj = DeviceData.create(array.optJSONObject(i));
                if (obj != null) {
                    deviceList.add(obj);
                }
            }
            data.setList(deviceList);
            // Only 1 turns the flag on; a missing key or any other value leaves it false.
            data.setDisableNewDevice(jResponse.optInt(KEY_DISABLE_NEW_DEVICE) == 1);
        }else {
            data.setList(new ArrayList<DeviceData>());
            data.setDisableNewDevice(false);
        }

        return data;
    }

    public ArrayList<DeviceData> getList() {
        return list;
    }

    public void setList(ArrayList<DeviceData> list) {
        this.list = list;
    }

    public boolean isDisableNewDevice() {
        return isDisableNewDevice;
    }

    public void setDisableNewDevice(boolean disableNewDevice) {
        isDisableNewDevice = disableNewDevice;
    }
}
