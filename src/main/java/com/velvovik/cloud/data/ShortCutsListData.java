/*
 * Turns server shortcut data into typed lists in two steps. fromBundle checks the response and
 * keeps only the "list" array as JSON text. fromJsonString parses an array of the same form into
 * ShortCutsData entries: it sorts them into folder and group lists and resolves each group's mount
 * through MountDataBaseManager. Because of that lookup, fromJsonString depends on the local mount
 * store being filled.
 */
package com.velvovik.cloud.data;

import android.os.Bundle;

import com.velvovik.cloud.manager.MountDataBaseManager;
import com.velvovik.library.data.ResponseData;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Shortcuts come in two types. Type 1 stores a favorite label id in value; other types store a
 * mount id. items mixes Integer favorite ids and LibraryMember objects in server order.
 */
public class ShortCutsListData extends ResponseData {
    /**
     * Holds kept shortcuts in array order. An entry is either an Integer or a LibraryMember loaded
     * from the local store, so callers must check each element's type.
     */
    private ArrayList<Object> items;
    /**
     * Holds every entry that ShortCutsData.create accepted, including the skipped -9 entries and
     * the shortcuts whose mount could not be loaded. The folder and group lists hold only the kept
     * entries.
     */
    private ArrayList<ShortCutsData> allShortCuts;
    private ArrayList<ShortCutsData> groupShortCuts;
    private ArrayList<ShortCutsData> folderShortCuts;
    private String rawJson;

    public ArrayList<Object> getItems() {
        return items;
    }

    public void setItems(ArrayList<Object> items) {
        this.items = items;
    }

    public ArrayList<ShortCutsData> getAllShortCuts() {
        return allShortCuts;
    }

    public void setAllShortCuts(ArrayList<ShortCutsData> allShortCuts) {
        this.allShortCuts = allShortCuts;
    }

    public static ShortCutsListData fromJsonString(String result) {
        ShortCutsListData data = new ShortCutsListData();
        JSONArray jsonArray = null;
        try {
            jsonArray = new JSONArray(result);
        } catch (Exception e) {
        }

        if (jsonArray == null) {
            // Returns null when the text is null or is not a JSON array. An empty array gives an
            // object with four empty lists.
            return null;
        }

        ArrayList<Object> items = new ArrayList<>();
        ArrayList<ShortCutsData> allShortCuts = new ArrayList<>();
        ArrayList<ShortCutsData> groupShortCuts = new ArrayList<>();
        ArrayList<ShortCutsData> folderShortCuts = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {

            ShortCutsData shortCutsData = ShortCutsData.create(jsonArray.optJSONObject(i));
            if (shortCutsData != null) {
                allShortCuts.add(shortCutsData);
                if (shortCutsData.getType() == 1) {
                    int favoriteId = shortCutsData.getValue();

                    // entries with value -9 are skipped
                    if(favoriteId==-9){
                        continue;
                    }

                    items.add(favoriteId);
                    folderShortCuts.add(shortCutsData);
                } else {
                    int mountId = shortCutsData.getValue();
                    LibraryMember group = new LibraryMember();
                    // loadMount fills the new LibraryMember. The shortcut is kept only when
                    // loadMount returns true, so a mount missing from the local store drops out of
                    // items and groupShortCuts but stays in allShortCuts.
                    if (MountDataBaseManager.getInstance().loadMount(mountId, group)) {
                        items.add(group);
                        groupShortCuts.add(shortCutsData);
                    }
                }

            }
        }

        data.setAllShortCuts(allShortCuts);
        data.setFolderShortCuts(folderShortCuts);
        data.setGroupShortCuts(groupShortCuts);
        data.setItems(items);

        return data;
    }

    /**
     * Returns null when "response" is missing or is not a JSON object. Otherwise it sets the code
     * and, on success, stores the "list" array as text in the form fromJsonString reads. It builds
     * none of the lists itself.
     */
    public static ShortCutsListData fromBundle(Bundle bundle) {
        ShortCutsListData data = new ShortCutsListData();

        JSONObject jsonObject = null;
        JSONArray jsonArray = null;
        try {
            jsonObject = new JSONObject(bundle.getString("response"));
            jsonArray = jsonObject.optJSONArray("list");
        } catch (Exception e) {
        }

        if (jsonObject == null) {
            return null;
        }

        int code = bundle.getInt("code");
        data.setCode(code);

        if (code == 200 && jsonArray != null) {
            // A 200 response without a list array leaves rawJson unset.
            data.setRawJson(jsonArray.toString());
        }
        return data;
    }

    public ArrayList<ShortCutsData> getGroupShortCuts() {
        return groupShortCuts;
    }

    public void setGroupShortCuts(ArrayList<ShortCutsData> groupShortCuts) {
        this.groupShortCuts = groupShortCuts;
    }

    public ArrayList<ShortCutsData> getFolderShortCuts() {
        return folderShortCuts;
    }

    public void setFolderShortCuts(ArrayList<ShortCutsData> folderShortCuts) {
        this.folderShortCuts = folderShortCuts;
    }

    public String getRawJson() {
        return rawJson;
    }

    public void setRawJson(String rawJson) {
        this.rawJson = rawJson;
    }
}
