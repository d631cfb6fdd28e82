/*
 * Wraps the cloud service's HTTP endpoints behind one lazily created singleton. The endpoints
 * cover sign-in, account, files, libraries, contacts, favourites, devices, notices and
 * discussions. Most calls fill a string map, add a signature made with the client secret, and hand
 * the map to the inner RequestBuilder. The builder either sends it on the calling thread
 * (doRequest) or on an AsyncTask whose parsed result reaches a ResponseCallback with an action
 * number (executeAsync, executeTask). Requests marked auth-required go through requestWithRetry,
 * which on a 401 calls refreshToken, re-signs the same map and sends it once more. The token
 * fields inherited from BaseHttpEngine are shared by every call: sign-in paths set them in memory,
 * saveSession writes them to VelvovikConfig, and initAccount runs a fixed sequence of fetches that
 * fills local caches and the mount database.
 */
package com.velvovik.cloud.util;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.velvovik.cloud.GKApplication;
import com.velvovik.cloud.VelvovikConfig;
import com.velvovik.cloud.R;
import com.velvovik.cloud.data.AccountInfoData;
import com.velvovik.cloud.data.ClientSettingData;
import com.velvovik.cloud.data.DeviceListData;
import com.velvovik.cloud.data.DeviceListData2;
import com.velvovik.cloud.data.Dialog2;
import com.velvovik.cloud.data.DialogList;
import com.velvovik.cloud.data.DialogReadStatusListResult;
import com.velvovik.cloud.data.DialogSettingListResult;
import com.velvovik.cloud.data.DomainData;
import com.velvovik.cloud.data.EnterpriseInfo;
import com.velvovik.cloud.data.EnterpriseList;
import com.velvovik.cloud.data.EntRoleListData;
import com.velvovik.cloud.data.FileActivityList;
import com.velvovik.cloud.data.FileItem2;
import com.velvovik.cloud.data.FileListResponse;
import com.velvovik.cloud.data.FileListResult;
import com.velvovik.cloud.data.FileListResult2;
import com.velvovik.cloud.data.FileOperationResult;
import com.velvovik.cloud.data.GroupData;
import com.velvovik.cloud.data.ItemListData;
import com.velvovik.cloud.data.ItemListData2;
import com.velvovik.cloud.data.Label;
import com.velvovik.cloud.data.LabelList;
import com.velvovik.cloud.data.LibLogoListData;
import com.velvovik.cloud.data.LibraryMember;
import com.velvovik.cloud.data.LibraryMemberList;
import com.velvovik.cloud.data.LinkStatusData;
import com.velvovik.cloud.data.MemberData;
import com.velvovik.cloud.data.MemberListData;
import com.velvovik.cloud.data.MessageListData;
import com.velvovik.cloud.data.MountInfo;
import com.velvovik.cloud.data.OauthData;
import com.velvovik.cloud.data.OperationResult;
import com.velvovik.cloud.data.OrgIdList;
import com.velvovik.cloud.data.PermissionListData;
import com.velvovik.cloud.data.RelativeMemberListData;
import com.velvovik.cloud.data.SettingListData;
import com.velvovik.cloud.data.ServerAddressListData;
import com.velvovik.cloud.data.ShareLinkData;
import com.velvovik.cloud.data.ShortCutsData;
import com.velvovik.cloud.data.ShortCutsListData;
import com.velvovik.cloud.data.StoragePointList;
import com.velvovik.cloud.data.CodeResult;
import com.velvovik.cloud.data.UriListData;
import com.velvovik.cloud.helper.SourceConfig;
import com.velvovik.cloud.manager.MountDataBaseManager;
import com.velvovik.cloud.manager.TransferDao;
import com.velvovik.library.AppController;
import com.velvovik.library.BaseHttpEngine;
import com.velvovik.library.exception.ServerException;
import com.velvovik.library.data.ResponseData;
import com.velvovik.library.net.HttpMethod;
import com.velvovik.library.net.HttpUtils;
import com.velvovik.library.util.AppLog;
import com.velvovik.library.util.EncodeUtils;
import com.velvovik.library.util.MessageFormatter;
import com.velvovik.library.util.MultipartUploader;
import com.velvovik.library.util.TextFormatter;
import com.google.gson.Gson;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

/**
 * Client for the account, file, library, contact and dialog endpoints. One shared instance holds
 * the access token (accessToken), the refresh token (refreshTokenValue) and the cached account
 * info. Every request map gets its "sign" entry last, computed over the entries already present,
 * so any parameter added after that line would be missing from the signature.
 */
public class CloudApi extends BaseHttpEngine {

    private final static String TAG = "b";
    /**
     * Double-checked singleton: volatile makes sure a thread that reads a non-null value also sees
     * the constructor's writes, so getInstance never hands out a half-built object.
     */
    private static volatile CloudApi instance;
    /**
     * Filled lazily by getAccountInfo from CacheStorage and replaced by fetchAccountInfo only
     * after a 200 reply, so it can hold an account read from disk rather than one fetched in this
     * run.
     */
    private AccountInfoData accountInfo;//缓存的用户信息
    /**
     * Read by the tokenUrl initialiser below; Java runs field initialisers top to bottom and
     * rejects a forward reference, so this declaration has to stay above tokenUrl.
     */
    protected String tokenPath = "/oauth2/token2";
    /**
     * Built once when the instance is created, so a change to VelvovikConfig.urlScheme or
     * apiHost only takes effect after clearInstance() and a new getInstance().
     */
    private String baseUrl = VelvovikConfig.urlScheme + VelvovikConfig.apiHost;
    /**
     * Token endpoint shared by refreshToken, login and gkkeyLoginAsync. It is built from baseUrl
     * at construction, so it follows the same rule: a host change needs clearInstance and a new
     * getInstance.
     */
    private String tokenUrl = baseUrl + tokenPath;
    /**
     * Holds the same string as tokenUrl and is the endpoint requestExchangeToken posts to; being
     * final, it keeps the value computed when the instance was built.
     */
    private final String oauthUrl = tokenUrl;

    /**
     * Protected: code outside this package can only construct through a subclass, and everything
     * else goes through getInstance.
     */
    protected CloudApi() {
    }

    public static CloudApi getInstance() {
        // The first check skips the lock once the instance exists; the second, inside the lock,
        // stops two threads that both saw null from each creating an instance.
        if (instance == null) {
            synchronized (CloudApi.class) {
                if (instance == null) {
                    instance = new CloudApi();
                }
            }
        }

        return instance;
    }

    /**
     * Wipes the in-memory tokens and account cache and drops the instance, so the next
     * getInstance() starts empty and reloads tokens from VelvovikConfig. Stored preferences are left
     * as they are.
     */
    public static void clearInstance() {
        if (instance != null) {
            instance.accessToken = null;
            instance.refreshTokenValue = null;
            instance.accountInfo = null;
            instance = null;
        }
    }

    /**
     * Signs with VelvovikConfig.clientSecret. Callers compute this before putting "sign" into the
     * map, so the signature never covers itself.
     */
    public String createSignature(HashMap<String, String> params) {
        return buildSign(params, VelvovikConfig.clientSecret);
    }

    /**
     * Signs only over the given key names with the client secret; createFileOrFolder is the one
     * caller here, and its key list depends on whether a folder or a file is created.
     */
    private String createSignatureWithKeys(HashMap<String, String> params, ArrayList<String> keyNames) {
        return buildSign(params, VelvovikConfig.clientSecret, keyNames);
    }

    /**
     * Re-signs a map after a token refresh. requestWithRetry passes the same map and key list that
     * the first attempt was built with, then sends that same map again.
     */
    private void resign(HashMap<String, String> params, ArrayList<String> keyNames) {
        signRequest(params, VelvovikConfig.clientSecret, keyNames);
    }

    @Override
    public String getToken() {
        // A null or empty in-memory token triggers a read from stored preferences, so the first
        // call after clearInstance or a process start picks up the saved session. The returned
        // value is whatever storage yields, which may itself be empty.
        if (TextUtils.isEmpty(accessToken)) {
            accessToken = VelvovikConfig.getAuthToken(AppController.getContext());
        }
        return accessToken;
    }

    /**
     * Exchanges the refresh token for a new access token on the calling thread. Returns true only
     * on a 200 reply, after moving the old access token to previousAccessToken and persisting the
     * new pair and expiry through saveSession. An unparsable reply or any non-200 reply returns
     * false and leaves both in-memory tokens as they were.
     */
    public boolean refreshToken() {
        // The refresh token is only loaded from storage when nothing is in memory yet.
        if (refreshTokenValue == null) {
            String refreshSession = VelvovikConfig.getRefreshToken(AppController.getContext());
            // With no refresh token in memory or in storage the session cannot be renewed, so the
            // user sees a message and is signed out, and no request is sent at all.
            if (refreshSession == null) {
                DialogHelper.showMessageResource(R.string.tip_access_userinfo_exception);
                CloudUtils.logOutInner(GKApplication.getInstance(), false);
                return false;
            }
            refreshTokenValue = refreshSession;
        }

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("grant_type", "refresh_token");
        params.put("refresh_token", refreshTokenValue);
        params.put("info", CloudUtils.getClientInfo(VelvovikConfig.clientId));
        params.put("device", CloudUtils.getDeviceInfo());
        params.put("client_id", VelvovikConfig.clientId);
        params.put("sign", createSignature(params));

        // Built without setAuthRequired, so a 401 from the token endpoint is not retried; going
        // through requestWithRetry here would call refreshToken again from inside refreshToken.
        Bundle results = new RequestBuilder().
                setUrl(tokenUrl).
                setMethod(HttpMethod.POST).
                setParams(params).
                doRequest();

        OauthData data = OauthData.fromBundle(results);
        if (data != null) {
            if (data.getCode() == 200) {
                // The replaced token is kept before the new one is stored; all three new values
                // are set first so saveSession writes a consistent set.
                previousAccessToken = accessToken;
                accessToken = data.getAccessToken();
                refreshTokenValue = data.getRefreshToken();
                expireTime = data.getDateline();
                saveSession();
                return true;
            } else {
                // These five error strings mean the client or grant is no longer accepted, so the
                // session is ended; any other error string is only logged and the caller just sees
                // false.
                if (data.getError().equals("invalid_client") ||
                        data.getError().equals("invalid_grant") ||
                        data.getError().equals("unauthorized_client") ||
                        data.getError().equals("access_denied") ||
                        data.getError().equals("deprecated_client")) {
                    CloudUtils.logOutInner(AppController.getContext(), false);
                }
                AppLog.logWarn(TAG, "refresh token rejected:" + data.getError());
            }
        }
        return false;
    }

    /**
     * Writes the in-memory access token, refresh token and expiry to VelvovikConfig; getToken and
     * refreshToken read those stored values back after clearInstance or a restart.
     */
    public void saveSession() {
        VelvovikConfig.setAuthToken(GKApplication.getInstance(), accessToken);
        VelvovikConfig.setRefreshToken(GKApplication.getInstance(), refreshTokenValue);
        VelvovikConfig.setLoginDateline(AppController.getContext(), expireTime);
    }

    /**
     * Synchronized so concurrent first calls load the cached account only once. Returns null when
     * nothing was cached, which getMemberId maps to 0 and getMemberName to an empty string.
     */
    public synchronized AccountInfoData getAccountInfo() {
        if (accountInfo == null) {
            accountInfo = CacheStorage.loadAccountInfo();
        }
        return accountInfo;
    }

    public int getMemberId() {
        accountInfo = this.getAccountInfo();
        if (accountInfo != null) {
            return accountInfo.getMemberId();
        }

        return 0;
    }

    public String getMemberName() {
        accountInfo = this.getAccountInfo();
        if (accountInfo != null) {
            return accountInfo.getMemberName();
        }

        return "";
    }

    /**
     * Runs login on a background task and reports action 1 with the OauthData, or null, and -1.
     * Offline with a callback, executeTask reports action 1 with null and 1 instead, and returns
     * null without starting the task.
     */
    public AsyncTask loginAsync(String username, String password, final ResponseCallback callback) {
        return new RequestBuilder().executeTask(new AsyncTask<String, Void, Object>() {
            @Override
            protected Object doInBackground(String[] params) {
                return runTask(params);
            }

            protected OauthData runTask(String... params) {
                return login(username, password);
            }

            @Override
            protected void onPostExecute(Object result) {
                super.onPostExecute(result);
                if (callback != null) {
                    callback.onResult(1, result, -1);
                }
            }
        }, callback, 1);
    }

    /**
     * Password grant on the calling thread. When the reply parses, its access token, refresh token
     * and dateline replace the in-memory values; nothing is written to preferences here,
     * saveSession is the method that does that.
     */
    public OauthData login(String username, String password) {
        String clientUrl = tokenUrl;
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("grant_type", "password");
        params.put("username", username);
        params.put("password", password);
        params.put("info", CloudUtils.getClientInfo(VelvovikConfig.clientId));
        params.put("device", CloudUtils.getDeviceInfo());
        params.put("client_id", VelvovikConfig.clientId);
        params.put("sign", createSignature(params));

        // Not marked auth-required: a password grant has no token that a refresh could replace, so
        // a 401 comes straight back to the caller.
        Bundle res = new RequestBuilder()
                .setParams(params)
                .setUrl(clientUrl)
                .setMethod(HttpMethod.POST)
                .doRequest();
        OauthData oauthData = OauthData.fromBundle(res);
        if (oauthData != null) {
            accessToken = oauthData.getAccessToken();
            refreshTokenValue = oauthData.getRefreshToken();
            expireTime = oauthData.getDateline();
        }
        return oauthData;
    }

    /**
     * Background wrapper around clientLogin that reports action 220 with the DomainData, or null,
     * and -1; offline with a callback it reports action 220 with null and 1 and returns null.
     */
    public AsyncTask clientLoginAsync(final ResponseCallback callback, final String domain) {
        return new RequestBuilder().executeTask(new AsyncTask<String, Void, Object>() {
            @Override
            protected Object doInBackground(String[] params) {
                return runTask(params);
            }

            protected DomainData runTask(String... params) {
                return clientLogin(domain);
            }

            @Override
            protected void onPostExecute(Object result) {
                super.onPostExecute(result);
                if (callback != null) {
                    callback.onResult(220, result, -1);
                }
            }
        }, callback, 220);
    }

    /**
     * Resolves an account or domain through a different host base (urlScheme + passportHost) than
     * the other API calls. The request is unsigned and sent without a token.
     */
    public DomainData clientLogin(String domain) {
        String clientUrl = VelvovikConfig.urlScheme + VelvovikConfig.passportHost + "/account/client-login";
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("account", domain);

        return DomainData.fromBundle(new RequestBuilder()
                .setParams(params)
                .setUrl(clientUrl)
                .setMethod(HttpMethod.POST)
                .doRequest());
    }

    /**
     * The map is built and signed on the calling thread before the task starts, so the dateline
     * reflects when the method was called rather than when the request leaves. The result is
     * reported as action 51.
     */
    public AsyncTask gkkeyLoginAsync(String gkKey, final ResponseCallback callback) {
        final String gkLoginUrl = tokenUrl;

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("gkkey", gkKey);
        params.put("grant_type", "gkkey");
        params.put("info", CloudUtils.getClientInfo(VelvovikConfig.clientId));
        params.put("device", CloudUtils.getDeviceInfo());
        params.put("client_id", VelvovikConfig.clientId);
        // Millisecond timestamp from System.currentTimeMillis, placed before sign so each key
        // sign-in carries its own signature.
        params.put("dateline", System.currentTimeMillis() + "");
        params.put("sign", createSignature(params));

        return new RequestBuilder()
                .setParams(params)
                .setUrl(gkLoginUrl)
                .setMethod(HttpMethod.POST)
                .executeAsync(callback, 51, new ResultParser() {
                    @Override
                    public Object parse(Bundle bundle) {
                        // Tokens are taken from the reply inside the parser, which executeAsync
                        // only runs when a callback was given; expireTime is not touched here,
                        // unlike login, and nothing is persisted.
                        OauthData oauthData = OauthData.fromBundle(bundle);
                        if (oauthData != null) {
                            accessToken = oauthData.getAccessToken();
                            refreshTokenValue = oauthData.getRefreshToken();
                        }
                        return oauthData;
                    }
                });
    }

    /**
     * Uses the given token when it is non-empty and otherwise the session token through
     * fetchAccountInfo; only the second path records the member id and caches the account.
     * Reported as action 2.
     */
    public AsyncTask loadAccountInfoAsync(final Context context, final ResponseCallback callback, final String token) {
        return new RequestBuilder().executeTask(new AsyncTask<String, Void, Object>() {
            @Override
            protected Object doInBackground(String[] params) {
                return runTask(params);
            }

            protected Object runTask(String... params) {
                if (!TextUtils.isEmpty(token)) {
                    return fetchAccountInfoByToken(token);
                } else {
                    return fetchAccountInfo(context);
                }
            }

            @Override
            protected void onPostExecute(Object result) {
                super.onPostExecute(result);
                if (callback != null) {
                    callback.onResult(2, result, -1);
                }
            }
        }, callback, 2);
    }

    /**
     * Lists the libraries mounted for the current member on the calling thread; initEntInfo feeds
     * this list to the mount database.
     */
    public LibraryMemberList getMountInfo() {
        String mountUrl = baseUrl + "/1/account/mount";
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("token", getToken());
        params.put("sign", createSignature(params));

        return LibraryMemberList.fromBundle(new RequestBuilder()
                .setParams(params)
                .setUrl(mountUrl)
                .setMethod(HttpMethod.GET)
                .setAuthRequired(true)
                .doRequest());
    }

    /**
     * Enterprises the current member belongs to, fetched on the calling thread; initEnterprises
     * syncs them and then fetches classes for each.
     */
    public EnterpriseList getEntInfo() {
        String entUrl = baseUrl + "/1/account/ent";
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("token", getToken());
        params.put("sign", createSignature(params));

        return EnterpriseList.fromBundle(new RequestBuilder()
                .setParams(params)
                .setUrl(entUrl)
                .setMethod(HttpMethod.GET)
                .setAuthRequired(true)
                .doRequest());
    }

    /**
     * The member's shortcut list, fetched on the calling thread; initShortcuts stores its raw JSON
     * in the mount database.
     */
    public ShortCutsListData getShortcuts() {
        String shorcutsUrl = baseUrl + "/2/member/get_shortcuts";
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("token", getToken());
        params.put("sign", createSignature(params));

        return ShortCutsListData.fromBundle(new RequestBuilder()
                .setParams(params)
                .setUrl(shorcutsUrl)
                .setMethod(HttpMethod.GET)
                .setAuthRequired(true)
                .doRequest());
    }

    /**
     * Fetches the signed-in account on the calling thread. On a 200 reply it records the member id
     * in preferences, saves the account and its favourites to CacheStorage and replaces the
     * in-memory copy. On any other code the parsed reply is returned untouched and nothing is
     * cached; an unparsable reply returns null.
     */
    public AccountInfoData fetchAccountInfo(Context context) {
        String userinfoUrl = baseUrl + "/1/account/info";
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("token", getToken());
        params.put("sign", createSignature(params));

        AccountInfoData accountInfoData = AccountInfoData.create(new RequestBuilder()
                .setParams(params)
                .setUrl(userinfoUrl)
                .setMethod(HttpMethod.GET)
                .setAuthRequired(true)
                .doRequest());
        if (accountInfoData == null) {
            return null;
        }
        if (accountInfoData.getCode() == 200) {
            VelvovikConfig.setAccountId(context, accountInfoData.getMemberId());
            CacheStorage.saveAccountInfo(accountInfoData);
            CacheStorage.saveFavorites(accountInfoData.getFavourites());
            accountInfo = accountInfoData;
        }

        return accountInfoData;
    }

    /**
     * Reads the account for a token supplied by the caller rather than the session token. It is
     * not auth-required, so a 401 comes back as is instead of refreshing the session, and nothing
     * is cached or stored.
     */
    public AccountInfoData fetchAccountInfoByToken(String token) {
        String userinfoUrl = baseUrl + "/1/account/info";

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("token", token);
        params.put("sign", createSignature(params));

        return AccountInfoData.create(new RequestBuilder()
                .setParams(params)
                .setUrl(userinfoUrl)
                .setMethod(HttpMethod.GET)
                .doRequest());
    }

    /**
     * Posts a mount, a full path and a file hash to register a transfer, on the calling thread,
     * and returns the parsed LinkStatusData; getTransferStatus queries a transfer by its id.
     */
    public LinkStatusData addTransfer(int mountId, String fullPath, String hash) {
        String addTransUrl = baseUrl + "/2/file/add_trans";
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("mount_id", String.valueOf(mountId));
        params.put("token", getToken());
        params.put("fullpath", fullPath);
        params.put("filehash", hash);
        params.put("sign", createSignature(params));

        return LinkStatusData.fromBundle(new RequestBuilder()
                .setParams(params)
                .setUrl(addTransUrl)
                .setMethod(HttpMethod.POST)
                .setAuthRequired(true)
                .doRequest());
    }

    /**
     * Starts a bare AsyncTask rather than going through executeTask, so there is no offline
     * short-circuit: offline, doRequest inside addTransfer returns an empty Bundle and the
     * callback gets whatever LinkStatusData.fromBundle makes of it, as action 225.
     */
    public AsyncTask addTransferAsync(final int mountId, final String fullPath, final String hash, final ResponseCallback callback) {
        return new AsyncTask<String, Void, Object>() {
            @Override
            protected Object doInBackground(String[] params) {
                return runTask(params);
            }

            protected LinkStatusData runTask(String... params) {
                return addTransfer(mountId, fullPath, hash);
            }

            @Override
            protected void onPostExecute(Object result) {
                super.onPostExecute(result);
                if (callback != null) {
                    callback.onResult(225, result, -1);
                }
            }
        }.execute("");
    }

    /**
     * Synchronous GET of one transfer, identified by mount and id, parsed into LinkStatusData.
     */
    public LinkStatusData getTransferStatus(int mountId, String id) {
        String getTransUrl = baseUrl + "/2/file/trans_status";
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("mount_id", String.valueOf(mountId));
        params.put("token", getToken());
        params.put("id", id);
        params.put("sign", createSignature(params));

        return LinkStatusData.fromBundle(new RequestBuilder()
                .setParams(params)
                .setUrl(getTransUrl)
                .setMethod(HttpMethod.GET)
                .setAuthRequired(true)
                .doRequest());
    }

    /**
     * Posts a source mount, path, hid, hash and size together with a target mount, target path and
     * dialog id; hid is sent under filename. The raw ResponseData is reported as action 205.
     */
    public AsyncTask saveFile(int mountId, String relatedPath, String hid,
                              String filehash, long fileSize, int targetMountId,
                              String targetFullPath, String dialogId,
                              final ResponseCallback callback) {
        String saveUrl = baseUrl + "/2/file/save";
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("token", getToken());
        params.put("mount_id", mountId + "");
        params.put("fullpath", relatedPath);
        params.put("filename", hid);
        params.put("filehash", filehash);
        params.put("filesize", fileSize + "");
        params.put("target_mount_id", targetMountId + "");
        params.put("target_fullpath", targetFullPath);
        params.put("dialog_id", dialogId);
        params.put("sign", createSignature(params));

        return new RequestBuilder()
                .setParams(params)
                .setMethod(HttpMethod.POST)
                .setUrl(saveUrl)
                .setAuthRequired(true)
                .executeAsync(callback, 205, new ResultParser() {
                    @Override
                    public Object parse(Bundle results) {
                        return ResponseData.create(results);
                    }
                });
    }

    /**
     * Calls createFile with the given mount, path, hash and size on a background task and reports
     * the FileOperationResult as action 11; offline with a callback it reports null and 1 instead.
     */
    public AsyncTask transferAsync(final int mountId, final String fullPath,
                                   final String hash, final long fileSize, final ResponseCallback callback, Context context) {
        return new RequestBuilder().executeTask(new AsyncTask<String, Void, Object>() {
            @Override
            protected Object doInBackground(String[] params) {
                return runTask(params);
            }

            protected FileOperationResult runTask(String... params) {
                return createFile(mountId, fullPath, hash, fileSize);
            }

            @Override
            protected void onPostExecute(Object result) {
                super.onPostExecute(result);
                if (callback != null) {
                    callback.onResult(11, result, -1);
                }
            }
        }, callback, 11);
    }

    /**
     * Renames in place; machine carries Build.BRAND. The parser ties the result to the item's
     * original mount and path, so the callback can match it to the entry that was renamed.
     * Reported as action 12.
     */
    public AsyncTask renameFile(final FileItem2 fileItem, String newName,
                                final ResponseCallback callback) {
        String renameUrl = baseUrl + "/1/file/rename";
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("mount_id", fileItem.getMountId() + "");
        params.put("newname", newName);
        params.put("fullpath", fileItem.getFullPath());
        params.put("machine", Build.BRAND);
        params.put("token", getToken());
        params.put("sign", createSignature(params));

        return new RequestBuilder()
                .setParams(params)
                .setMethod(HttpMethod.POST)
                .setUrl(renameUrl)
                .setAuthRequired(true)
                .executeAsync(callback, 12, new ResultParser() {
                    @Override
                    public Object parse(Bundle results) {
                        return FileOperationResult.parse(results, fileItem.getMountId(), fileItem.getFullPath());
                    }
                });
    }

    /**
     * fullPathString is sent unchanged under fullpaths, so joining several paths is up to the
     * caller. The raw ResponseData is reported as action 34.
     */
    public AsyncTask deleteFiles(int mountId, String fullPathString, final ResponseCallback callback) {
        String delUrl = baseUrl + "/1/file/del";
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("token", getToken());
        params.put("fullpaths", fullPathString);
        params.put("mount_id", mountId + "");
        params.put("sign", createSignature(params));

        return new RequestBuilder()
                .setParams(params)
                .setMethod(HttpMethod.POST)
                .setUrl(delUrl)
                .setAuthRequired(true)
                .executeAsync(callback, 34, new ResultParser() {
                    @Override
                    public Object parse(Bundle results) {
                        return ResponseData.create(results);
                    }
                });
    }

    /**
     * History for one path; itemType is not sent to the server but is handed to
     * FileActivityList.fromBundle so the parsed list knows the item type. Reported as action 117.
     */
    public AsyncTask getFileHistory(ResponseCallback callback, int mountId, final int itemType,
                                    String fullpath) {
        String url = baseUrl + "/2/file/history";
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("token", getToken());
        params.put("mount_id", String.valueOf(mountId));
        params.put("fullpath", fullpath);
        params.put("sign", createSignature(params));

        return new RequestBuilder()
                .setParams(params)
                .setMethod(HttpMethod.GET)
                .setUrl(url)
                .setAuthRequired(true)
                .executeAsync(callback, 117, new ResultParser() {
                    @Override
                    public Object parse(Bundle results) {
                        return FileActivityList.fromBundle(results, itemType);
                    }
                });
    }

    /**
     * Synchronous page of a group's members in an enterprise, starting at start and narrowed by
     * keyword and show_child as given.
     */
    public MemberListData getGroupMembers(int entId, int groupId, int start, int size, String keyword, int showChild) {
        String url = baseUrl + "/1/contact/group_member_list";
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("token", getToken());
        params.put("ent_id", String.valueOf(entId));
        params.put("group_id", String.valueOf(groupId));
        params.put("start", start + "");
        params.put("size", "500");
        params.put("order", size + "");
        params.put("keyword", keyword);
        params.put("show_child", showChild + "");
        params.put("sign", createSignature(params));

        return MemberListData.create(new RequestBuilder()
                .setParams(params)
                .setUrl(url)
                .setMethod(HttpMethod.GET)
                .setAuthRequired(true)
                .doRequest());
    }

    /**
     * Synchronous list of the groups under a group in an enterprise, parsed into ItemListData.
     */
    public ItemListData getGroupList(int entId, int groupId) {
        String url = baseUrl + "/1/contact/group_list";
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("token", getToken());
        params.put("ent_id", String.valueOf(entId));
        params.put("group_id", String.valueOf(groupId));
        params.put("sign", createSignature(params));

        return ItemListData.fromBundle(new RequestBuilder()
                .setParams(params)
                .setUrl(url)
                .setMethod(HttpMethod.GET)
                .setAuthRequired(true)
                .doRequest());
    }

    /**
     * Groups that one member belongs to in an enterprise; the member id goes under _member_id.
     * Parsed into ItemListData and reported as action 190.
     */
    public AsyncTask getMemberGroups(final int entId, final int memberId,
                                     final ResponseCallback callback) {

        String url = baseUrl + "/1/contact/member_groups";
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("token", getToken());
        params.put("ent_id", String.valueOf(entId));
        params.put("_member_id", String.valueOf(memberId));
        params.put("sign", createSignature(params));

        return new RequestBuilder()
                .setParams(params)
                .setMethod(HttpMethod.GET)
                .setUrl(url)
                .setAuthRequired(true)
                .executeAsync(callback, 190, new ResultParser() {
                    @Override
                    public Object parse(Bundle results) {
                        return ItemListData.fromBundle(results);
                    }
                });
    }

    /**
     * Synchronous group search by keyword; searchGroupAsync builds the same signed map and sends
     * it from a background task instead.
     */
    public ItemListData searchGroup(int entId, String keyword) {
        String url = baseUrl + "/1/contact/search_group";
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("token", getToken());
        params.put("ent_id", String.valueOf(entId));
        params.put("keyword", keyword);
        params.put("sign", createSignature(params));

        return ItemListData.fromBundle(new RequestBuilder()
                .setParams(params)
                .setUrl(url)
                .setMethod(HttpMethod.GET)
                .setAuthRequired(true)
                .doRequest());
    }

    /**
     * Background form of searchGroup, reporting the ItemListData as action 201.
     */
    public AsyncTask searchGroupAsync(final int entId, final String keyword, final ResponseCallback callback) {
        String url = baseUrl + "/1/contact/search_group";
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("token", getToken());
        params.put("ent_id", String.valueOf(entId));
        params.put("keyword", keyword);
        params.put("sign", createSignature(params));

        return new RequestBuilder()
                .setParams(params)
                .setMethod(HttpMethod.GET)
                .setUrl(url)
                .setAuthRequired(true)
                .executeAsync(callback, 201, new ResultParser() {
                    @Override
                    public Object parse(Bundle results) {
                        return ItemListData.fromBundle(results);
                    }
                });
    }

    /**
     * Pages through an enterprise's member list with start, size and keyword. The parser stamps
     * entId onto the result so the callback can tell which enterprise the page belongs to;
     * reported as action 193.
     */
    public AsyncTask searchEntMembersAsync(final int entId, final int start, final String keyword, final int size, final ResponseCallback callback) {
        String url = baseUrl + "/1/contact/ent_member_list";
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("token", getToken());
        params.put("ent_id", String.valueOf(entId));
        params.put("start", String.valueOf(start));
        params.put("size", size + "");
        params.put("keyword", keyword + "");
        params.put("sign", createSignature(params));

        return new RequestBuilder()
                .setParams(params)
                .setMethod(HttpMethod.GET)
                .setUrl(url)
                .setAuthRequired(true)
                .executeAsync(callback, 193, new ResultParser() {
                    @Override
                    public Object parse(Bundle results) {
                        MemberListData memberListData = MemberListData.create(results);
                        if (memberListData != null) {
                            memberListData.setEntIdForSearch(entId);
                        }

                        return memberListData;
                    }
                });
    }

    /**
     * Page of a library's members; the two flags become 1 or 0, e.g. needInfo true and needGroup
     * false send with_info 1 and with_group 0.
     */
    public RelativeMemberListData getLibraryMembers(int libId, int start, String keyword, int size,
                                                    boolean needInfo, boolean needGroup) {
        String url = baseUrl + "/1/library/members";
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("token", getToken());
        params.put("org_id", String.valueOf(libId));
        params.put("start", String.valueOf(start));
        params.put("size", size + "");
        params.put("keyword", keyword + "");
        params.put("with_info", (needInfo ? 1 : 0) + "");
        params.put("with_group", (needGroup ? 1 : 0) + "");
        params.put("sign", createSignature(params));

        return RelativeMemberListData.fromBundle(new RequestBuilder()
                .setParams(params)
                .setUrl(url)
                .setMethod(HttpMethod.GET)
                .setAuthRequired(true)
                .doRequest());
    }

    /**
     * Synchronous top-level contact list; show_detail is 1 when needDetail is true and 0
     * otherwise.
     */
    public MemberListData getTopMemberList(boolean needDetail) {
        String url = baseUrl + "/1/contact/top_member_list";
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("token", getToken());
        params.put("show_detail", (needDetail ? 1 : 0) + "");
        params.put("sign", createSignature(params));

        return MemberListData.create(new RequestBuilder()
                .setParams(params)
                .setUrl(url)
                .setMethod(HttpMethod.GET)
                .setAuthRequired(true)
                .doRequest());
    }

    /**
     * Pages of fixed size 500 with no keyword entry, so consecutive pages start at offsets 0, 500,
     * 1000 and so on; the flags map to 1 or 0 as in getLibraryMembers.
     */
    public RelativeMemberListData getLibraryMembersPage(int libraryId, int offset,
                                                        boolean containInfo, boolean containGroup) {
        String url = baseUrl + "/1/library/members";
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("token", getToken());
        params.put("org_id", String.valueOf(libraryId));
        params.put("start", "" + offset);
        params.put("size", "500");
        params.put("with_info", (containInfo ? 1 : 0) + "");
        params.put("with_group", (containGroup ? 1 : 0) + "");
        params.put("sign", createSignature(params));

        return RelativeMemberListData.fromBundle(new RequestBuilder()
                .setParams(params)
                .setUrl(url)
                .setMethod(HttpMethod.GET)
                .setAuthRequired(true)
                .doRequest());
    }

    /**
     * Synchronous list of a library's groups, with with_info 1 or 0 from needInfo.
     */
    public ItemListData2 getLibraryGroups(int libId, boolean needInfo) {
        String url = baseUrl + "/1/library/groups";
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("token", getToken());
        params.put("org_id", String.valueOf(libId));
        params.put("with_info", (needInfo ? 1 : 0) + "");
        params.put("sign", createSignature(params));

        return ItemListData2.fromBundle(new RequestBuilder()
                .setParams(params)
                .setUrl(url)
                .setMethod(HttpMethod.GET)
                .setAuthRequired(true)
                .doRequest());
    }

    /**
     * Leaves a library. The parser attaches libraryId to the OperationResult so the callback can
     * tell which library it is for; reported as action 87.
     */
    public AsyncTask quitLibrary(final ResponseCallback callback, final int libraryId) {
        String url = baseUrl + "/1/library/quit";
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("token", getToken());
        params.put("org_id", String.valueOf(libraryId));
        params.put("sign", createSignature(params));

        return new RequestBuilder()
                .setParams(params)
                .setMethod(HttpMethod.POST)
                .setUrl(url)
                .setAuthRequired(true)
                .executeAsync(callback, 87, new ResultParser() {
                    @Override
                    public Object parse(Bundle results) {
                        return OperationResult.fromBundle(results, libraryId);
                    }
                });
    }

    /**
     * Same shape as quitLibrary against the delete endpoint; the OperationResult carries libraryId
     * and is reported as action 107.
     */
    public AsyncTask deleteLibrary(final ResponseCallback callback, final int libraryId) {
        String url = baseUrl + "/1/library/delete";
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("token", getToken());
        params.put("org_id", String.valueOf(libraryId));
        params.put("sign", createSignature(params));

        return new RequestBuilder()
                .setParams(params)
                .setMethod(HttpMethod.POST)
                .setUrl(url)
                .setAuthRequired(true)
                .executeAsync(callback, 107, new ResultParser() {
                    @Override
                    public Object parse(Bundle results) {
                        return OperationResult.fromBundle(results, libraryId);
                    }
                });
    }

    /**
     * Synchronous fetch of the library logo catalogue; initLibraryLogos caches it on a 200 reply.
     */
    public LibLogoListData getLibraryLogos() {
        String url = baseUrl + "/1/library/logos";
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("token", getToken());
        params.put("sign", createSignature(params));

        return LibLogoListData.create(new RequestBuilder()
                .setParams(params)
                .setUrl(url)
                .setMethod(HttpMethod.GET)
                .setAuthRequired(true)
                .doRequest());
    }

    /**
     * Signed over client id and source name with no token entry, yet marked auth-required, so a
     * 401 still triggers refreshToken and a re-sign before one resend. initSourceConfig caches the
     * result.
     */
    public ClientSettingData getSourceConfig() {
        String url = baseUrl + "/1/config/source";
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("client_id", VelvovikConfig.clientId);
        params.put("source", VelvovikConfig.sourceName);
        params.put("sign", createSignature(params));

        return ClientSettingData.fromBundle(new RequestBuilder()
                .setParams(params)
                .setUrl(url)
                .setMethod(HttpMethod.POST)
                .setAuthRequired(true)
                .doRequest());
    }

    /**
     * Posts for the member's device list and reports DeviceListData as action 158.
     */
    public AsyncTask getDeviceList(final ResponseCallback callback) {
        String url = baseUrl + "/1/account/device_list";
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("token", getToken());
        params.put("sign", createSignature(params));

        return new RequestBuilder()
                .setParams(params)
                .setMethod(HttpMethod.POST)
                .setUrl(url)
                .setAuthRequired(true)
                .executeAsync(callback, 158, new ResultParser() {
                    @Override
                    public Object parse(Bundle results) {
                        return DeviceListData.create(results);
                    }
                });
    }

    /**
     * GET of devices active for the member, parsed by DeviceListData2 and reported as action 202.
     */
    public AsyncTask getActiveDevices(final ResponseCallback callback) {
        String url = baseUrl + "/1/member/active_device";
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("token", getToken());
        params.put("sign", createSignature(params));

        return new RequestBuilder()
                .setParams(params)
                .setMethod(HttpMethod.GET)
                .setUrl(url)
                .setAuthRequired(true)
                .executeAsync(callback, 202, new ResultParser() {
                    @Override
                    public Object parse(Bundle results) {
                        return DeviceListData2.parse(results);
                    }
                });
    }

    /**
     * Reads accessToken and refreshTokenValue directly instead of calling getToken, so a session
     * that exists only in preferences and was not yet loaded into memory is not picked up here.
     * Reported as action 204.
     */
    public AsyncTask activateRefresh(final ResponseCallback callback) {
        String url = baseUrl + "/1/account/activate_refresh";
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("token", accessToken);
        params.put("refresh_token", refreshTokenValue);
        params.put("sign", createSignature(params));

        return new RequestBuilder()
                .setParams(params)
                .setMethod(HttpMethod.POST)
                .setUrl(url)
                .setAuthRequired(true)
                .executeAsync(callback, 204, new ResultParser() {
                    @Override
                    public Object parse(Bundle results) {
                        return ResponseData.create(results);
                    }
                });
    }

    /**
     * The refresh token sent here comes from stored preferences rather than the in-memory field,
     * so it is the value saveSession last wrote. Reported as action 155.
     */
    public AsyncTask changePassword(final ResponseCallback callback, String oldPassword, String newPassword) {
        String url = baseUrl + "/1/account/changepassword";
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("token", getToken());
        params.put("old_password", oldPassword);
        params.put("new_password", newPassword);
        params.put("refresh_token", VelvovikConfig.getRefreshToken(AppController.getContext()));
        params.put("sign", createSignature(params));

        return new RequestBuilder()
                .setParams(params)
                .setMethod(HttpMethod.POST)
                .setUrl(url)
                .setAuthRequired(true)
                .executeAsync(callback, 155, new ResultParser() {
                    @Override
                    public Object parse(Bundle results) {
                        return ResponseData.create(results);
                    }
                });
    }

    /**
     * relatedPaths is sent under permission, and is_group is 1 when isSetAll is true and 0
     * otherwise. The raw ResponseData is reported as action 154.
     */
    public AsyncTask setFilePermission(final ResponseCallback callback, int mountId,
                                       String relatedPath, String relatedPaths,
                                       boolean isSetAll) {
        String url = baseUrl + "/1/file/set_permission";
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("token", getToken());
        params.put("mount_id", mountId + "");
        params.put("fullpath", relatedPath);
        params.put("permission", relatedPaths);
        params.put("is_group", (isSetAll ? 1 : 0) + "");
        params.put("sign", createSignature(params));

        return new RequestBuilder()
                .setParams(params)
                .setMethod(HttpMethod.POST)
                .setUrl(url)
                .setAuthRequired(true)
                .executeAsync(callback, 154, new ResultParser() {
                    @Override
                    public Object parse(Bundle results) {
                        return ResponseData.create(results);
                    }
                });
    }

    /**
     * size 10000 requests up to that many entries in one call; entId is not sent but passed to the
     * parser. Reported as action 173.
     */
    public AsyncTask getMemberPermissions(int mountId, final int entId, String relatedPath, final ResponseCallback callback) {
        String url = baseUrl + "/1/file/get_member_permissions";
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("token", getToken());
        params.put("mount_id", mountId + "");
        params.put("fullpath", relatedPath);
        params.put("size", "10000");
        params.put("sign", createSignature(params));

        return new RequestBuilder()
                .setParams(params)
                .setMethod(HttpMethod.GET)
                .setUrl(url)
                .setAuthRequired(true)
                .executeAsync(callback, 173, new ResultParser() {
                    @Override
                    public Object parse(Bundle results) {
                        return PermissionListData.parseMembers(results, entId);
                    }
                });
    }

    /**
     * Group counterpart of getMemberPermissions with the same size 10000, reported as action 174.
     */
    public AsyncTask getGroupPermissions(int mountId, String relatedPath, final ResponseCallback callback) {
        String url = baseUrl + "/1/file/get_group_permissions";
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("token", getToken());
        params.put("mount_id", mountId + "");
        params.put("fullpath", relatedPath);
        params.put("size", "10000");
        params.put("sign", createSignature(params));

        return new RequestBuilder()
                .setParams(params)
                .setMethod(HttpMethod.GET)
                .setUrl(url)
                .setAuthRequired(true)
                .executeAsync(callback, 174, new ResultParser() {
                    @Override
                    public Object parse(Bundle results) {
                        return PermissionListData.parseGroups(results);
                    }
                });
    }

    //获取服务器地址
    public AsyncTask getLibraryServers(final ResponseCallback callback, final int entId) {
        // Storage points for an enterprise, parsed into StoragePointList and reported as action
        // 139.
        String servUrl = baseUrl + "/1/library/servers";
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("token", getToken());
        params.put("ent_id", entId + "");
        params.put("sign", createSignature(params));

        return new RequestBuilder()
                .setParams(params)
                .setMethod(HttpMethod.GET)
                .setUrl(servUrl)
                .setAuthRequired(true)
                .executeAsync(callback, 139, new ResultParser() {
                    @Override
                    public Object parse(Bundle results) {
                        return StoragePointList.fromBundle(results);
                    }
                });
    }

    /**
     * Sent as a GET with every field inside the signed map; entIp goes under storage_point and
     * entId is passed as a string. The parsed LibraryMember is reported as action 140.
     */
    public AsyncTask createLibrary(final ResponseCallback callback, String name, String entId,
                                   String description, String logo, String entIp) {
        String url = baseUrl + "/1/library/create";
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("token", getToken());
        params.put("name", name);
        params.put("ent_id", entId);
        params.put("description", description);
        params.put("logo", logo);
        params.put("storage_point", entIp);
        params.put("sign", createSignature(params));

        return new RequestBuilder()
                .setParams(params)
                .setMethod(HttpMethod.GET)
                .setUrl(url)
                .setAuthRequired(true)
                .executeAsync(callback, 140, new ResultParser() {
                    @Override
                    public Object parse(Bundle results) {
                        return LibraryMember.fromBundle(results);
                    }
                });
    }

    /**
     * Adds a group to a library with a role; the library id goes under org_id. The parsed
     * MountInfo is reported as action 147.
     */
    public AsyncTask addLibraryGroup(int entId, int libId, int groupId, int roleId,
                                     final ResponseCallback callback) {
        String url = baseUrl + "/1/library/add_group";
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("token", getToken());
        params.put("ent_id", entId + "");
        params.put("org_id", libId + "");
        params.put("group_id", groupId + "");
        params.put("role_id", roleId + "");
        params.put("sign", createSignature(params));

        return new RequestBuilder()
                .setParams(params)
                .setMethod(HttpMethod.POST)
                .setUrl(url)
                .setAuthRequired(true)
                .executeAsync(callback, 147, new ResultParser() {
                    @Override
                    public Object parse(Bundle results) {
                        return MountInfo.fromBundle(results);
                    }
                });
    }

    /**
     * Removes a group from a library; the parsed MountInfo is reported as action 150.
     */
    public AsyncTask removeLibraryGroup(int entId, int libId, int groupId, final ResponseCallback callback) {
        String url = baseUrl + "/1/library/remove_group";
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("token", getToken());
        params.put("ent_id", entId + "");
        params.put("org_id", libId + "");
        params.put("group_id", groupId + "");
        params.put("sign", createSignature(params));

        return new RequestBuilder()
                .setParams(params)
                .setMethod(HttpMethod.POST)
                .setUrl(url)
                .setAuthRequired(true)
                .executeAsync(callback, 150, new ResultParser() {
                    @Override
                    public Object parse(Bundle results) {
                        return MountInfo.fromBundle(results);
                    }
                });
    }

    /**
     * Changes a group's role in a library; the parsed MountInfo is reported as action 152.
     */
    public AsyncTask updateLibraryGroup(int entId, int libId, int groupId, int roleId,
                                        final ResponseCallback callback) {
        String url = baseUrl + "/1/library/update_group";
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("token", getToken());
        params.put("ent_id", entId + "");
        params.put("org_id", libId + "");
        params.put("group_id", groupId + "");
        params.put("role_id", roleId + "");
        params.put("sign", createSignature(params));

        return new RequestBuilder()
                .setParams(params)
                .setMethod(HttpMethod.POST)
                .setUrl(url)
                .setAuthRequired(true)
                .executeAsync(callback, 152, new ResultParser() {
                    @Override
                    public Object parse(Bundle results) {
                        return MountInfo.fromBundle(results);
                    }
                });
    }

    /**
     * memId is sent unchanged under _member_ids together with role_id; the parsed member list is
     * reported as action 148.
     */
    public AsyncTask addLibraryMember(int libId, String memId, int roleId, final ResponseCallback callback) {
        String url = baseUrl + "/1/library/add_member";
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("token", getToken());
        params.put("org_id", libId + "");
        params.put("_member_ids", memId);
        params.put("role_id", roleId + "");
        params.put("sign", createSignature(params));

        return new RequestBuilder()
                .setParams(params)
                .setMethod(HttpMethod.POST)
                .setUrl(url)
                .setAuthRequired(true)
                .executeAsync(callback, 148, new ResultParser() {
                    @Override
                    public Object parse(Bundle results) {
                        return RelativeMemberListData.fromBundle(results);
                    }
                });
    }

    /**
     * Removes the members in memId from a library; the reply is parsed as MemberData and reported
     * as action 149.
     */
    public AsyncTask removeLibraryMember(int libId, String memId, final ResponseCallback callback) {
        String url = baseUrl + "/1/library/remove_member";
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("token", getToken());
        params.put("org_id", libId + "");
        params.put("_member_ids", memId);
        params.put("sign", createSignature(params));

        return new RequestBuilder()
                .setParams(params)
                .setMethod(HttpMethod.POST)
                .setUrl(url)
                .setAuthRequired(true)
                .executeAsync(callback, 149, new ResultParser() {
                    @Override
                    public Object parse(Bundle results) {
                        return MemberData.create(results);
                    }
                });
    }

    /**
     * Changes the role of the members in memId; the parsed member list is reported as action 151.
     */
    public AsyncTask updateLibraryMember(int libId, String memId, int roleId, final ResponseCallback callback) {
        String url = baseUrl + "/1/library/update_member";
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("token", getToken());
        params.put("org_id", libId + "");
        params.put("_member_ids", memId);
        params.put("role_id", roleId + "");
        params.put("sign", createSignature(params));

        return new RequestBuilder()
                .setParams(params)
                .setMethod(HttpMethod.POST)
                .setUrl(url)
                .setAuthRequired(true)
                .executeAsync(callback, 151, new ResultParser() {
                    @Override
                    public Object parse(Bundle results) {
                        return RelativeMemberListData.fromBundle(results);
                    }
                });
    }

    /**
     * Same endpoint as updateLibraryMember, but sends state instead of role_id; the separate
     * action 194 keeps the two results apart for the callback.
     */
    public AsyncTask updateLibraryMemberState(int libId, String memberId, int state, final ResponseCallback callback) {
        String url = baseUrl + "/1/library/update_member";
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("token", getToken());
        params.put("org_id", libId + "");
        params.put("_member_ids", memberId);
        params.put("state", state + "");
        params.put("sign", createSignature(params));

        return new RequestBuilder()
                .setParams(params)
                .setMethod(HttpMethod.POST)
                .setUrl(url)
                .setAuthRequired(true)
                .executeAsync(callback, 194, new ResultParser() {
                    @Override
                    public Object parse(Bundle results) {
                        return RelativeMemberListData.fromBundle(results);
                    }
                });
    }

    /**
     * Creates a favourites label from type, name and colour; the created Label is reported as
     * action 207.
     */
    public AsyncTask addFavorites(final ResponseCallback callback, String name, String color, int type) {
        String url = baseUrl + "/1/favorites/add_favorites";
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("token", getToken());
        params.put("type", type + "");
        params.put("name", name);
        params.put("color", color);
        params.put("sign", createSignature(params));

        return new RequestBuilder()
                .setParams(params)
                .setMethod(HttpMethod.POST)
                .setUrl(url)
                .setAuthRequired(true)
                .executeAsync(callback, 207, new ResultParser() {
                    @Override
                    public Object parse(Bundle results) {
                        return Label.fromBundle(results);
                    }
                });
    }

    /**
     * The mount id is passed as a string.
     */
    public AsyncTask addFavoriteFile(final ResponseCallback callback, String mountId, String fullpath, int labelId) {
        String url = baseUrl + "/1/favorites/add_file";
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("token", getToken());
        params.put("mount_id", mountId);
        params.put("fullpath", fullpath);
        params.put("fav_id", labelId + "");
        params.put("sign", createSignature(params));

        return new RequestBuilder()
                .setParams(params)
                .setMethod(HttpMethod.POST)
                .setUrl(url)
                .setAuthRequired(true)
                .executeAsync(callback, 208, new ResultParser() {
                    @Override
                    public Object parse(Bundle results) {
                        return ResponseData.create(results);
                    }
                });
    }

    /**
     * Counterpart of addFavoriteFile with the same entries against the delete endpoint, reported
     * as action 209.
     */
    public AsyncTask deleteFavoriteFile(final ResponseCallback callback, String mountId, String fullpath, int labelId) {
        String url = baseUrl + "/1/favorites/del_file";
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("token", getToken());
        params.put("mount_id", mountId);
        params.put("fullpath", fullpath);
        params.put("fav_id", labelId + "");
        params.put("sign", createSignature(params));

        return new RequestBuilder()
                .setParams(params)
                .setMethod(HttpMethod.POST)
                .setUrl(url)
                .setAuthRequired(true)
                .executeAsync(callback, 209, new ResultParser() {
                    @Override
                    public Object parse(Bundle results) {
                        return ResponseData.create(results);
                    }
                });
    }

    /**
     * start and size are strings passed through unchanged; the files of one label are fetched and
     * parsed on the calling thread.
     */
    public FileListResponse getFavoriteFiles(int labelId, String start, String size) {
        String fileToFavorUrl = baseUrl + "/1/favorites/get_files";
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("token", getToken());
        params.put("start", start);
        params.put("size", size);
        params.put("fav_id", labelId + "");
        params.put("sign", createSignature(params));

        return FileListResponse.parseList(new RequestBuilder()
                .setParams(params)
                .setUrl(fileToFavorUrl)
                .setMethod(HttpMethod.GET)
                .setAuthRequired(true)
                .doRequest());
    }

    /**
     * Updates the name and colour of label labelId, which goes under id; the updated Label is
     * reported as action 211.
     */
    public AsyncTask setFavorites(final ResponseCallback callback, int labelId, String name, String color) {
        String favoriteUrl = baseUrl + "/1/favorites/set_favorites";
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("token", getToken());
        params.put("id", labelId + "");
        params.put("name", name);
        params.put("color", color);
        params.put("sign", createSignature(params));

        return new RequestBuilder()
                .setParams(params)
                .setMethod(HttpMethod.POST)
                .setUrl(favoriteUrl)
                .setAuthRequired(true)
                .executeAsync(callback, 211, new ResultParser() {
                    @Override
                    public Object parse(Bundle results) {
                        return Label.fromBundle(results);
                    }
                });
    }

    /**
     * Deletes label labelId; the raw ResponseData is reported as action 212.
     */
    public AsyncTask deleteFavorites(final ResponseCallback callback, int labelId) {

        String favoriteUrl = baseUrl + "/1/favorites/del_favorites";
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("token", getToken());
        params.put("id", labelId + "");
        params.put("sign", createSignature(params));

        return new RequestBuilder()
                .setParams(params)
                .setMethod(HttpMethod.POST)
                .setUrl(favoriteUrl)
                .setAuthRequired(true)
                .executeAsync(callback, 212, new ResultParser() {
                    @Override
                    public Object parse(Bundle results) {
                        return ResponseData.create(results);
                    }
                });
    }

    /**
     * All labels of the given type, parsed into LabelList and reported as action 214.
     */
    public AsyncTask getFavorites(final ResponseCallback callback, int type) {

        String getFavoritesUrl = baseUrl + "/1/favorites/get_favorites";
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("token", getToken());
        params.put("type", type + "");
        params.put("sign", createSignature(params));

        return new RequestBuilder()
                .setParams(params)
                .setMethod(HttpMethod.GET)
                .setUrl(getFavoritesUrl)
                .setAuthRequired(true)
                .executeAsync(callback, 214, new ResultParser() {
                    @Override
                    public Object parse(Bundle results) {
                        return LabelList.fromBundle(results);
                    }
                });
    }

    /**
     * Lists recycle-bin entries for a path with a GET; the parser receives the same path and mount
     * id and the result is reported as action 221.
     */
    public AsyncTask recycleFile(final ResponseCallback callback, final String path, final int mountId) {
        String url = baseUrl + "/1/file/recycle";
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("token", getToken());
        params.put("mount_id", String.valueOf(mountId));
        params.put("fullpath", path);
        params.put("sign", createSignature(params));

        return new RequestBuilder()
                .setParams(params)
                .setMethod(HttpMethod.GET)
                .setUrl(url)
                .setAuthRequired(true)
                .executeAsync(callback, 221, new ResultParser() {
                    @Override
                    public Object parse(Bundle results) {
                        return FileListResponse.parseListWithPath(results, path, mountId);
                    }
                });
    }

    /**
     * Restores from the recycle bin; the single fullpath goes under the plural key fullpaths, and
     * the raw ResponseData is reported as action 222.
     */
    public AsyncTask recoverFile(int mountId, String fullpath, final ResponseCallback callback) {
        String recoverUrl = baseUrl + "/1/file/recover";
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("token", getToken());
        params.put("fullpaths", fullpath);
        params.put("mount_id", mountId + "");
        params.put("sign", createSignature(params));

        return new RequestBuilder()
                .setParams(params)
                .setMethod(HttpMethod.POST)
                .setUrl(recoverUrl)
                .setAuthRequired(true)
                .executeAsync(callback, 222, new ResultParser() {
                    @Override
                    public Object parse(Bundle results) {
                        return ResponseData.create(results);
                    }
                });
    }

    /**
     * Deletes permanently with the same key layout as recoverFile; reported as action 223.
     */
    public AsyncTask deleteFileCompletely(int mountId, String fullpath, final ResponseCallback callback) {
        String delUrl = baseUrl + "/1/file/del_completely";
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("token", getToken());
        params.put("fullpaths", fullpath);
        params.put("mount_id", mountId + "");
        params.put("sign", createSignature(params));

        return new RequestBuilder()
                .setParams(params)
                .setMethod(HttpMethod.POST)
                .setUrl(delUrl)
                .setAuthRequired(true)
                .executeAsync(callback, 223, new ResultParser() {
                    @Override
                    public Object parse(Bundle results) {
                        return ResponseData.create(results);
                    }
                });
    }

    /**
     * Background wrapper around getLibraryInfo reporting action 164; offline with a callback it
     * reports null and 1.
     */
    public AsyncTask getLibraryInfoAsync(final int mountId, final int orgId, final ResponseCallback callback) {
        return new RequestBuilder().executeTask(new AsyncTask<String, Void, Object>() {
            @Override
            protected Object doInBackground(String[] params) {
                return runTask(params);
            }

            protected LibraryMember runTask(String... params) {
                return getLibraryInfo(mountId, orgId);
            }

            @Override
            protected void onPostExecute(Object result) {
                super.onPostExecute(result);
                if (callback != null) {
                    callback.onResult(164, result, -1);
                }
            }
        }, callback, 164);
    }

    /**
     * A positive mountId is sent as mount_id and orgId is ignored. Otherwise org_id is used. Only
     * one of the two is ever sent.
     */
    public LibraryMember getLibraryInfo(int mountId, int orgId) {
        String url = baseUrl + "/1/library/info";
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("token", getToken());
        if (mountId > 0) {
            params.put("mount_id", mountId + "");
        } else {
            params.put("org_id", orgId + "");
        }

        params.put("sign", createSignature(params));

        return LibraryMember.fromBundle(new RequestBuilder()
                .setParams(params)
                .setMethod(HttpMethod.GET)
                .setUrl(url)
                .setAuthRequired(true)
                .doRequest());
    }

    /**
     * The three library update calls share one endpoint and action 95, each sending only its own
     * changed field, so the action number alone does not tell the callback which field was
     * changed.
     */
    public AsyncTask updateLibraryLogo(final ResponseCallback callback, int libId, String logoClassName) {
        String url = baseUrl + "/1/library/update";
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("token", getToken());
        params.put("org_id", libId + "");
        params.put("logo", logoClassName);
        params.put("sign", createSignature(params));

        return new RequestBuilder()
                .setParams(params)
                .setMethod(HttpMethod.GET)
                .setUrl(url)
                .setAuthRequired(true)
                .executeAsync(callback, 95, new ResultParser() {
                    @Override
                    public Object parse(Bundle results) {
                        return LibraryMember.fromBundle(results);
                    }
                });
    }

    /**
     * Same request as updateLibraryLogo with name in place of logo.
     */
    public AsyncTask updateLibraryName(final ResponseCallback callback, int libId, String name) {
        String url = baseUrl + "/1/library/update";
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("token", getToken());
        params.put("org_id", libId + "");
        params.put("name", name);
        params.put("sign", createSignature(params));

        return new RequestBuilder()
                .setParams(params)
                .setMethod(HttpMethod.GET)
                .setUrl(url)
                .setAuthRequired(true)
                .executeAsync(callback, 95, new ResultParser() {
                    @Override
                    public Object parse(Bundle results) {
                        return LibraryMember.fromBundle(results);
                    }
                });
    }

    /**
     * Same request as updateLibraryLogo with description in place of logo.
     */
    public AsyncTask updateLibraryDescription(final ResponseCallback callback, int libId, String description) {
        String url = baseUrl + "/1/library/update";
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("token", getToken());
        params.put("org_id", libId + "");
        params.put("description", description);
        params.put("sign", createSignature(params));

        return new RequestBuilder()
                .setParams(params)
                .setMethod(HttpMethod.GET)
                .setUrl(url)
                .setAuthRequired(true)
                .executeAsync(callback, 95, new ResultParser() {
                    @Override
                    public Object parse(Bundle results) {
                        return LibraryMember.fromBundle(results);
                    }
                });
    }

    /**
     * notify and createLibrary go out as given under enable_publish_notice and enable_create_org,
     * together with group ids and phone. Reported as action 165.
     */
    public AsyncTask updateMember(int entId, String _memberId, String groupIds,
                                  int notify, int createLibrary, String phone,
                                  final ResponseCallback callback) {
        String url = baseUrl + "/1/contact/update_member";
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("token", getToken());
        params.put("ent_id", entId + "");
        params.put("_member_ids", _memberId);
        params.put("group_ids", groupIds);
        params.put("enable_publish_notice", notify + "");
        params.put("enable_create_org", createLibrary + "");
        params.put("member_phone", phone);
        params.put("sign", createSignature(params));

        return new RequestBuilder()
                .setParams(params)
                .setMethod(HttpMethod.POST)
                .setUrl(url)
                .setAuthRequired(true)
                .executeAsync(callback, 165, new ResultParser() {
                    @Override
                    public Object parse(Bundle results) {
                        return ResponseData.create(results);
                    }
                });
    }

    /**
     * Same endpoint as updateMember, sending only state for the given members; reported as action
     * 198.
     */
    public AsyncTask updateMemberState(int entId, String memberId, int state, final ResponseCallback callback) {
        String url = baseUrl + "/1/contact/update_member";
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("token", getToken());
        params.put("ent_id", entId + "");
        params.put("_member_ids", memberId);
        params.put("state", state + "");
        params.put("sign", createSignature(params));

        return new RequestBuilder()
                .setParams(params)
                .setMethod(HttpMethod.POST)
                .setUrl(url)
                .setAuthRequired(true)
                .executeAsync(callback, 198, new ResultParser() {
                    @Override
                    public Object parse(Bundle results) {
                        return ResponseData.create(results);
                    }
                });
    }

    /**
     * Sent as a GET; the member ids string goes under _member_ids. Reported as action 196.
     */
    public AsyncTask addGroupMember(int entId, int groupId, String _memberId,
                                    final ResponseCallback callback) {
        String url = baseUrl + "/1/contact/add_group_member";
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("token", getToken());
        params.put("ent_id", entId + "");
        params.put("group_id", groupId + "");
        params.put("_member_ids", _memberId);
        params.put("sign", createSignature(params));

        return new RequestBuilder()
                .setParams(params)
                .setMethod(HttpMethod.GET)
                .setUrl(url)
                .setAuthRequired(true)
                .executeAsync(callback, 196, new ResultParser() {
                    @Override
                    public Object parse(Bundle results) {
                        return ResponseData.create(results);
                    }
                });
    }

    /**
     * Mirror of addGroupMember against the remove endpoint, reported as action 197.
     */
    public AsyncTask removeGroupMember(int entId, int groupId, String _memberId,
                                       final ResponseCallback callback) {
        String url = baseUrl + "/1/contact/remove_group_member";
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("token", getToken());
        params.put("ent_id", entId + "");
        params.put("group_id", groupId + "");
        params.put("_member_ids", _memberId);
        params.put("sign", createSignature(params));

        return new RequestBuilder()
                .setParams(params)
                .setMethod(HttpMethod.GET)
                .setUrl(url)
                .setAuthRequired(true)
                .executeAsync(callback, 197, new ResultParser() {
                    @Override
                    public Object parse(Bundle results) {
                        return ResponseData.create(results);
                    }
                });
    }

    /**
     * Sent as a GET with a single member id under _member_id; reported as action 200.
     */
    public AsyncTask transferSuperAdmin(int entId, String _memberId,
                                        final ResponseCallback callback) {
        String url = baseUrl + "/1/contact/transfer_super_admin";
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("token", getToken());
        params.put("ent_id", entId + "");
        params.put("_member_id", _memberId);
        params.put("sign", createSignature(params));

        return new RequestBuilder()
                .setParams(params)
                .setMethod(HttpMethod.GET)
                .setUrl(url)
                .setAuthRequired(true)
                .executeAsync(callback, 200, new ResultParser() {
                    @Override
                    public Object parse(Bundle results) {
                        return ResponseData.create(results);
                    }
                });
    }

    /**
     * Renames a group; the parsed GroupData is reported as action 142.
     */
    public AsyncTask updateGroup(int entId, int groupId, String groupName,
                                 final ResponseCallback callback) {
        String url = baseUrl + "/1/contact/update_group";
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("token", getToken());
        params.put("ent_id", entId + "");
        params.put("group_id", groupId + "");
        params.put("name", groupName);
        params.put("sign", createSignature(params));

        return new RequestBuilder()
                .setParams(params)
                .setMethod(HttpMethod.POST)
                .setUrl(url)
                .setAuthRequired(true)
                .executeAsync(callback, 142, new ResultParser() {
                    @Override
                    public Object parse(Bundle results) {
                        return GroupData.parse(results);
                    }
                });
    }

    /**
     * Deletes a group; the parsed GroupData is reported as action 143.
     */
    public AsyncTask deleteGroup(int entId, int groupId, final ResponseCallback callback) {
        String url = baseUrl + "/1/contact/del_group";
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("token", getToken());
        params.put("ent_id", entId + "");
        params.put("group_id", groupId + "");
        params.put("sign", createSignature(params));

        return new RequestBuilder()
                .setParams(params)
                .setMethod(HttpMethod.POST)
                .setUrl(url)
                .setAuthRequired(true)
                .executeAsync(callback, 143, new ResultParser() {
                    @Override
                    public Object parse(Bundle results) {
                        return GroupData.parse(results);
                    }
                });
    }

    /**
     * The parent group id goes under group_id and the new name under name; the parsed GroupData is
     * reported as action 144.
     */
    public AsyncTask addGroup(int entId, int parentGroupId, String groupName, final ResponseCallback callback) {
        String url = baseUrl + "/1/contact/add_group";
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("token", getToken());
        params.put("ent_id", entId + "");
        params.put("group_id", parentGroupId + "");
        params.put("name", groupName);
        params.put("sign", createSignature(params));

        return new RequestBuilder()
                .setParams(params)
                .setMethod(HttpMethod.POST)
                .setUrl(url)
                .setAuthRequired(true)
                .executeAsync(callback, 144, new ResultParser() {
                    @Override
                    public Object parse(Bundle results) {
                        return GroupData.parse(results);
                    }
                });
    }

    /**
     * All member fields are in the signed map, including the password as given; the created member
     * is parsed as MemberData and reported as action 145.
     */
    public AsyncTask addMember(int entId, String memberName, String groupId, String email, String phone,
                               String password, int notify, int createLibrary,
                               final ResponseCallback callback) {
        String url = baseUrl + "/1/contact/add_member";
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("token", getToken());
        params.put("ent_id", entId + "");
        params.put("member_name", memberName);
        params.put("group_id", groupId);
        params.put("member_email", email);
        params.put("member_phone", phone);
        params.put("member_password", password);
        params.put("enable_publish_notice", notify + "");
        params.put("enable_create_org", createLibrary + "");
        params.put("sign", createSignature(params));

        return new RequestBuilder()
                .setParams(params)
                .setMethod(HttpMethod.POST)
                .setUrl(url)
                .setAuthRequired(true)
                .executeAsync(callback, 145, new ResultParser() {
                    @Override
                    public Object parse(Bundle results) {
                        return MemberData.create(results);
                    }
                });
    }

    /**
     * Looks up a member by email in an enterprise; the reply is parsed as MemberData and reported
     * as action 195.
     */
    public AsyncTask checkMemberExist(int entId, String email, final ResponseCallback callback) {
        String url = baseUrl + "/1/contact/check_exist_member";
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("token", getToken());
        params.put("ent_id", entId + "");
        params.put("member_email", email);
        params.put("sign", createSignature(params));

        return new RequestBuilder()
                .setParams(params)
                .setMethod(HttpMethod.GET)
                .setUrl(url)
                .setAuthRequired(true)
                .executeAsync(callback, 195, new ResultParser() {
                    @Override
                    public Object parse(Bundle results) {
                        return MemberData.create(results);
                    }
                });
    }

    /**
     * toMemberId is sent under _to_member_id alongside the ids being removed; reported as action
     * 146.
     */
    public AsyncTask removeMember(int entId, String memberIds, int toMemberId,
                                  final ResponseCallback callback) {
        String url = baseUrl + "/1/contact/remove_member";
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("token", getToken());
        params.put("ent_id", entId + "");
        params.put("_member_ids", memberIds);
        params.put("_to_member_id", toMemberId + "");
        params.put("sign", createSignature(params));

        return new RequestBuilder()
                .setParams(params)
                .setMethod(HttpMethod.POST)
                .setUrl(url)
                .setAuthRequired(true)
                .executeAsync(callback, 146, new ResultParser() {
                    @Override
                    public Object parse(Bundle results) {
                        return ResponseData.create(results);
                    }
                });
    }

    /**
     * dialogId is sent under value and logoColor under type; the parsed ShortCutsData is reported
     * as action 130.
     */
    public AsyncTask addShortcut(final ResponseCallback callback, int dialogId, int logoColor) {
        String url = baseUrl + "/1/member/add_shortcut";
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("token", getToken());
        params.put("value", dialogId + "");
        params.put("type", logoColor + "");
        params.put("sign", createSignature(params));

        return new RequestBuilder()
                .setParams(params)
                .setMethod(HttpMethod.POST)
                .setUrl(url)
                .setAuthRequired(true)
                .executeAsync(callback, 130, new ResultParser() {
                    @Override
                    public Object parse(Bundle results) {
                        return ShortCutsData.create(results);
                    }
                });
    }

    /**
     * Same entries as addShortcut against the delete endpoint, reported as action 131.
     */
    public AsyncTask deleteShortcut(final ResponseCallback callback, int dialogId, int logoColor) {

        String url = baseUrl + "/1/member/del_shortcut";
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("token", getToken());
        params.put("value", dialogId + "");
        params.put("type", logoColor + "");
        params.put("sign", createSignature(params));

        return new RequestBuilder()
                .setParams(params)
                .setMethod(HttpMethod.POST)
                .setUrl(url)
                .setAuthRequired(true)
                .executeAsync(callback, 131, new ResultParser() {
                    @Override
                    public Object parse(Bundle results) {
                        return ShortCutsData.create(results);
                    }
                });
    }

    /**
     * Passes an empty storage point, so getServers leaves that entry out of the request.
     */
    public ServerAddressListData getServersByType(String type) {
        return getServers(type, "");
    }

    /**
     * storage_point is added only when non-empty, and since it goes in before sign it is covered
     * by the signature only in that case.
     */
    public ServerAddressListData getServers(String type, String storagePoint) {
        String url = baseUrl + "/1/account/servers";
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("token", getToken());
        if (!TextUtils.isEmpty(storagePoint)) {
            params.put("storage_point", storagePoint);
        }
        params.put("type", type);
        params.put("sign", createSignature(params));

        return ServerAddressListData.fromBundle(new RequestBuilder()
                .setParams(params)
                .setUrl(url)
                .setMethod(HttpMethod.POST)
                .setAuthRequired(true)
                .doRequest());
    }

    /**
     * Plain GET of a caller-given URL with no parameters or headers, sent past RequestBuilder: no
     * URL check, no offline short-circuit and no 401 retry. The value 2000 is handed straight to
     * HttpUtils.sendRequest.
     */
    public CodeResult getRawData(String url) {
        Bundle results = HttpUtils.sendRequest(url, HttpMethod.GET, null, null, 2000);
        return CodeResult.fromBundle(results);
    }

    /**
     * Shortcut for the servers of type m-dialog.
     */
    public ServerAddressListData getDialogServers() {
        return getServersByType("m-dialog");
    }

    /**
     * Synchronous fetch of account settings. On a 200 reply it caches the preview setting and
     * replaces the shared FileTypeUtils.extensionMap, which every later file-type lookup then
     * uses.
     */
    public SettingListData getSettings() {
        String url = baseUrl + "/1/account/setting";
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("token", getToken());
        params.put("sign", createSignature(params));

        SettingListData settingListData = SettingListData.create(new RequestBuilder()
                .setParams(params)
                .setUrl(url)
                .setMethod(HttpMethod.GET)
                .setAuthRequired(true)
                .doRequest());
        // A failed parse or non-200 code leaves both the cached setting and the extension map as
        // they were.
        if (settingListData != null && settingListData.getCode() == 200) {
            CacheStorage.savePreviewSetting(settingListData);
            FileTypeUtils.extensionMap = settingListData.getPreviewArrayMap();
        }

        return settingListData;
    }

    /**
     * Multipart avatar upload on a bare AsyncTask, so there is no offline short-circuit; the
     * result is reported as action 106.
     */
    public AsyncTask uploadAvatarAsync(final ResponseCallback callback, final InputStream bis) {
        return new AsyncTask<String, Void, Object>() {
            @Override
            protected Object doInBackground(String[] params) {
                return runTask(params);
            }

            protected ResponseData runTask(String... params) {
                String uploadUrl = baseUrl + "/1/account/set_info";

                // Only the token is signed; the file part is not part of the signature.
                HashMap<String, String> signParams = new HashMap<String, String>();
                signParams.put("token", getToken());

                MultipartUploader uploader;
                ResponseData responseData = null;

                try {
                    // The stream is read into memory once because the retry needs a second copy of
                    // the bytes, and an InputStream can only be consumed once.
                    byte[] avatarBytes = FileTypeUtils.readBytes(bis);
                    uploader = new MultipartUploader(uploadUrl, "UTF-8");
                    uploader.addField("token", getToken());
                    uploader.addField("sign", createSignature(signParams));
                    uploader.addFile("file", new ByteArrayInputStream(avatarBytes), "avatar.png");

                    Bundle bundle = uploader.finish();
                    responseData = ResponseData.create(bundle);
                    // An unparsable reply ends the task with null and no retry.
                    if (responseData == null) {
                        return null;
                    }

                    // token expired: refresh it and upload once more
                    if (responseData.getCode() == 401) {
                        refreshToken();
                        // The token field is updated in signParams before re-signing, so the
                        // signature and the form field carry the same new token.
                        signParams.put("token", getToken());
                        uploader = new MultipartUploader(uploadUrl, "UTF-8");
                        uploader.addField("token", getToken());
                        uploader.addField("sign", createSignature(signParams));
                        uploader.addFile("file", new ByteArrayInputStream(avatarBytes), "avatar.png");
                        bundle = uploader.finish();
                        return ResponseData.create(bundle);
                    }
                } catch (IOException e) {
                }

                // Reached for any reply other than 401, and after an IOException, in which case it
                // holds whatever was set before the exception: null if that came before the first
                // reply was parsed.
                return responseData;
            }

            @Override
            protected void onPostExecute(Object result) {
                super.onPostExecute(result);
                if (callback != null) {
                    callback.onResult(106, result, -1);
                }
            }
        }.execute("");
    }

    /**
     * Sends the device id and state as given; the raw ResponseData is reported as action 160.
     */
    public AsyncTask toggleDevice(final ResponseCallback callback, int deviceId, int state) {
        String url = baseUrl + "/1/account/toggle_device";
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("token", getToken());
        params.put("device_id", deviceId + "");
        params.put("state", state + "");
        params.put("sign", createSignature(params));

        return new RequestBuilder()
                .setParams(params)
                .setMethod(HttpMethod.POST)
                .setUrl(url)
                .setAuthRequired(true)
                .executeAsync(callback, 160, new ResultParser() {
                    @Override
                    public Object parse(Bundle results) {
                        return ResponseData.create(results);
                    }
                });
    }

    /**
     * Removes one device; reported as action 161.
     */
    public AsyncTask deleteDevice(final ResponseCallback callback, int deviceId) {
        String url = baseUrl + "/1/account/del_device";
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("token", getToken());
        params.put("device_id", deviceId + "");
        params.put("sign", createSignature(params));

        return new RequestBuilder()
                .setParams(params)
                .setMethod(HttpMethod.POST)
                .setUrl(url)
                .setAuthRequired(true)
                .executeAsync(callback, 161, new ResultParser() {
                    @Override
                    public Object parse(Bundle results) {
                        return ResponseData.create(results);
                    }
                });
    }

    /**
     * Sends the state for new devices as given; reported as action 162.
     */
    public AsyncTask disableNewDevice(final ResponseCallback callback, int state) {
        String url = baseUrl + "/1/account/disable_new_device";
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("token", getToken());
        params.put("state", state + "");
        params.put("sign", createSignature(params));

        return new RequestBuilder()
                .setParams(params)
                .setMethod(HttpMethod.POST)
                .setUrl(url)
                .setAuthRequired(true)
                .executeAsync(callback, 162, new ResultParser() {
                    @Override
                    public Object parse(Bundle results) {
                        return ResponseData.create(results);
                    }
                });
    }

    /**
     * Goes to passportHost, unsigned and without a token, and is not auth-required; the raw
     * ResponseData is reported as action 110.
     */
    public AsyncTask findPassword(final ResponseCallback callback, String email) {
        String url = VelvovikConfig.urlScheme + VelvovikConfig.passportHost + "/account/findpassword";
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("email", email);

        return new RequestBuilder()
                .setParams(params)
                .setMethod(HttpMethod.POST)
                .setUrl(url)
                .executeAsync(callback, 110, new ResultParser() {
                    @Override
                    public Object parse(Bundle results) {
                        return ResponseData.create(results);
                    }
                });
    }

    /**
     * Creates an account (no token; signed with the client secret) and reports action 109 with a
     * ResponseData; the caller signs in with the same name and password afterwards.
     */
    public AsyncTask register(final ResponseCallback callback, String username, String email, String password) {
        String url = baseUrl + "/1/account/register";
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("username", username);
        params.put("email", email);
        params.put("password", password);
        params.put("client_id", VelvovikConfig.clientId);
        params.put("sign", createSignature(params));

        return new RequestBuilder()
                .setParams(params)
                .setMethod(HttpMethod.POST)
                .setUrl(url)
                .executeAsync(callback, 109, new ResultParser() {
                    @Override
                    public Object parse(Bundle results) {
                        return ResponseData.create(results);
                    }
                });
    }

    /**
     * The member's notices changed since dateline (0 for all), newest first, reported as action 91
     * with a library MessageListData.
     */
    public AsyncTask getNotices(final ResponseCallback callback, long dateline) {
        String url = baseUrl + "/1/account/messages";
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("dateline", String.valueOf(dateline));
        params.put("token", getToken());
        params.put("sign", createSignature(params));

        return new RequestBuilder()
                .setParams(params)
                .setMethod(HttpMethod.GET)
                .setUrl(url)
                .setAuthRequired(true)
                .executeAsync(callback, 91, new ResultParser() {
                    @Override
                    public Object parse(Bundle results) {
                        return com.velvovik.library.data.MessageListData.create(results);
                    }
                });
    }

    /**
     * Marks one notice read (action 93 with a ResponseData).
     */
    public AsyncTask markNoticeRead(final ResponseCallback callback, String noticeId) {
        String url = baseUrl + "/1/account/read_message";
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("id", noticeId);
        params.put("token", getToken());
        params.put("sign", createSignature(params));

        return new RequestBuilder()
                .setParams(params)
                .setMethod(HttpMethod.POST)
                .setUrl(url)
                .setAuthRequired(true)
                .executeAsync(callback, 93, new ResultParser() {
                    @Override
                    public Object parse(Bundle results) {
                        return ResponseData.create(results);
                    }
                });
    }

    /**
     * Answers a notice with text, in the discussion of the notice's library mountId; reported as
     * action 93 with a ResponseData whose obj is the notice id.
     */
    public AsyncTask replyNotice(final ResponseCallback callback, final String noticeId, int mountId, String content) {
        String url = baseUrl + "/1/account/reply_message";
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("id", noticeId);
        params.put("mount_id", String.valueOf(mountId));
        params.put("content", content);
        params.put("token", getToken());
        params.put("sign", createSignature(params));

        return new RequestBuilder()
                .setParams(params)
                .setMethod(HttpMethod.POST)
                .setUrl(url)
                .setAuthRequired(true)
                .executeAsync(callback, 93, new ResultParser() {
                    @Override
                    public Object parse(Bundle results) {
                        ResponseData data = ResponseData.create(results);
                        if (data != null) {
                            data.setObj(noticeId);
                        }
                        return data;
                    }
                });
    }

    /**
     * Carries out the option of a notice named by its type (accepting or refusing what the notice
     * asks); reported as action 93 with a ResponseData whose obj is the notice id.
     */
    public AsyncTask handleNoticeOption(final ResponseCallback callback, final String noticeId, String optionType) {
        String url = baseUrl + "/1/account/handle_message";
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("id", noticeId);
        params.put("type", optionType);
        params.put("token", getToken());
        params.put("sign", createSignature(params));

        return new RequestBuilder()
                .setParams(params)
                .setMethod(HttpMethod.POST)
                .setUrl(url)
                .setAuthRequired(true)
                .executeAsync(callback, 93, new ResultParser() {
                    @Override
                    public Object parse(Bundle results) {
                        ResponseData data = ResponseData.create(results);
                        if (data != null) {
                            data.setObj(noticeId);
                        }
                        return data;
                    }
                });
    }

    /**
     * entType 1 sends fullpath unchanged; any other type sends CloudUtils.convertPath(fullpath).
     * The parser still receives the unconverted fullpath along with entType, withFolder and
     * object, and the result is reported as action 124.
     */
    public AsyncTask listFilesAsync(final ResponseCallback callback, final int mountId,
                                    final String fullpath, final int entType, final int withFolder, final Object object) {

        String path;
        if (entType == 1) {
            path = fullpath;
        } else {
            path = CloudUtils.convertPath(fullpath);
        }

        String url = baseUrl + "/1/file/ls";
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("mount_id", String.valueOf(mountId));
        params.put("fullpath", path);
        params.put("token", getToken());
        params.put("size", "-1");
        params.put("sign", createSignature(params));

        return new RequestBuilder()
                .setParams(params)
                .setMethod(HttpMethod.GET)
                .setUrl(url)
                .setAuthRequired(true)
                .executeAsync(callback, 124, new ResultParser() {
                    @Override
                    public Object parse(Bundle results) {
                        return new FileListResult(results, mountId, fullpath, entType, withFolder, object);
                    }
                });
    }

    /**
     * Synchronous listing with size -1; unlike listFilesPage the result is a FileListResult built
     * straight from the Bundle.
     */
    public FileListResult listFiles(int mountId, String relatedPath) {
        String url = baseUrl + "/1/file/ls";
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("mount_id", String.valueOf(mountId));
        params.put("fullpath", relatedPath);
        params.put("token", getToken());
        params.put("size", "-1");
        params.put("sign", createSignature(params));

        Bundle results = new RequestBuilder()
                .setParams(params)
                .setUrl(url)
                .setMethod(HttpMethod.GET)
                .setAuthRequired(true)
                .doRequest();

        return new FileListResult(results);
    }

    /**
     * Synchronous listing that asks for up to 10000 entries and parses them against the given path
     * and mount.
     */
    public FileListResponse listFilesPage(int mountId, String relatedPath) {
        String url = baseUrl + "/1/file/ls";
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("mount_id", String.valueOf(mountId));
        params.put("fullpath", relatedPath);
        params.put("token", getToken());
        params.put("size", "10000");
        params.put("sign", createSignature(params));

        Bundle results = new RequestBuilder()
                .setParams(params)
                .setUrl(url)
                .setMethod(HttpMethod.GET)
                .setAuthRequired(true)
                .doRequest();

        return FileListResponse.parseListWithPath(results, relatedPath, mountId);
    }

    /**
     * Same listing as listFilesPage with dialog_id and message_id added to the signed map.
     */
    public FileListResponse listFilesByDialog(int mountId, String relatedPath, String dialogId, String msgId) {
        String url = baseUrl + "/1/file/ls";
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("mount_id", String.valueOf(mountId));
        params.put("fullpath", relatedPath);
        params.put("dialog_id", dialogId);
        params.put("message_id", msgId);
        params.put("token", getToken());
        params.put("size", "10000");
        params.put("sign", createSignature(params));

        Bundle results = new RequestBuilder()
                .setParams(params)
                .setUrl(url)
                .setMethod(HttpMethod.GET)
                .setAuthRequired(true)
                .doRequest();
        return FileListResponse.parseListWithPath(results, relatedPath, mountId);
    }

    /**
     * Copies the selected files to a target mount and path; the raw ResponseData is reported as
     * action 112.
     */
    public AsyncTask copyFiles(final ResponseCallback callback, int mountId, ArrayList<FileItem2> selectedFiles,
                               int targetMountId, String targetFullPath) {
        String url = baseUrl + "/1/file/copy";

        String pathes = "";
        for (FileItem2 file : selectedFiles) {
            pathes += "|" + file.getFullPath();
        }

        // The loop puts a bar before every path, e.g. a/x and b/y give |a/x|b/y, and substring(1)
        // drops the first bar to leave a/x|b/y. An empty list makes substring(1) throw
        // StringIndexOutOfBoundsException.
        String filePaths = pathes.substring(1);
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("mount_id", String.valueOf(mountId));
        params.put("fullpaths", filePaths);
        params.put("target_mount_id", String.valueOf(targetMountId));
        params.put("target_fullpath", targetFullPath);
        params.put("token", getToken());
        params.put("sign", createSignature(params));

        return new RequestBuilder()
                .setParams(params)
                .setMethod(HttpMethod.POST)
                .setUrl(url)
                .setAuthRequired(true)
                .executeAsync(callback, 112, new ResultParser() {
                    @Override
                    public Object parse(Bundle results) {
                        return ResponseData.create(results);
                    }
                });

    }

    /**
     * Same path joining and empty-list behaviour as copyFiles, against the move endpoint; reported
     * as action 113.
     */
    public AsyncTask moveFiles(final ResponseCallback callback, int mountId,
                               ArrayList<FileItem2> selectedFiles,
                               int targetMountId, String targetFullPath) {
        String url = baseUrl + "/1/file/move";

        String pathes = "";
        for (FileItem2 file : selectedFiles) {
            pathes += "|" + file.getFullPath();
        }

        String filePaths = pathes.substring(1);
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("mount_id", String.valueOf(mountId));
        params.put("fullpaths", filePaths);
        params.put("target_mount_id", String.valueOf(targetMountId));
        params.put("target_fullpath", targetFullPath);
        params.put("token", getToken());
        params.put("sign", createSignature(params));

        return new RequestBuilder()
                .setParams(params)
                .setMethod(HttpMethod.POST)
                .setUrl(url)
                .setAuthRequired(true)
                .executeAsync(callback, 113, new ResultParser() {
                    @Override
                    public Object parse(Bundle results) {
                        return ResponseData.create(results);
                    }
                });
    }

    /**
     * Results are parsed with an empty path and mount 0 rather than a specific folder; reported as
     * action 116.
     */
    public AsyncTask searchFiles(final ResponseCallback callback, String keyword, int mountId) {
        String url = baseUrl + "/2/file/search";
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("token", getToken());
        params.put("keyword", keyword);
        params.put("mount_id", String.valueOf(mountId));
        params.put("sign", createSignature(params));

        return new RequestBuilder()
                .setParams(params)
                .setMethod(HttpMethod.GET)
                .setUrl(url)
                .setAuthRequired(true)
                .executeAsync(callback, 116, new ResultParser() {
                    @Override
                    public Object parse(Bundle results) {
                        return FileListResponse.parseListWithPath(results, "", 0);
                    }
                });

    }

    /**
     * Post-sign-in setup on the calling thread. The account is fetched first, and the session
     * fetches run only after a 200 reply. Returns false on any failure; a ServerException message
     * is logged first.
     */
    public boolean initAccount() {
        AccountInfoData accountInfo = this.fetchAccountInfo(AppController.getContext());

        if (accountInfo == null || accountInfo.getCode() != 200) {
            return false;
        }

        try {
            initSessionData();
        } catch (ServerException e) {
            AppLog.logError(TAG, e.getErrorMessage());
            return false;
        }
        return true;
    }

    /**
     * Throws ServerException when the mount list is missing or not 200; otherwise syncs the mounts
     * into the database and then publishes the libraries.
     */
    public void initEntInfo() throws ServerException {
        LibraryMemberList libMembers = this.getMountInfo();
        if (libMembers == null) {
            throw new ServerException("intEnt fail");
        } else if (libMembers.getCode() != 200) {
            throw new ServerException("intEnt fail");
        }

        MountDataBaseManager.getInstance().syncMounts(libMembers.getMembers());
        MountDataBaseManager.getInstance().publishLibraries();
    }

    /**
     * Throws ServerException for a missing or non-200 reply. Otherwise it syncs the enterprises
     * and publishes the libraries, then for each enterprise fetches its classes and saves them as
     * JSON in preferences under that enterprise id.
     */
    public void initEnterprises() throws ServerException {
        EnterpriseList enterpriseList = getEntInfo();
        if (enterpriseList == null) {
            throw new ServerException("intEnt fail");
        } else if (enterpriseList.getCode() != 200) {
            throw new ServerException("intEnt fail");
        }

        MountDataBaseManager.getInstance().syncEnts(enterpriseList.getEnterprises());
        MountDataBaseManager.getInstance().publishLibraries();

        ArrayList<EnterpriseInfo> enterpriseInfos = enterpriseList.getEnterprises();
        Gson gson = new Gson();

        // A null enterprise list skips the per-enterprise class fetches.
        if (enterpriseInfos != null) {
            for (EnterpriseInfo enterpriseInfo : enterpriseInfos) {
                OrgIdList orgIdList = this.getClasses(enterpriseInfo.getEntId());
                orgIdList.setTotal(enterpriseInfo.getEntId());
                String json = gson.toJson(orgIdList);
                VelvovikConfig.saveSortList(GKApplication.getInstance(), enterpriseInfo.getEntId(), json);
            }
        }
    }

    /**
     * Caches the logo list only on a 200 reply; otherwise it throws, which stops initSessionData
     * before the later steps.
     */
    public void initLibraryLogos() throws ServerException {
        LibLogoListData logoListData = getLibraryLogos();
        if (logoListData == null) {
            throw new ServerException("initLibLogList fail");
        } else if (logoListData.getCode() != 200) {
            throw new ServerException("initLibLogList fail");
        }

        CacheStorage.saveLogos(logoListData);
    }

    /**
     * Caches the source settings only on a 200 reply; otherwise it throws with the same message
     * text as initLibraryLogos.
     */
    public void initSourceConfig() throws ServerException {
        ClientSettingData clientSettingData = getSourceConfig();
        if (clientSettingData == null) {
            throw new ServerException("initLibLogList fail");
        } else if (clientSettingData.getCode() != 200) {
            throw new ServerException("initLibLogList fail");
        }

        CacheStorage.saveSources(clientSettingData);
    }

    /**
     * Runs in order: mounts, enterprises, logos, shortcuts, then source config. The first
     * ServerException stops the rest, while initShortcuts never throws, so a shortcut failure does
     * not block the source config step.
     */
    private void initSessionData() throws ServerException {
        this.initEntInfo();
        this.initEnterprises();
        this.initLibraryLogos();
        this.initShortcuts();

        // An empty source name skips the source config request entirely.
        if (!TextUtils.isEmpty(VelvovikConfig.sourceName)) {
            this.initSourceConfig();
        }
    }

    /**
     * Saves shortcuts only for a parsed 200 reply; any other outcome is silently ignored and
     * nothing is thrown.
     */
    public void initShortcuts() {
        ShortCutsListData shortCutsListData = this.getShortcuts();
        if (shortCutsListData != null && shortCutsListData.getCode() == 200) {
            MountDataBaseManager.getInstance().saveShortCutsList(shortCutsListData.getRawJson());
        }
    }

    /**
     * Background wrapper around lockFile reporting action 120; offline with a callback it reports
     * null and 1.
     */
    public AsyncTask lockFileAsync(final String fullpath, final int mountId, final FileItem2 item, final ResponseCallback callback) {
        return new RequestBuilder().executeTask(new AsyncTask<String, Void, Object>() {
            @Override
            protected Object doInBackground(String[] params) {
                return runTask(params);
            }

            protected ResponseData runTask(String... params) {
                return lockFile(fullpath, mountId, item);
            }

            @Override
            protected void onPostExecute(Object result) {
                super.onPostExecute(result);
                if (callback != null) {
                    callback.onResult(120, result, -1);
                }
            }
        }, callback, 120);
    }

    /**
     * Toggles the lock: an item whose getLock() is above 0 sends unlock, otherwise lock, e.g.
     * getLock() 0 sends lock. The item is attached to the result so the callback gets back the
     * item it acted on. Returns null when the reply cannot be parsed.
     */
    public ResponseData lockFile(String fullpath, int mountId, FileItem2 item) {
        String url = baseUrl + "/1/file/lock";
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("fullpath", fullpath);
        params.put("mount_id", mountId + "");
        params.put("lock", item.getLock() > 0 ? "unlock" : "lock");
        params.put("token", getToken());
        params.put("sign", createSignature(params));

        ResponseData responseData = ResponseData.create(new RequestBuilder()
                .setParams(params)
                .setUrl(url)
                .setMethod(HttpMethod.POST)
                .setAuthRequired(true)
                .doRequest());
        if (responseData == null) {
            return null;
        }
        responseData.setObj(item);

        return responseData;
    }

    /**
     * Returns null without sending anything when no token is available from memory or preferences.
     */
    public OrgIdList getClasses(int entId) {
        if (!TextUtils.isEmpty(getToken())) {
            String url = baseUrl + "/1/class/classes";
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("token", getToken());
            params.put("ent_id", String.valueOf(entId));
            params.put("sign", createSignature(params));

            return OrgIdList.fromBundle(new RequestBuilder()
                    .setParams(params)
                    .setUrl(url)
                    .setMethod(HttpMethod.GET)
                    .setAuthRequired(true)
                    .doRequest());
        }

        return null;
    }

    /**
     * Asks whether a hash exists in a mount; the parser builds a FileListResult with no path and
     * withFolder 0, reported as action 123.
     */
    public AsyncTask checkFileExistAsync(String filehash, final int mountId, final int entType, final ResponseCallback callback) {

        String url = baseUrl + "/2/file/exist";
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("hash", filehash);
        params.put("mount_id", "" + mountId);
        params.put("token", getToken());
        params.put("sign", createSignature(params));

        return new RequestBuilder()
                .setParams(params)
                .setMethod(HttpMethod.POST)
                .setUrl(url)
                .setAuthRequired(true)
                .executeAsync(callback, 123, new ResultParser() {
                    @Override
                    public Object parse(Bundle results) {
                        return new FileListResult(results, mountId, null, entType, 0, null);
                    }
                });
    }

    /**
     * Sends path, mount and hid to the revert endpoint; the raw ResponseData is reported as action
     * 121.
     */
    public AsyncTask revertFile(String fullpath, int mountId, String hid, final ResponseCallback callback) {
        String url = baseUrl + "/2/file/revert";
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("fullpath", fullpath);
        params.put("mount_id", mountId + "");
        params.put("hid", hid);
        params.put("token", getToken());
        params.put("sign", createSignature(params));

        return new RequestBuilder()
                .setParams(params)
                .setMethod(HttpMethod.POST)
                .setUrl(url)
                .setAuthRequired(true)
                .executeAsync(callback, 121, new ResultParser() {
                    @Override
                    public Object parse(Bundle results) {
                        return ResponseData.create(results);
                    }
                });
    }

    /**
     * Exchange-token grant with no user name or password.
     */
    public AsyncTask exchangeTokenAsync(String exchangeToken, String clientId,
                                        String clientCookie, ResponseCallback callback,
                                        boolean isShouldSaveData) {
        return requestExchangeToken(exchangeToken, null, null, clientId, clientCookie, callback, isShouldSaveData);
    }

    /**
     * Same grant with user name and password in place of an exchange token.
     */
    public AsyncTask loginWithPasswordAsync(String email, String password, String clientId, String clientCookie,
                                            ResponseCallback callback, boolean isShouldSaveData) {
        return requestExchangeToken(null, email, password, clientId, clientCookie, callback, isShouldSaveData);
    }

    /**
     * Not auth-required. exchange_token is sent only when non-empty, and username and password
     * only when both are non-empty; a call with neither sends just grant type, domain, auth and
     * client id. Tokens from the reply are kept only when isShouldSaveData is true and, because
     * this happens in the parser, only when a callback was given. Reported as action 4.
     */
    private AsyncTask requestExchangeToken(String exchange, String email, String password, String clientId, String clientCookie,
                                           final ResponseCallback callback, final boolean isShouldSaveData) {
        String url = oauthUrl;
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("grant_type", "exchange_token");
        if (!TextUtils.isEmpty(exchange)) {
            params.put("exchange_token", exchange);
        }

        if (!TextUtils.isEmpty(email) && !TextUtils.isEmpty(password)) {
            params.put("username", email);
            // The password is passed through EncodeUtils.encode before sign, so the signature
            // covers the encoded form.
            params.put("password", EncodeUtils.encode(password.getBytes()));
        }
        params.put("domain", clientId);
        params.put("auth", clientCookie);
        params.put("client_id", VelvovikConfig.clientId);
        params.put("sign", createSignature(params));

        return new RequestBuilder()
                .setParams(params)
                .setUrl(url)
                .setMethod(HttpMethod.POST)
                .executeAsync(callback, 4, new ResultParser() {
                    @Override
                    public Object parse(Bundle results) {
                        OauthData oauthData = OauthData.fromBundle(results);
                        if (oauthData != null && isShouldSaveData) {
                            accessToken = oauthData.getAccessToken();
                            refreshTokenValue = oauthData.getRefreshToken();
                            expireTime = oauthData.getDateline();
                        }
                        return oauthData;
                    }
                });
    }

    /**
     * Builds a signed URL from the VelvovikConfig.ssoUrlFormat format. Arguments in order: scheme,
     * encoded path, token, timestamp, n and encoded signature. n is random in 0..65534. Returns ""
     * when no token can be obtained, even after a refresh.
     */
    public String getSignedUrl(String path, boolean isHttps) {
        String url = "";
        Random r = new Random();
        int n = r.nextInt(0x0000FFFF);
        long t = TextFormatter.getTimestamp();

        // Checks the field rather than getToken, so a token held only in preferences is not loaded
        // here; refreshToken is tried instead, and if it leaves the field null the result is the
        // empty string.
        if (accessToken == null) {
            refreshToken();
        }

        if (accessToken != null) {
            // The signature covers the raw path, while the formatted URL carries the encoded path
            // and the encoded signature.
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("url", path);
            params.put("n", "" + n);
            params.put("t", "" + t);
            params.put("token", accessToken);
            url = String.format(VelvovikConfig.ssoUrlFormat, isHttps ? "https://" : "http://", EncodeUtils.encode(path),
                    accessToken, "" + t, n, EncodeUtils.encode(createSignature(params)));
        }

        return url;
    }

    /**
     * Creates a share link. An empty path returns null without any callback; a trailing slash is
     * stripped, e.g. docs/ becomes docs. Optional entries: startline only for a non-empty
     * startTime, keep only when isKeep > 0, access_limit only when downloadNum >= 0, so -1 leaves
     * the download limit unsent. Reported as action 118.
     */
    public AsyncTask createFileLink(final ResponseCallback callback, int selectedEntId,
                                    FileItem2 selectedFile, String startTime, String stopTime,
                                    String auth, String password, String scope, int isKeep,
                                    int downloadNum) {

        String selectedPath = selectedFile.getFullPath();
        if (TextUtils.isEmpty(selectedPath)) {
            return null;
        } else if (selectedPath.endsWith("/")) {
            selectedPath = selectedPath.substring(0, selectedPath.length() - 1);
        }

        String shareUrl = baseUrl + "/1/file/create_file_link";
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("mount_id", "" + selectedFile.getMountId());
        params.put("fullpath", selectedPath);
        if (!TextUtils.isEmpty(startTime)) {
            params.put("startline", startTime);
        }
        params.put("deadline", stopTime);
        params.put("auth", auth);
        params.put("password", password);
        params.put("scope", scope);
        params.put("token", getToken());
        if (isKeep > 0) {
            params.put("keep", isKeep + "");
        }
        if (downloadNum >= 0) {
            params.put("access_limit", downloadNum + "");
        }
        params.put("sign", createSignature(params));

        final FileItem2 finalSelectedFile = selectedFile;
        return new RequestBuilder()
                .setParams(params)
                .setMethod(HttpMethod.POST)
                .setUrl(shareUrl)
                .setAuthRequired(true)
                .executeAsync(callback, 118, new ResultParser() {
                    @Override
                    public Object parse(Bundle results) {
                        return ShareLinkData.fromBundle(results, selectedEntId, finalSelectedFile);
                    }
                });
    }

    public FileListResponse getLastVisitFiles(int entId, String start, String size) {
        String lastVisitsUrl = baseUrl + "/1/member/last_visit";
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("token", getToken());
        params.put("sign", createSignature(params));

        return FileListResponse.parseListFromBundle(new RequestBuilder()
                .setParams(params)
                .setUrl(lastVisitsUrl)
                .setMethod(HttpMethod.GET)
                .setAuthRequired(true)
                .doRequest());
    }

    /**
     * The URL comes from the caller rather than baseUrl; lastDatelineTime goes under dateline, and
     * the reply is parsed into DialogList on the calling thread.
     */
    public DialogList getDialogList(String url, long lastDatelineTime) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("dateline", lastDatelineTime + "");
        params.put("token", getToken());
        params.put("sign", createSignature(params));

        return DialogList.fromBundle(new RequestBuilder()
                .setParams(params)
                .setUrl(url)
                .setMethod(HttpMethod.GET)
                .setAuthRequired(true)
                .doRequest());
    }

    /**
     * Same request shape as getDialogList, parsed into read statuses.
     */
    public DialogReadStatusListResult getDialogUpdates(String url, long lastCheckingTime) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("dateline", lastCheckingTime + "");
        params.put("token", getToken());
        params.put("sign", createSignature(params));

        return DialogReadStatusListResult.parseResponse(new RequestBuilder()
                .setParams(params)
                .setUrl(url)
                .setMethod(HttpMethod.GET)
                .setAuthRequired(true)
                .doRequest());
    }

    public DialogSettingListResult getDialogSettings(String url, long lastCheckingTime) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("dateline", lastCheckingTime + "");
        params.put("token", getToken());
        params.put("sign", createSignature(params));

        Bundle results = new RequestBuilder()
                .setParams(params)
                .setUrl(url)
                .setMethod(HttpMethod.GET)
                .setAuthRequired(true)
                .doRequest();
        // The raw result Bundle is logged at warn level before parsing.
        AppLog.logWarn(TAG, "getDialogsSetting:" + results.toString());

        return DialogSettingListResult.parseResponse(results);
    }

    /**
     * filter is 1 when withFolders is true and 0 otherwise; the reply is parsed against
     * relatedPath on the calling thread.
     */
    public FileListResult2 getFileChanges(String url, String relatedPath,
                                          long lastCheckingTime, int start, String size,
                                          boolean withFolders) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("dateline", lastCheckingTime + "");
        params.put("size", start + "");
        params.put("direction", size + "");
        params.put("filter", (withFolders ? 1 : 0) + "");
        params.put("token", getToken());
        params.put("sign", createSignature(params));

        return FileListResult2.parseFileListWithPath(new RequestBuilder()
                .setParams(params)
                .setUrl(url)
                .setMethod(HttpMethod.GET)
                .setAuthRequired(true)
                .doRequest(), relatedPath);
    }

    /**
     * Variant keyed by from_dateline with an explicit size, parsed against relatedPath.
     */
    public FileListResult2 getFileChangesSince(String url, String relatedPath, long since, int size) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("from_dateline", since + "");
        params.put("size", "" + size);
        params.put("token", getToken());
        params.put("sign", createSignature(params));

        Bundle response = new RequestBuilder()
                .setParams(params)
                .setUrl(url)
                .setMethod(HttpMethod.GET)
                .setAuthRequired(true)
                .doRequest();
        return FileListResult2.parseFileListWithPath(response, relatedPath);
    }

    /**
     * Background wrapper around getFileChanges reporting action 187; offline with a callback it
     * reports null and 1.
     */
    public AsyncTask getFileChangesAsync(final String url, final String relatedPath,
                                         final long lastCheckingTime, final int start, final String size,
                                         final boolean withFolders,
                                         final ResponseCallback callback) {
        return new RequestBuilder().executeTask(new AsyncTask<String, Void, Object>() {
            @Override
            protected Object doInBackground(String[] params) {
                return runTask(params);
            }

            protected FileListResult2 runTask(String... params) {
                return getFileChanges(url, relatedPath, lastCheckingTime, start, size, withFolders);
            }

            @Override
            protected void onPostExecute(Object result) {
                super.onPostExecute(result);
                if (callback != null) {
                    callback.onResult(187, result, -1);
                }
            }
        }, callback, 187);
    }

    public AsyncTask getFileDetailAsync(String url, final String id, final ResponseCallback callback) {
        // The id becomes the last path segment, e.g. a url ending in /dialogs with id 42 becomes
        // /dialogs/42; dateline is the current time in milliseconds. The parsed Dialog2 is
        // reported as action 136.
        url = url + "/" + id;
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("dateline", System.currentTimeMillis() + "");
        params.put("token", getToken());
        params.put("sign", createSignature(params));

        return new RequestBuilder()
                .setParams(params)
                .setUrl(url)
                .setMethod(HttpMethod.GET)
                .setAuthRequired(true)
                .executeAsync(callback, 136, new ResultParser() {
                    @Override
                    public Object parse(Bundle results) {
                        return Dialog2.fromBundle(results, id);
                    }
                });
    }

    /**
     * The message goes through MessageFormatter before sign, so the signature covers the formatted
     * text. Reported as action 185.
     */
    public AsyncTask addRemark(final int mountId, final String relatedPath,
                               String fileHash, long fileSize, String msg,
                               final ResponseCallback callback) {

        String url = baseUrl + "/2/file/add_remark";
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("token", getToken());
        params.put("mount_id", mountId + "");
        params.put("fullpath", relatedPath);
        params.put("filehash", fileHash);
        params.put("filesize", String.valueOf(fileSize));
        params.put("message", MessageFormatter.format(msg));
        params.put("sign", createSignature(params));

        return new RequestBuilder()
                .setParams(params)
                .setMethod(HttpMethod.POST)
                .setUrl(url)
                .setAuthRequired(true)
                .executeAsync(callback, 185, new ResultParser() {
                    @Override
                    public Object parse(Bundle results) {
                        return ResponseData.create(results);
                    }
                });
    }

    /**
     * Only the first page (start 0) is written to CacheStorage, and only when a callback was
     * given, since executeAsync runs the parser only then. Reported as action 186.
     */
    public AsyncTask getRemarks(final int mountId, final int entType, final String relatedPath,
                                final int start, int size, final ResponseCallback callback) {

        String url = baseUrl + "/2/file/remark";
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("token", getToken());
        params.put("mount_id", mountId + "");
        params.put("fullpath", relatedPath);
        params.put("start", start + "");
        params.put("size", size + "");
        params.put("sign", createSignature(params));

        return new RequestBuilder()
                .setParams(params)
                .setMethod(HttpMethod.GET)
                .setUrl(url)
                .setAuthRequired(true)
                .executeAsync(callback, 186, new ResultParser() {
                    @Override
                    public Object parse(Bundle results) {
                        MessageListData data = MessageListData.parse(results, entType);
                        if (start == 0) {
                            CacheStorage.saveFileRemarks(data);
                        }
                        return data;
                    }
                });
    }

    /**
     * msgUrl is used as the complete URL and content goes through MessageFormatter; the parsed
     * file list is reported as action 199.
     */
    public AsyncTask sendShareMessage(int entId, String msgUrl,
                                      ArrayList<Integer> receivers, String sharePath,
                                      String permission, String content, String deadline,
                                      final ResponseCallback callback) {

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("token", getToken());
        params.put("ent_id", entId + "");
        // Gson writes the receivers as a JSON array, e.g. ids 3 and 7 become [3,7].
        params.put("receiver", new Gson().toJson(receivers));
        params.put("file", sharePath);
        params.put("permission", permission);
        params.put("content", MessageFormatter.format(content));
        params.put("deadline", deadline);
        params.put("sign", createSignature(params));

        return new RequestBuilder()
                .setParams(params)
                .setMethod(HttpMethod.POST)
                .setUrl(msgUrl)
                .setAuthRequired(true)
                .executeAsync(callback, 199, new ResultParser() {
                    @Override
                    public Object parse(Bundle results) {
                        return FileListResult2.parseFileList(results);
                    }
                });

    }

    /**
     * PUT to the URL passed as cookie; action goes under top and isChecked under not_disturb.
     * Reported as action 176.
     */
    public AsyncTask updateDialogSettings(String cookie, int action, int isChecked, final ResponseCallback callback) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("token", getToken());
        params.put("top", action + "");
        params.put("not_disturb", isChecked + "");
        params.put("sign", createSignature(params));

        return new RequestBuilder()
                .setParams(params)
                .setMethod(HttpMethod.PUT)
                .setUrl(cookie)
                .setAuthRequired(true)
                .executeAsync(callback, 176, new ResultParser() {
                    @Override
                    public Object parse(Bundle results) {
                        return ResponseData.create(results);
                    }
                });

    }

    /**
     * Background wrapper around getMemberInfo reporting action 141; offline with a callback it
     * reports null and 1.
     */
    public AsyncTask getMemberInfoAsync(final int entId, final int memberId, final ResponseCallback callback) {

        return new RequestBuilder().executeTask(new AsyncTask<String, Void, Object>() {
            @Override
            protected Object doInBackground(String[] params) {
                return runTask(params);
            }

            protected MemberData runTask(String... params) {
                return getMemberInfo(entId, memberId);
            }

            @Override
            protected void onPostExecute(Object result) {
                super.onPostExecute(result);
                if (callback != null) {
                    callback.onResult(141, result, -1);
                }
            }
        }, callback, 141);
    }

    /**
     * Synchronous member details by enterprise and member id, parsed into MemberData.
     */
    public MemberData getMemberInfo(int entId, int memberId) {
        String url = baseUrl + "/1/contact/member_info";
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("ent_id", "" + entId);
        params.put("_member_id", "" + memberId);
        params.put("token", getToken());
        params.put("sign", createSignature(params));

        return MemberData.create(new RequestBuilder()
                .setParams(params)
                .setUrl(url)
                .setMethod(HttpMethod.GET)
                .setAuthRequired(true)
                .doRequest());
    }

    /**
     * Caches the role list only for a parsed 200 reply; the reply is returned either way.
     */
    public EntRoleListData getRoles(int entId) {
        String rolesUrl = baseUrl + "/1/account/roles";
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("token", getToken());
        params.put("ent_id", "" + entId);
        params.put("sign", createSignature(params));

        EntRoleListData roleListData = EntRoleListData.create(new RequestBuilder()
                .setParams(params)
                .setUrl(rolesUrl)
                .setMethod(HttpMethod.GET)
                .setAuthRequired(true)
                .doRequest());

        if (roleListData != null && roleListData.getCode() == 200) {
            CacheStorage.saveEntRoleList(roleListData);
        }

        return roleListData;
    }

    /**
     * Makes no request: the upload is only queued in TransferDao, with an empty dialog id and
     * mount 0.
     */
    public void uploadFile(int entId, String hid, Uri uri, long size, int parentType,
                           String parent, long last_modify) {

        TransferDao.getInstance().insertUpload(AppController.getContext(), uri, entId, hid, size,
                parentType, parent, last_modify, "", 0);

    }

    /**
     * Also only queues the upload, with enterprise id 0 and parent type 0, tied to the given
     * dialog and mount.
     */
    public void uploadFileWithPath(String dialogId, Uri uri, long size,
                                   String hid, String path, long dateline, int mountId) {

        TransferDao.getInstance().insertUpload(AppController.getContext(), uri, 0, path, size, 0, hid,
                dateline, dialogId, mountId);
    }

    /**
     * Fetches file info on a bare AsyncTask, so there is no offline short-circuit; the FileItem2
     * is reported as action 50.
     */
    public AsyncTask addTransferAsyncByPath(final String fullPath, final int mountId, final String hid, final ResponseCallback callback) {
        return new AsyncTask<String, Void, Object>() {
            @Override
            protected Object doInBackground(String[] params) {
                return runTask(params);
            }

            protected FileItem2 runTask(String... params) {
                return getFileInfo(fullPath, mountId, hid);
            }

            @Override
            protected void onPostExecute(Object result) {
                super.onPostExecute(result);
                if (callback != null) {
                    callback.onResult(50, result, -1);
                }
            }
        }.execute("");
    }

    /**
     * Returns the URIs for a 200 reply and an empty array for any other code, including an empty
     * Bundle when offline.
     */
    public String[] openFile(int mountId, String fullpaths, String hids) {
        String url = baseUrl + "/2/file/open";
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("token", getToken());
        params.put("mount_id", String.valueOf(mountId));
        params.put("fullpath", fullpaths);
        params.put("hid", hids);
        params.put("sign", createSignature(params));

        Bundle results = new RequestBuilder()
                .setParams(params)
                .setUrl(url)
                .setMethod(HttpMethod.GET)
                .setAuthRequired(true)
                .doRequest();
        UriListData uriListData = new UriListData(results);
        if (uriListData.getCode() == 200) {
            return uriListData.getUris();
        }

        return new String[0];
    }

    /**
     * Same empty-array fallback as openFile; net is sent as given.
     */
    public String[] getUrlsByFileHash(int mountId, String fileHash, String net) {
        String url = baseUrl + "/1/file/get_url_by_filehash";
        HashMap<String, String> params = new HashMap<String, String>();

        params.put("token", getToken());
        params.put("mount_id", String.valueOf(mountId));
        params.put("filehash", fileHash);
        params.put("net", net);
        params.put("sign", createSignature(params));

        Bundle results = new RequestBuilder()
                .setParams(params)
                .setUrl(url)
                .setMethod(HttpMethod.GET)
                .setAuthRequired(true)
                .doRequest();
        UriListData uriListData = new UriListData(results);

        if (uriListData.getCode() == 200) {
            return uriListData.getUris();
        }

        return new String[0];
    }

    /**
     * open is 1 when a preview is wanted and 0 otherwise; the whole UriListData, whatever its
     * code, is reported as action 49.
     */
    public AsyncTask getUrlByFileHashAsync(int mountId, String fileHash, String net,
                                           boolean isNeedPreview,
                                           ResponseCallback callback) {

        String url = baseUrl + "/1/file/get_url_by_filehash";
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("token", getToken());
        params.put("mount_id", String.valueOf(mountId));
        params.put("filehash", fileHash);
        params.put("net", net);
        params.put("open", (isNeedPreview ? 1 : 0) + "");
        params.put("sign", createSignature(params));

        return new RequestBuilder()
                .setParams(params)
                .setMethod(HttpMethod.GET)
                .setUrl(url)
                .setAuthRequired(true)
                .executeAsync(callback, 49, new ResultParser() {
                    @Override
                    public Object parse(Bundle results) {
                        return new UriListData(results);
                    }
                });
    }

    /**
     * Looks up one file by path and hid on the calling thread; getFileInfoByHash uses the same
     * endpoint with a hash instead.
     */
    public FileItem2 getFileInfo(String fullpaths, int mountId, String hids) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("mount_id", String.valueOf(mountId));
        params.put("fullpath", String.valueOf(fullpaths));
        params.put("hid", String.valueOf(hids));
        params.put("token", getToken());
        params.put("sign", createSignature(params));

        String url = baseUrl + "/2/file/info";
        return FileItem2.parseFromBundle(new RequestBuilder()
                .setParams(params)
                .setUrl(url)
                .setMethod(HttpMethod.GET)
                .setAuthRequired(true)
                .doRequest());
    }

    /**
     * Same open endpoint as openFile with log_act added; the raw ResponseData is returned instead
     * of the URI list.
     */
    public ResponseData openFileWithLog(int mountId, String fullpaths, String hids, int logAct) {
        String getUrl = baseUrl + "/2/file/open";
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("token", getToken());
        params.put("mount_id", String.valueOf(mountId));
        params.put("fullpath", fullpaths);
        params.put("hid", hids);
        params.put("log_act", logAct + "");
        params.put("sign", createSignature(params));

        return ResponseData.create(new RequestBuilder()
                .setParams(params)
                .setUrl(getUrl)
                .setMethod(HttpMethod.GET)
                .setAuthRequired(true)
                .doRequest());
    }

    /**
     * Reads a file's attribute by path and hash, parsed by FileItem2.parseCountFromBundle.
     */
    public FileItem2 getFileAttribute(int mountId, String fullpaths, String filehash) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("mount_id", String.valueOf(mountId));
        params.put("fullpath", fullpaths);
        params.put("hash", filehash);
        params.put("token", getToken());
        params.put("sign", createSignature(params));

        String url = baseUrl + "/2/file/attribute";
        return FileItem2.parseCountFromBundle(new RequestBuilder()
                .setParams(params)
                .setUrl(url)
                .setMethod(HttpMethod.GET)
                .setAuthRequired(true)
                .doRequest());
    }

    /**
     * Looks up a file by hash alone within a mount on the calling thread.
     */
    public FileItem2 getFileInfoByHash(String filehash, int mountId) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("mount_id", String.valueOf(mountId));
        params.put("hash", filehash);
        params.put("token", getToken());
        params.put("sign", createSignature(params));

        String url = baseUrl + "/2/file/info";
        return FileItem2.parseFromBundle(new RequestBuilder()
                .setParams(params)
                .setUrl(url)
                .setMethod(HttpMethod.GET)
                .setAuthRequired(true)
                .doRequest());
    }

    /**
     * A path ending in a slash is a folder: docs/ goes to create_folder with an empty key list,
     * while a.txt goes to create_file with filehash and filesize as the named keys. mount_id is
     * sent only when non-zero, dialog_id and ent_id only for a non-empty dialogId, create_dateline
     * only for a non-zero createTime.
     */
    public FileOperationResult createFileOrFolder(int mountId, String relatedPath, String fileHash,
                                                  long fileSize, long createTime,
                                                  String dialogId, int entId) {
        boolean isFolder = relatedPath.endsWith("/");
        HashMap<String, String> params = new HashMap<String, String>();
        if (mountId != 0) {
            params.put("mount_id", String.valueOf(mountId));
        }

        if (!TextUtils.isEmpty(dialogId)) {
            params.put("dialog_id", dialogId);
            params.put("ent_id", entId + "");
        }

        params.put("fullpath", relatedPath);
        params.put("machine", Build.BRAND);
        params.put("filehash", fileHash);
        params.put("filesize", String.valueOf(fileSize));
        params.put("token", getToken());
        if (createTime != 0) {
            params.put("create_dateline", String.valueOf(createTime));
        }

        ArrayList<String> signKeys = new ArrayList<String>();
        if (!isFolder) {
            signKeys.add("filehash");
            signKeys.add("filesize");
        }
        // The same key list is given to the builder below, so a 401 retry re-signs with the keys
        // this request was first signed with.
        params.put("sign", createSignatureWithKeys(params, signKeys));

        String fileUrl = baseUrl + (isFolder ? "/2/file/create_folder" : "/2/file/create_file");
        Bundle results = new RequestBuilder()
                .setParams(params)
                .setUrl(fileUrl)
                .setMethod(HttpMethod.POST)
                .setAuthRequired(true)
                .setSignKeys(signKeys)
                .doRequest();
        return FileOperationResult.parse(results, mountId, relatedPath);
    }

    /**
     * Passes no create time, dialog or enterprise, so createFileOrFolder leaves those entries out.
     */
    public FileOperationResult createFile(int mountId, String relatedPath, String fileHash,
                                          long fileSize) {
        return createFileOrFolder(mountId, relatedPath, fileHash, fileSize, 0, "", 0);
    }

    /**
     * Always plain http on apiHost, not baseUrl. It is unsigned by token and not auth-retried.
     * A 200 result is saved to SourceConfig inside the parser.
     */
    public AsyncTask getConfigSourceAsync(ResponseCallback callback) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("client_id", VelvovikConfig.clientId);
        params.put("source", VelvovikConfig.sourceName);
        params.put("sign", createSignature(params));

        String url = "http://" + VelvovikConfig.apiHost + "/1/config/source";

        return new RequestBuilder()
                .setParams(params)
                .setUrl(url)
                .setMethod(HttpMethod.GET)
                .executeAsync(callback, 1000, new ResultParser() {
                    @Override
                    public Object parse(Bundle results) {
                        ClientSettingData clientSettingData = ClientSettingData.fromBundle(results);
                        if (clientSettingData != null && clientSettingData.getCode() == 200) {
                            SourceConfig.getInstance().saveConfig(clientSettingData.getRawJson());
                        }
                        return clientSettingData;
                    }
                });
    }

    /**
     * Passes an empty device id, so no device_id entry is sent.
     */
    public AsyncTask logout(ResponseCallback callback) {
        return logoutWithDevice("", callback);
    }

    /**
     * device_id is added only when non-empty and before sign; the raw ResponseData is reported as
     * action 203.
     */
    public AsyncTask logoutWithDevice(String deviceId, ResponseCallback callback) {
        HashMap<String, String> params = new HashMap<String, String>();
        if (!TextUtils.isEmpty(deviceId)) {
            params.put("device_id", deviceId);
        }
        params.put("token", getToken());
        params.put("sign", createSignature(params));

        String url = baseUrl + "/1/account/logout";
        return new RequestBuilder()
                .setParams(params)
                .setUrl(url)
                .setMethod(HttpMethod.POST)
                .setAuthRequired(true)
                .executeAsync(callback, 203, new ResultParser() {
                    @Override
                    public Object parse(Bundle results) {
                        return ResponseData.create(results);
                    }
                });
    }

    /**
     * Handles at most one resend: the refresh result is not checked, so the resend happens even
     * when refreshToken returned false, and a second 401 goes back to the caller unchanged.
     */
    protected Bundle requestWithRetry(
            String url,
            HttpMethod method,
            HashMap<String, String> params,
            HashMap<String, String> extraHeaders,
            ArrayList<String> excludeKeys,
            String uploadStream) {

        Bundle bundle = HttpUtils.sendRequest(url, method, params, extraHeaders, uploadStream);
        // token expired: refresh, re-sign and send once more
        if (bundle.getInt("code") == 401) {
            refreshToken();
            resign(params, excludeKeys);
            bundle = HttpUtils.sendRequest(url, method, params, extraHeaders, uploadStream);
        }
        return bundle;
    }

    /**
     * Turns a response Bundle into the object handed to the callback; executeAsync calls it from
     * onPostExecute, on the main thread.
     */
    interface ResultParser {
        Object parse(Bundle bundle);
    }

    /**
     * Holder for one request: set url, method, params and flags, then call doRequest, executeAsync
     * or executeTask. As a non-static inner class it calls the outer instance's requestWithRetry.
     */
    class RequestBuilder {
        boolean authRequired;
        String secret;
        HttpMethod method;
        HashMap<String, String> params;
        HashMap<String, String> extraParams;
        String url;
        /**
         * Key list handed to resign on a 401 retry; createFileOrFolder is the only caller here
         * that sets it.
         */
        ArrayList<String> signKeys;

        RequestBuilder setMethod(HttpMethod method) {
            this.method = method;
            return this;
        }

        RequestBuilder setParams(HashMap<String, String> params) {
            this.params = params;
            return this;
        }

        RequestBuilder setAuthRequired(boolean required) {
            this.authRequired = required;
            return this;
        }

        RequestBuilder setSecret(String secret) {
            this.secret = secret;
            return this;
        }

        public RequestBuilder setUrl(String url) {
            this.url = url;
            return this;
        }

        public RequestBuilder setSignKeys(ArrayList<String> signKeys) {
            this.signKeys = signKeys;
            return this;
        }

        /**
         * Synchronous send. Throws IllegalArgumentException for an empty url or null method;
         * offline it returns an empty Bundle without sending, which the caller's parser then
         * receives.
         */
        Bundle doRequest() {
            validateRequest(url, method);

            if (!CloudUtils.isNetworkAvailable()) {
                return new Bundle();
            }

            if (authRequired) {
                return requestWithRetry(url, method, params, extraParams, signKeys, secret);
            } else {
                return HttpUtils.sendRequest(url, method, params, extraParams, secret);
            }
        }

        /**
         * Asynchronous send. Offline with a callback, the callback gets action, null and 1 at once
         * and null is returned; offline without a callback, the request is still started. Parsed
         * results always carry -1 as the third argument.
         */
        AsyncTask executeAsync(final ResponseCallback callback, final int action, final ResultParser parser) {
            validateRequest(url, method);

            if (callback != null && !CloudUtils.isNetworkAvailable()) {
                callback.onResult(action, null, 1);
                return null;
            }

            AsyncTask asyncTask = new AsyncTask() {

                @Override
                protected Object doInBackground(Object[] params) {
                    return runTask((String[]) params);
                }

                @Override
                protected void onPostExecute(Object o) {
                    // onPostExecute runs on the main thread, so the parser and the callback both
                    // run there.
                    handleResult((Bundle) o);
                }

                protected Bundle runTask(String... params) {
                    if (authRequired) {
                        return requestWithRetry(url, method, RequestBuilder.this.params, extraParams, signKeys, secret);
                    } else {
                        return HttpUtils.sendRequest(url, method, RequestBuilder.this.params, extraParams, secret);
                    }
                }

                protected void handleResult(Bundle response) {
                    super.onPostExecute(response);

                    // With no parser or no callback nothing is parsed, so any side effect inside a
                    // parser, such as storing tokens or caching, is skipped.
                    if (parser != null && callback != null) {
                        Object data = parser.parse(response);
                        callback.onResult(action, data, -1);
                    }
                }
            };

            // The one-element String[] only satisfies the cast in doInBackground; runTask never
            // reads its content.
            return asyncTask.execute(new String[]{""});
        }

        private void validateRequest(String url, HttpMethod method) {
            if (TextUtils.isEmpty(url)) {
                throw new IllegalArgumentException("url must not be null");
            }

            if (method == null) {
                throw new IllegalArgumentException("method must not be null");
            }
        }

        /**
         * Runs a task built by the caller after the same offline check as executeAsync; offline
         * without a callback, the task still runs.
         */
        AsyncTask executeTask(AsyncTask<String, Void, Object> task, ResponseCallback callback, int action) {
            if (callback != null && !CloudUtils.isNetworkAvailable()) {
                callback.onResult(action, null, 1);
                return null;
            }

            return task.execute("");
        }
    }
}
