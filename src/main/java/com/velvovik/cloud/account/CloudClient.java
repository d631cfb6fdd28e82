package com.velvovik.cloud.account;

import android.content.Context;
import android.os.AsyncTask;

import com.velvovik.cloud.data.AccountInfoData;
import com.velvovik.cloud.data.FileItem2;
import com.velvovik.cloud.data.MemberData;
import com.velvovik.cloud.data.Permissions;
import com.velvovik.cloud.data.UploadResponse;
import com.velvovik.cloud.util.CloudApi;
import com.velvovik.library.BaseHttpEngine;
import com.velvovik.library.data.FileData;
import com.velvovik.library.data.MessageOption;
import com.velvovik.library.data.MountPropertyData;
import com.velvovik.library.data.ResponseData;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The account-side requests of the notice, sign-up and file screens, each made through CloudApi
 * against the server's endpoint for it.
 */
public class CloudClient {
    private static final CloudClient instance = new CloudClient();

    private CloudClient() {
    }

    public static CloudClient getInstance() {
        return instance;
    }

    /**
     * The signed-in member's cached account info, null when none was fetched yet.
     */
    public AccountInfoData getAccountInfo() {
        return CloudApi.getInstance().getAccountInfo();
    }

    /**
     * Lists the folder (/1/file/ls) the file would go to; the listing (action 124) tells whether a
     * file of that path is already there.
     */
    public AsyncTask checkFileExist(Context context, BaseHttpEngine.ResponseCallback callback, int mountId,
                                   String path, int entType, int withFolder, Object object) {
        return CloudApi.getInstance().listFilesAsync(callback, mountId, path, entType, withFolder, object);
    }

    /**
     * The file with this hash in the library (/2/file/info), reported as action 124 with an
     * UploadResponse: where the file is, the member's rights on it and the file itself as a
     * FileData (the server's error when it is gone, code 40402); null when the server could not
     * be asked. dir is not needed to find it. The caller's callback sets the operate type.
     */
    public AsyncTask requestFileInfo(final String hash, final int mountId, int dir,
                                     final BaseHttpEngine.ResponseCallback callback) {
        return new AsyncTask<Void, Void, UploadResponse>() {
            @Override
            protected UploadResponse doInBackground(Void... params) {
                FileItem2 item = CloudApi.getInstance().getFileInfoByHash(hash, mountId);
                return item == null ? null : toUploadResponse(item);
            }

            @Override
            protected void onPostExecute(UploadResponse result) {
                if (callback != null) {
                    callback.onResult(124, result, -1);
                }
            }
        }.execute();
    }

    private static UploadResponse toUploadResponse(FileItem2 item) {
        UploadResponse response = new UploadResponse();
        response.setCode(item.getCode());
        response.setErrorCode(item.getErrorCode());
        response.setErrorMsg(item.getErrorMsg());
        response.setMountId(item.getMountId());
        response.setFullpath(item.getFullPath());
        response.setDir(item.getDirFlag());

        ArrayList<String> rights = new ArrayList<>();
        Permissions permissions = item.getPermission();
        if (permissions != null) {
            if (permissions.getFileRead()) rights.add("file_read");
            if (permissions.getFilePreview()) rights.add("file_preview");
            if (permissions.getFileWrite()) rights.add("file_write");
            if (permissions.getFileUpload()) rights.add("file_upload");
            if (permissions.getFileDelete()) rights.add("file_delete");
            if (permissions.getFileDeleteCom()) rights.add("file_delete_com");
            if (permissions.getFileRecycle()) rights.add("file_recycle");
            if (permissions.getFileHistory()) rights.add("file_history");
            if (permissions.getFileLink()) rights.add("file_link");
        }
        response.setPermission(MountPropertyData.fromPermissions(rights.toArray(new String[0])));

        JSONObject json = new JSONObject();
        try {
            json.put("filename", item.getFileName());
            json.put("fullpath", item.getFullPath());
            json.put("dir", item.getDirFlag());
            json.put("filesize", item.getFileSize());
            json.put("dateline", item.getLastDateline());
            json.put("mount_id", item.getMountId());
            json.put("filehash", item.getFileHash());
            json.put("uuidhash", item.getHash());
            json.put("last_member_name", item.getLastMemberName());
        } catch (JSONException e) {
            // put only fails for non-finite numbers, which these fields never are
        }
        response.setData(FileData.create(json, null));
        return response;
    }

    public AsyncTask register(BaseHttpEngine.ResponseCallback callback, String username, String email, String password) {
        return CloudApi.getInstance().register(callback, username, email, password);
    }

    /**
     * The notices newer than dateline (0 for all), as action 91.
     */
    public AsyncTask getMessages(Context context, BaseHttpEngine.ResponseCallback callback, long dateline) {
        return CloudApi.getInstance().getNotices(callback, dateline);
    }

    /**
     * Tells the server the notice was read; nothing waits for the answer.
     */
    public void markMessageRead(Context context, String noticeId) {
        CloudApi.getInstance().markNoticeRead(null, noticeId);
    }

    /**
     * Answers the notice with text (action 93, the notice id as the result's obj).
     */
    public AsyncTask replyMessage(Context context, BaseHttpEngine.ResponseCallback callback, String noticeId,
                                  int mountId, String text) {
        return CloudApi.getInstance().replyNotice(callback, noticeId, mountId, text);
    }

    /**
     * Carries out the option the user picked on the notice (action 93, the notice id as the
     * result's obj).
     */
    public AsyncTask handleMessageOption(Context context, BaseHttpEngine.ResponseCallback callback, String noticeId,
                                         MessageOption option) {
        return CloudApi.getInstance().handleNoticeOption(callback, noticeId, option.getType());
    }

    /**
     * Adds the member to the library orgId (/1/library/add_member) with role, a role id of the
     * enterprise or, in a personal library, the member type. Reported as action 102 with a
     * ResponseData of the server's answer whose obj is the member added (set on code 200 only).
     */
    public AsyncTask addMember(Context context, final BaseHttpEngine.ResponseCallback callback, int orgId,
                               String email, String account, int role, final MemberData member, int entId) {
        return CloudApi.getInstance().addLibraryMember(orgId, String.valueOf(member.getMemberId()), role,
                new BaseHttpEngine.ResponseCallback() {
                    @Override
                    public void onResult(int action, Object result, int status) {
                        ResponseData response = null;
                        if (result instanceof ResponseData) {
                            ResponseData answer = (ResponseData) result;
                            response = new ResponseData();
                            response.setCode(answer.getCode());
                            response.setErrorCode(answer.getErrorCode());
                            response.setErrorMsg(answer.getErrorMsg());
                            if (answer.getCode() == 200) {
                                response.setObj(member);
                            }
                        }
                        if (callback != null) {
                            callback.onResult(102, response, status);
                        }
                    }
                });
    }
}
