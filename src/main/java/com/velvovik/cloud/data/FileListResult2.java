/*
 * Builds a list of DialogMessage items from a response Bundle in two shapes. parseFileListWithPath
 * reads an object whose "list" holds the messages and stamps each with a dialog id, while
 * parseFileList reads a bare JSON array. Both check the code before parsing and never return null.
 */
package com.velvovik.cloud.data;

import android.os.Bundle;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import com.velvovik.library.data.ResponseData;

public class FileListResult2 extends ResponseData {
    private ArrayList<DialogMessage> items;

    /**
     * On a non-200 code only the code is set, items stays null, and error_code and error_msg are
     * not read.
     */
    public static FileListResult2 parseFileListWithPath(Bundle data, String dialogId) {
        int code = data.getInt("code");

        if (code == 200) {
            JSONObject resposeObject = null;
            try {
                resposeObject = new JSONObject(data.getString("response"));
            } catch (Exception e) {
            }

            // An unparseable body or a missing "list" still gives a 200 result with an empty item
            // list.
            JSONArray jsonArray = null;
            if (resposeObject != null) {
                jsonArray = resposeObject.optJSONArray("list");
            }

            FileListResult2 result = new FileListResult2();

            if (jsonArray != null) {
                ArrayList<DialogMessage> items = new ArrayList<DialogMessage>();
                for (int i = 0; i < jsonArray.length(); i++) {
                    DialogMessage message = DialogMessage.fromJson(jsonArray.optJSONObject(i));

                    // Entries for which DialogMessage.fromJson returns null are dropped, so the
                    // list can be shorter than the array.
                    if (message != null) {
                        message.setDialogId(dialogId);
                        items.add(message);
                    }
                }

                result.setItems(items);
            } else {
                result.setItems(new ArrayList<DialogMessage>());
            }

            result.setCode(code);

            return result;
        } else {
            FileListResult2 result = new FileListResult2();
            result.setCode(code);

            return result;
        }
    }

    /**
     * Follows the same flow as parseFileListWithPath, except that the body itself must be the
     * array and no dialog id is set on the messages.
     */
    public static FileListResult2 parseFileList(Bundle data) {
        int code = data.getInt("code");

        if (code == 200) {
            JSONArray jsonArray = null;
            try {
                jsonArray = new JSONArray(data.getString("response"));
            } catch (Exception e) {
            }

            FileListResult2 result = new FileListResult2();

            if (jsonArray != null) {
                ArrayList<DialogMessage> items = new ArrayList<DialogMessage>();
                for (int i = 0; i < jsonArray.length(); i++) {
                    DialogMessage message = DialogMessage.fromJson(jsonArray.optJSONObject(i));

                    if (message != null) {
                        items.add(message);
                    }
                }

                result.setItems(items);
            } else {
                result.setItems(new ArrayList<DialogMessage>());
            }

            result.setCode(code);

            return result;
        } else {
            FileListResult2 result = new FileListResult2();
            result.setCode(code);

            return result;
        }
    }

    public ArrayList<DialogMessage> getItems() {
        return items;
    }

    public void setItems(ArrayList<DialogMessage> items) {
        this.items = items;
    }
}
