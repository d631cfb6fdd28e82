/*
 * Parses a file-list server reply, carried in a Bundle as a "response" JSON string and a "code"
 * int, into FileItem2 entries plus a count and error fields. Each static parser returns null when
 * the response is not a JSON object, and otherwise stores the code. On 200 it turns each element
 * of the "list" array into an item; other codes fill only error_code and error_msg.
 * parseListWithPath also passes the reply's permission array and the caller's folder path into
 * every item, while the other two parsers use the basic item parser.
 */
package com.velvovik.cloud.data;

import android.os.Bundle;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import com.velvovik.library.data.ResponseData;

public class FileListResponse extends ResponseData {
    /**
     * Taken as-is from the reply's count field, not from the number of parsed items.
     */
    private int count;
    private ArrayList<FileItem2> items;
    private String path = "";
    /**
     * 当前路径的文件夹Id
     */
    private int folderId;

    /**
     * path and folderId come from the caller and are stored without reading the reply; path also
     * becomes the parent path of every item.
     */
    public static FileListResponse parseListWithPath(Bundle bundle, String path, int folderId) {
        JSONObject dataObj = null;
        try {
            dataObj = new JSONObject(bundle.getString("response"));
        } catch (Exception e) {
        }
        if (dataObj == null)
            return null;

        FileListResponse listResponse = new FileListResponse();
        int code = bundle.getInt("code");
        listResponse.setCode(code);
        if (code == 200) {
            listResponse.setCount(dataObj.optInt("count"));
            listResponse.setPath(path);
            listResponse.setFolderId(folderId);
            JSONArray dataArray = dataObj.optJSONArray("list");

            // The reply-level permisson array is collected once and handed to every item. An item
            // merges it into its property JSON only when its own property lacks one.
            ArrayList<String> permissions = new ArrayList<>();
            JSONArray permissionArray = dataObj.optJSONArray("permisson");

            if (permissionArray != null) {
                for (int i = 0; i < permissionArray.length(); ++i) {
                    permissions.add(permissionArray.optString(i));
                }
            }

            if (dataArray != null) {
                ArrayList<FileItem2> fileItem2s = new ArrayList<FileItem2>();
                FileItem2 fileItem2;

                // An element that is not a JSON object gives null from optJSONObject, then null
                // from the item parser, and is skipped.
                for (int i = 0; i < dataArray.length(); ++i) {
                    fileItem2 = FileItem2.parseFromJsonWithDir(dataArray.optJSONObject(i), path, permissions);
                    if (fileItem2 != null)
                        fileItem2s.add(fileItem2);
                }
                listResponse.setItems(fileItem2s);
            } else {
                // A missing list yields an empty list rather than null, so getItems is never null
                // after a successful parse.
                listResponse.setItems(new ArrayList<FileItem2>());
            }
        } else {
            listResponse.setErrorCode(dataObj.optInt("error_code"));
            listResponse.setErrorMsg(dataObj.optString("error_msg"));
        }

        return listResponse;
    }

    /**
     * Takes no path, folder id or list permissions; items are parsed with parseFromJsonBasic, so
     * each parent path comes from the item's own full path.
     */
    public static FileListResponse parseList(Bundle bundle) {
        JSONObject dataObj = null;
        try {
            dataObj = new JSONObject(bundle.getString("response"));
        } catch (Exception e) {
        }
        if (dataObj == null)
            return null;

        FileListResponse listResponse = new FileListResponse();
        int code = bundle.getInt("code");

        listResponse.setCode(code);
        if (code == 200) {
            listResponse.setCount(dataObj.optInt("count"));
            JSONArray dataArray = dataObj.optJSONArray("list");
            if (dataArray != null) {
                ArrayList<FileItem2> fileItem2s = new ArrayList<FileItem2>();
                FileItem2 fileItem2;
                for (int i = 0; i < dataArray.length(); ++i) {
                    fileItem2 = FileItem2.parseFromJsonBasic(dataArray.optJSONObject(i));
                    if (fileItem2 != null)
                        fileItem2s.add(fileItem2);
                }
                listResponse.setItems(fileItem2s);
            } else {
                listResponse.setItems(new ArrayList<FileItem2>());
            }
        } else {
            listResponse.setErrorCode(dataObj.optInt("error_code"));
            listResponse.setErrorMsg(dataObj.optString("error_msg"));
        }

        return listResponse;
    }

    /**
     * Performs the same parse as parseList step for step.
     */
    public static FileListResponse parseListFromBundle(Bundle bundle) {
        JSONObject dataObj = null;
        try {
            dataObj = new JSONObject(bundle.getString("response"));
        } catch (Exception e) {
        }
        if (dataObj == null)
            return null;

        FileListResponse listResponse = new FileListResponse();
        int code = bundle.getInt("code");
        listResponse.setCode(code);
        if (code == 200) {
            listResponse.setCount(dataObj.optInt("count"));
            JSONArray dataArray = dataObj.optJSONArray("list");
            if (dataArray != null) {
                ArrayList<FileItem2> fileItem2s = new ArrayList<FileItem2>();
                FileItem2 fileItem2;
                for (int i = 0; i < dataArray.length(); ++i) {
                    fileItem2 = FileItem2.parseFromJsonBasic(dataArray.optJSONObject(i));
                    if (fileItem2 != null)
                        fileItem2s.add(fileItem2);
                }
                listResponse.setItems(fileItem2s);
            } else {
                listResponse.setItems(new ArrayList<FileItem2>());
            }
        } else {
            listResponse.setErrorCode(dataObj.optInt("error_code"));
            listResponse.setErrorMsg(dataObj.optString("error_msg"));
        }

        return listResponse;
    }

    /**
     * These overrides read and write the inherited code, error_code and error_msg fields directly.
     */
    @Override
    public int getCode() {
        return code;
    }

    @Override
    public void setCode(int code) {
        this.code = code;
    }

    @Override
    public int getErrorCode() {
        return error_code;
    }

    @Override
    public void setErrorCode(int errorCode) {
        this.error_code = errorCode;
    }

    @Override
    public String getErrorMsg() {
        return error_msg;
    }

    @Override
    public void setErrorMsg(String errorMsg) {
        this.error_msg = errorMsg;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public ArrayList<FileItem2> getItems() {
        return items;
    }

    public void setItems(ArrayList<FileItem2> items) {
        this.items = items;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public int getFolderId() {
        return folderId;
    }

    public void setFolderId(int folderId) {
        this.folderId = folderId;
    }
}
