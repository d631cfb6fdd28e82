/*
 * Runs an automatic login requested through an incoming intent. init clears all stored credentials
 * and then parses the intent's action and params extras; only a complete request is kept, and
 * isLoginRequested reports whether one was. start sends either a token exchange or a password
 * login through CloudApi. onResult passes a successful OAuth reply on to an account info request,
 * then opens AuthenticatorActivity with the member name and finishes the calling activity. Any
 * failure ends in a non-cancelable dialog whose button finishes the activity. The single shared
 * instance holds the Context between start and the replies, so init must come before start.
 */
package com.velvovik.cloud.helper;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.velvovik.cloud.VelvovikConfig;
import com.velvovik.cloud.R;
import com.velvovik.cloud.authenticator.AuthenticatorActivity;
import com.velvovik.cloud.data.AccountInfoData;
import com.velvovik.cloud.data.OauthData;
import com.velvovik.cloud.util.CloudApi;
import com.velvovik.library.BaseHttpEngine;
import com.velvovik.library.dialog.DialogBuilder;
import com.velvovik.library.util.AesDecryptor;
import com.velvovik.library.util.AppLog;
import com.velvovik.library.util.EncodeUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginHandler implements BaseHttpEngine.ResponseCallback {

    private String invoker;
    private String authType;
    private String domain;
    private String token;

    private String password;
    private String username;

    private Context context;

    /**
     * Set only by init; it is true when the intent carried a usable login request.
     */
    private boolean loginRequested;

    private LoginHandler() {
    }

    private static class InstanceHolder {
        private static final LoginHandler INSTANCE = new LoginHandler();
    }

    public static LoginHandler getInstance() {
        return LoginHandler.InstanceHolder.INSTANCE;
    }

    public void init(Intent intent) {
        // Every field is reset before parsing, so a rejected intent cannot reuse credentials kept
        // from an earlier one.
        token = null;
        password = null;
        username = null;
        authType = null;
        domain = null;
        invoker = null;
        loginRequested = parseLoginIntent(intent);
    }

    /**
     * 解析自动登录方式
     */
    private boolean parseLoginIntent(Intent intent) {
        boolean isExpectedIntent = false;
        try {
            if (intent != null) {
                Bundle bundle = intent.getExtras();
                if (bundle != null) {
                    String action = bundle.getString("action");
                    // Only the login action is handled; any other action, or a missing one, leaves
                    // the request unaccepted.
                    if (action != null && action.equals("login")) {
                        String jsonString = bundle.getString("params");
                        try {
                            JSONObject jsonObject = new JSONObject(jsonString);
                            // optString returns an empty string for a missing key, and the isEmpty
                            // checks below treat that as absent.
                            String token = jsonObject.optString("token");
                            String username = jsonObject.optString("username");
                            String password = jsonObject.optString("password");
                            String domain = jsonObject.optString("domain");
                            String authtype = jsonObject.optString("auth");
                            String invoker = jsonObject.optString("invoker");

                            // The password arrives encoded and encrypted. If decoding or
                            // decryption fails, the empty default remains, so a password-only
                            // request is rejected while a token request can still pass.
                            String decryPassword = "";
                            try {
                                decryPassword = new String(AesDecryptor.decryptEcb(EncodeUtils.decode(password), VelvovikConfig.keyBytes));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // The request is accepted when it has either a username with a
                            // decrypted password or a token, and also has a non-empty domain and
                            // invoker. For example, a token with a domain and an invoker passes
                            // without any username, while a username and password without an
                            // invoker fail. authType may be empty.
                            isExpectedIntent = ((!TextUtils.isEmpty(username) && !TextUtils.isEmpty(decryPassword) || !TextUtils.isEmpty(token))
                                    && !TextUtils.isEmpty(domain) && !TextUtils.isEmpty(invoker));
                            // Fields are written only when the request is accepted, so a rejected
                            // request keeps the nulls set by init.
                            if (isExpectedIntent) {
                                this.invoker = invoker;
                                this.authType = authtype;
                                this.domain = domain;
                                this.token = token;
                                this.password = decryPassword;
                                this.username = username;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        } catch (Exception e) {
            AppLog.logWarn("HandlerCallPopViewHelper", e.getMessage());
        }
        return isExpectedIntent;
    }

    @Override
    public void onResult(int requestCode, Object object, int responseCode) {
        String tips = "";
        // responseCode 1: network not available
        if (responseCode == 1) {
            tips = context.getString(R.string.tip_net_is_not_available);
        } else if (requestCode == 4 | requestCode == 1) {
            if (object != null) {
                OauthData oauthData = (OauthData) object;
                AppLog.logWarn(LoginHandler.class.getSimpleName(), "EXCHANGE_TOKEN:" + oauthData.getCode());
                if (oauthData.getCode() == 200) {
                    CloudApi.getInstance().loadAccountInfoAsync(context, this, oauthData.getAccessToken());
                } else {
                    tips = oauthData.getError() + "," + oauthData.getCode();
                }
            } else {
                tips = context.getString(R.string.tip_connect_server_failed);
            }
        } else if (requestCode == 2) {
            if (object != null) {
                AccountInfoData accountInfoData = (AccountInfoData) object;
                if (accountInfoData.getCode() == 200) {
                    // On success the activity is finished and context is cleared. tips stays
                    // empty, so no dialog follows.
                    Intent intent = new Intent(context, AuthenticatorActivity.class);
                    intent.putExtra("login_username", accountInfoData.getMemberName());
                    intent.putExtra("authtokenType", "com.velvovik.cloud");
                    context.startActivity(intent);
                    ((Activity) context).finish();
                    context = null;
                } else {
                    tips = accountInfoData.getErrorMsg() + "," + accountInfoData.getCode();
                }
            } else {
                tips = context.getString(R.string.tip_connect_server_failed);
            }
        }
        // A non-empty tips value comes from network loss, an error code or a missing reply; it is
        // wrapped in the exchange error text and shown. Unrecognised request codes leave tips
        // empty, so nothing is shown.
        if (!TextUtils.isEmpty(tips)) {
            tips = context.getString(R.string.tip_exchange_token_error, tips);
            DialogBuilder.from(context).setTitle(R.string.tip).setMessage(tips).setCancelable(false)
                    .setPositiveListener(new DialogBuilder.ButtonCallback() {
                        @Override
                        public void onClick(DialogInterface dialog) {
                            ((Activity) context).finish();
                            context = null;
                        }
                    })
                    .create().show();
        }
    }

    public void start(Context context) {
        this.context = context;
        // A token takes precedence when both a token and a password are stored. If neither is
        // stored, nothing is sent and onResult is never reached.
        if (!TextUtils.isEmpty(token)) {
            CloudApi.getInstance().exchangeTokenAsync(token, domain, authType, this, true);
        } else if (!TextUtils.isEmpty(password) && !TextUtils.isEmpty(username)) {
            CloudApi.getInstance().loginWithPasswordAsync(username, password, domain, authType, this, true);
        }
    }

    public boolean isLoginRequested() {
        return loginRequested;
    }
}
