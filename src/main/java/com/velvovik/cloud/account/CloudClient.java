package com.velvovik.cloud.account;

import android.content.Context;
import android.os.AsyncTask;

import com.velvovik.cloud.data.AccountInfoData;
import com.velvovik.cloud.data.FileItem2;
import com.velvovik.cloud.data.MemberData;
import com.velvovik.cloud.util.CloudApi;
import com.velvovik.library.BaseHttpEngine;
import com.velvovik.library.data.ResponseData;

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
     * The file with this hash in the library (/2/file/info), reported as action 50 with a
     * FileItem2 (its code 40402 when the file is gone). dir is not needed to find it.
     */
    public AsyncTask requestFileInfo(final String hash, final int mountId, int dir,
                                     final BaseHttpEngine.ResponseCallback callback) {
        return new AsyncTask<Void, Void, FileItem2>() {
            @Override
            protected FileItem2 doInBackground(Void... params) {
                return CloudApi.getInstance().getFileInfoByHash(hash, mountId);
            }

            @Override
            protected void onPostExecute(FileItem2 result) {
                if (callback != null) {
                    callback.onResult(50, result, -1);
                }
            }
        }.execute();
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
