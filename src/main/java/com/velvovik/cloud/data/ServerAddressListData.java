/*
 * Decodes a response whose success body is a bare JSON array of server entries, not an object.
 * fromBundle reads the code first. On 200 each array element becomes a ServerAddress. On any other
 * code the body is parsed as an object that holds only error_code and error_msg.
 */
package com.velvovik.cloud.data;

import android.os.Bundle;

import com.velvovik.library.data.ResponseData;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ServerAddressListData extends ResponseData {

    private ArrayList<ServerAddress> servers;

    /**
     * Unlike the other response classes here, it never returns null. On 200 it always sets a
     * servers list, and that list is empty when the body is not an array.
     */
    public static ServerAddressListData fromBundle(Bundle bundle) {
        ServerAddressListData data = new ServerAddressListData();

        data.setCode(bundle.getInt("code"));

        if (data.getCode() == 200) {
            JSONArray rootArray = null;
            try {
                // The success body is parsed as a top-level array. A missing or malformed body is
                // swallowed, and the list is left empty.
                rootArray = new JSONArray(bundle.getString("response"));
            } catch (Exception e) {
            }

            if (rootArray != null) {
                ArrayList<ServerAddress> list = new ArrayList<>();
                for (int i = 0; i < rootArray.length(); i++) {
                    // ServerAddress.fromJson needs a non-null object, so every element of the
                    // array must be a JSON object.
                    ServerAddress server = ServerAddress.fromJson(rootArray.optJSONObject(i));
                    if (server != null) {
                        list.add(server);
                    }
                }
                data.setServers(list);

            } else {
                data.setServers(new ArrayList<ServerAddress>());
            }
        } else {
            JSONObject errObject = null;
            try {
                errObject = new JSONObject(bundle.getString("response"));
            } catch (Exception e) {
            }

            // If the error body is not JSON, the error code and message stay unset, and only
            // getCode shows the failure.
            if (errObject != null) {
                data.setErrorCode(errObject.optInt("error_code"));
                data.setErrorMsg(errObject.optString("error_msg"));
            }
        }
        return data;
    }

    public ArrayList<ServerAddress> getServers() {
        return servers;
    }

    public void setServers(ArrayList<ServerAddress> servers) {
        this.servers = servers;
    }

}
