/*
 * Turns a network answer carried in a Bundle (a "code" int and a "response" JSON string) into a
 * FileListData through the static create method, which is the only shown code that fills the
 * fields. On code 200 it copies the paging and permission numbers and builds FileData entries
 * either into two lists (my_files and team_files) when bool is 1, or into a single fileList
 * otherwise. On any other code it fills only the inherited error code and message. The getters
 * then expose whichever lists that branch filled, and the others stay null.
 */
package com.velvovik.library.data;

import android.os.Bundle;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * File list object extended from ResponseData
 */
public class FileListData extends ResponseData {

    private int auth;
    private int local;
    private int orgShare;
    /**
     * Picks which list fields create fills: 1 fills myList and teamList, and any other value fills
     * fileList.
     */
    private int bool;//Is team directory
    private int count;
    /**
     * Starts at -1 and changes only through setFlag; create never touches it.
     */
    private int flag = -1;
    private int start;
    private int mountId;
    /**
     * The default is empty, but create overwrites it with whatever path the caller passes, null
     * included.
     */
    private String parentPath = "";
    /**
     * Null unless a 200 answer came in with bool other than 1; on that path it is never null, at
     * worst empty.
     */
    private ArrayList<FileData> fileList;
    /**
     * Filled, like teamList, only when bool is 1 on a 200 answer; otherwise null.
     */
    private ArrayList<FileData> myList;//team directory
    private ArrayList<FileData> teamList;//team directory

    private static final String KEY_AUTH = "auth";
    private static final String KEY_LOCAL = "local";
    private static final String KEY_ORG_SHARE = "org_share";
    private static final String KEY_COUNT = "count";
    private static final String KEY_LIST = "list";
    private static final String KEY_MY_FILES = "my_files";
    private static final String KEY_TEAM_FILES = "team_files";

    /**
     * Get the the file list by response data
     * @param bundle
     * @param parentPath
     * @param start
     * @param bool
     * @param mountId
     * @return
     */
    public static FileListData create(Bundle bundle, String parentPath, int start, int bool, int mountId) {
        // Stays null when the answer can't be parsed, so callers must null-check the result before
        // reading the code.
        FileListData data = null;
        JSONObject responseObject = null;

        // A missing "response" string or text that is not a JSON object makes this throw; the
        // empty catch turns that into a null result instead of an exception.
        try {
            responseObject = new JSONObject(bundle.getString("response"));
        } catch (Exception e) {

        }

        if (responseObject != null) {
            data = new FileListData();
            // Bundle.getInt gives 0 when "code" is absent, which falls into the error branch
            // below.
            int code = bundle.getInt("code");
            data.setCode(code);

            if (code == 200) {
                // count is the server's figure, not the size of the built list, which can be
                // smaller after entries are dropped.
                data.setCount(responseObject.optInt(KEY_COUNT));
                // start comes from the caller's argument, not from the answer.
                data.setStart(start);

                // optInt gives 0 for any of these keys that is missing or not a number.
                data.setAuth(responseObject.optInt(KEY_AUTH));
                data.setLocal(responseObject.optInt(KEY_LOCAL));
                data.setOrgShare(responseObject.optInt(KEY_ORG_SHARE));

                data.setParentPath(parentPath);
                data.setMountId(mountId);

                data.setBool(bool);

                // Team directory: my_files and team_files go into separate lists, and fileList
                // stays null.
                if (bool == 1) {
                    JSONArray my_files = responseObject.optJSONArray(KEY_MY_FILES);
                    if (my_files != null) {
                        ArrayList<FileData> data_temp = new ArrayList<>();

                        // optJSONObject yields null for entries that are not objects; each entry
                        // for which FileData.create returns null is skipped, so the list may be
                        // shorter than the array, and every kept entry gets the same parentPath.
                        for (int i = 0; i < my_files.length(); i++) {
                            FileData file_data = FileData.create(my_files.optJSONObject(i), parentPath);
                            if (file_data != null) {
                                data_temp.add(file_data);
                            }
                        }
                        data.setMyList(data_temp);
                    } else {
                        // A missing or non-array key still gives an empty list, never null, so
                        // callers can iterate without a check.
                        data.setMyList(new ArrayList<FileData>());
                    }


                    JSONArray team_files = responseObject.optJSONArray(KEY_TEAM_FILES);
                    if (team_files != null) {
                        ArrayList<FileData> data_temp = new ArrayList<>();

                        for (int i = 0; i < team_files.length(); i++) {
                            FileData file_data = FileData.create(team_files.optJSONObject(i), parentPath);
                            if (file_data != null) {
                                data_temp.add(file_data);
                            }
                        }
                        data.setTeamList(data_temp);
                    } else {
                        data.setTeamList(new ArrayList<FileData>());
                    }
                } else {
                    // The first key present wins: my_files, then team_files, then list. For
                    // example, {"team_files":[...]} gives a fileList built from team_files.
                    // Because has() is checked before the type, a my_files key holding a non-array
                    // gives an empty list without trying the other keys.
                    JSONArray files;
                    if (responseObject.has(KEY_MY_FILES)) {
                        files = responseObject.optJSONArray(KEY_MY_FILES);
                    } else if(responseObject.has(KEY_TEAM_FILES)){
                        files = responseObject.optJSONArray(KEY_TEAM_FILES);
                    }else{
                        files = responseObject.optJSONArray(KEY_LIST);
                    }

                    if (files != null) {
                        ArrayList<FileData> data_temp = new ArrayList<>();

                        for (int i = 0; i < files.length(); i++) {
                            FileData file_data = FileData.create(files.optJSONObject(i), parentPath);
                            if (file_data != null) {
                                data_temp.add(file_data);
                            }
                        }
                        data.setFileList(data_temp);
                    } else {
                        data.setFileList(new ArrayList<FileData>());
                    }
                }
            } else {
                // Only the error fields are filled here: the lists stay null, and count, start,
                // bool and parentPath keep their defaults (0, 0, 0 and "").
                data.setErrorCode(responseObject.optInt("error_code"));
                data.setErrorMsg(responseObject.optString("error_msg"));
            }
        }

        return data;
    }

    /**
     * Get the auth
     * @return
     */
    public int getAuth() {
        return auth;
    }

    /**
     * Get the bool (1: team directory, otherwise: not team directory)
     * @return
     */
    public int getBool() {
        return bool;
    }

    /**
     * These code and error accessors read and write the fields inherited from ResponseData.
     */
    @Override
    public int getCode() {
        return code;
    }

    /**
     * Get file count
     * @return
     */
    public int getCount() {
        return count;
    }

    @Override
    public int getErrorCode() {
        return error_code;
    }

    @Override
    public String getErrorMsg() {
        return error_msg;
    }

    /**
     * Get file list
     * @return
     */
    public ArrayList<FileData> getFileList() {
        return fileList;
    }

    /**
     * Get flag
     * @return
     */
    public int getFlag() {
        return flag;
    }

    /**
     * Get the local value
     * @return
     */
    public int getLocal() {
        return local;
    }

    /**
     * Get mount id
     * @return
     */
    public int getMountId() {
        return mountId;
    }

    /**
     * Get file list of team directory
     * @return
     */
    public ArrayList<FileData> getMyList() {
        return myList;
    }

    /**
     * Get the org share
     * @return
     */
    public int getOrgShare() {
        return orgShare;
    }

    /**
     * Get parent path
     * @return
     */
    public String getParentPath() {
        return parentPath;
    }

    /**
     * Get the start offset of the list
     * @return
     */
    public int getStart() {
        return start;
    }

    /**
     * Get the file list from team directory
     * @return
     */
    public ArrayList<FileData> getTeamList() {
        return teamList;
    }

    public void setAuth(int auth) {
        this.auth = auth;
    }

    public void setBool(int bool) {
        this.bool = bool;
    }

    @Override
    public void setCode(int code) {
        this.code = code;
    }

    public void setCount(int count) {
        this.count = count;
    }

    @Override
    public void setErrorCode(int error_code) {
        this.error_code = error_code;
    }

    @Override
    public void setErrorMsg(String error_msg) {
        this.error_msg = error_msg;
    }

    public void setFileList(ArrayList<FileData> fileList) {
        this.fileList = fileList;
    }

    public void setFlag(int flag) {
        this.flag = flag;
    }

    public void setLocal(int local) {
        this.local = local;
    }

    public void setMountId(int mountId) {
        this.mountId = mountId;
    }

    public void setMyList(ArrayList<FileData> myList) {
        this.myList = myList;
    }

    public void setOrgShare(int orgShare) {
        this.orgShare = orgShare;
    }

    public void setParentPath(String parentPath) {
        this.parentPath = parentPath;
    }

    public void setStart(int start) {
        this.start = start;
    }

    public void setTeamList(ArrayList<FileData> teamList) {
        this.teamList = teamList;
    }
}
