/*
 * Turns a server reply held in a Bundle (JSON text under "response", a status under "code") into a
 * list of DeviceData. parse returns null when the text isn't a JSON object; otherwise it stores
 * the code and always sets a device list, which is empty for any code other than 200.
 */
package com.velvovik.cloud.data;

import android.os.Bundle;

import java.util.ArrayList;

import com.velvovik.library.data.ResponseData;

import org.json.JSONArray;
import org.json.JSONObject;

public class DeviceListData2 extends ResponseData {
    private ArrayList<DeviceData> devices;

    public static DeviceListData2 parse(Bundle bundle) {
        DeviceListData2 result = new DeviceListData2();
        JSONObject jObject = null;
        try {
            jObject = new JSONObject(bundle.getString("response"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (jObject == null) {
            return null;
        }
        int code = bundle.getInt("code");
        result.setCode(code);
        if (code == 200) {
            JSONArray array = jObject.optJSONArray("list");
            ArrayList<DeviceData> devices = new ArrayList<DeviceData>();
            // A 200 response may lack a "list" array; then optJSONArray returns null
            // and the stored list stays empty.
            for (int i = 0; array != null && i < array.length(); i++) {
                // Entries for which DeviceData.create returns null are skipped, so the stored list
                // can be shorter than the JSON array.
                DeviceData data = DeviceData.create(array.optJSONObject(i));
                if (data != null) {
                    devices.add(data);
                }
            }
            result.setDevices(devices);
        } else {
            result.setDevices(new ArrayList<DeviceData>());
        }
        return result;
    }

    public ArrayList<DeviceData> getDevices() {
        return devices;
    }

    public void setDevices(ArrayList<DeviceData> devices) {
        this.devices = devices;
    }
}
