/*
 * A login screen that loads a web page and drives the account login from JSON messages the page
 * sends through JsBridge. onMessage dispatches on the message's method field. gLogin and
 * gLoginByKey start an asynchronous CloudApi login whose outcome arrives in onResult; gAlert shows
 * a toast and gPlay plays a URL. On code 200 the device account is added or its password updated,
 * the account-manager result is set and the main view opens. Failures show a toast, and a failed
 * key login also clears login state and returns to the start screen.
 */
package com.velvovik.cloud.authenticator;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorActivity;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;

import com.velvovik.cloud.VelvovikConfig;
import com.velvovik.cloud.R;
import com.velvovik.cloud.activitys.MainViewActivity;
import com.velvovik.cloud.activitys.StartActivity;
import com.velvovik.cloud.data.OauthData;
import com.velvovik.cloud.util.CloudApi;
import com.velvovik.cloud.util.CloudUtils;
import com.velvovik.cloud.util.DialogHelper;
import com.velvovik.library.BaseHttpEngine;
import com.velvovik.library.util.TextFormatter;
import com.velvovik.library.util.ToastUtils;
import com.velvovik.library.webview.JsBridge;
import com.velvovik.library.webview.WebViewFactory;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthenticatorWebActivity extends AccountAuthenticatorActivity implements BaseHttpEngine.ResponseCallback, JsBridge.JsMessageListener {
    /**
     * Comes from the launch intent when an existing account is being updated; otherwise the page's
     * login message fills it in.
     */
    private String username;
    private String password;
    private String key;
    private AccountManager accountManager;
    /**
     * Handle of the running login request, kept so that a back press can cancel it.
     */
    private AsyncTask loginTask;
    private String authToken;
    private String authtokenType;
    /**
     * True between a login message and its result; while it is set, back cancels the request
     * instead of leaving.
     */
    private boolean loginInProgress;

    private Boolean confirmCredentials = false;
    protected boolean addingAccount = false;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        setTheme(R.style.Theme_NoTitle);
        super.onCreate(savedInstanceState);

        overridePendingTransition(R.anim.gk_push_left_in, R.anim.gk_push_right_out);
        accountManager = AccountManager.get(this);
        final Intent intent = getIntent();
        username = intent.getStringExtra("username");
        authtokenType = intent.getStringExtra("authtokenType");
        // No username in the intent means a new account; with a username, finishAccountLogin
        // updates the password instead.
        addingAccount = username == null;

        Account[] accounts = accountManager.getAccountsByType("com.velvovik.cloud");
        if (accounts.length > 0 && addingAccount) {//账号已经存在且不是更新密码，不允许在多账号登录
            ToastUtils.log("only one account allowed");
            finish();
            // Returning here stops the page from loading after finish.
            return;
        }

        confirmCredentials = intent.getBooleanExtra("confirmCredentials", false);
        loadLoginPage();
    }


    private void loadLoginPage() {
        View container = WebViewFactory.createDefaultWebView(this, this);
        setContentView(container);
        WebView webView = (WebView) container.findViewById(R.id.webview);
        webView.loadUrl(VelvovikConfig.customLoginUrl);
    }


    private void markLoggingIn() {
        loginInProgress = true;
    }


    protected void finishConfirmCredentials(boolean result) {
        Log.i("AuthenticatorActivity", "finishConfirmCredentials()");
        final Account account = new Account(username, "com.velvovik.cloud");
        // Unlike AuthenticatorActivity, this stores the password the page sent on the account.
        accountManager.setPassword(account, password);
        final Intent intent = new Intent();
        intent.putExtra(AccountManager.KEY_BOOLEAN_RESULT, result);

        this.setAccountAuthenticatorResult(intent.getExtras());
        this.setResult(RESULT_OK, intent);
    }


    protected void finishAccountLogin() {
        final Account account = new Account(username, "com.velvovik.cloud");

        if (addingAccount) {
            // password is set only by a gLogin message, so after a key-only login it is null
            // unless an earlier gLogin set it.
            accountManager.addAccountExplicitly(account, password, null);
            ContentResolver.setSyncAutomatically(account, ContactsContract.AUTHORITY, true);
        } else {
            accountManager.setPassword(account, password);
        }

        if (!TextUtils.isEmpty(key)) {
            accountManager.setUserData(account, "key", key);
        }

        final Intent intent = new Intent();
        // Read from CloudApi after the asynchronous login has completed; it is added to the result
        // only for this app's token type.
        authToken = CloudApi.getInstance().getToken();

        intent.putExtra(AccountManager.KEY_ACCOUNT_NAME, username);
        intent.putExtra(AccountManager.KEY_ACCOUNT_TYPE, "com.velvovik.cloud");
        intent.putExtra(AccountManager.KEY_PASSWORD, password);
        if (authtokenType != null && authtokenType.equals("com.velvovik.cloud")) {
            intent.putExtra(AccountManager.KEY_AUTHTOKEN, authToken);
            accountManager.setUserData(account, AccountManager.KEY_AUTHTOKEN, authToken);
        }

        this.setAccountAuthenticatorResult(intent.getExtras());
        this.setResult(RESULT_OK, intent);
    }


    private void markNotLoggingIn() {
        loginInProgress = false;
    }


    @Override
    public void onResult(int requestType, Object result, int errorType) {
        // An errorType of 1 shows the network-unavailable dialog and ends the attempt before
        // requestType is checked.
        if (errorType == 1) {
            DialogHelper.showNetUnavailable();
            markNotLoggingIn();
            return;
        }

        // login by username and password
        if (requestType == 1) {
            if (result != null) {
                OauthData oauthData = (OauthData) result;
                // Code 200 means success; confirmCredentials decides between recording the account
                // and returning only a boolean. Either way the main view opens with is_login set
                // and this screen finishes.
                if (oauthData.getCode() == 200) {
                    if (!confirmCredentials) {
                        finishAccountLogin();
                    } else {
                        finishConfirmCredentials(true);
                    }
                    Intent intent = new Intent(AuthenticatorWebActivity.this, MainViewActivity.class);
                    intent.putExtra("is_login", true);
                    startActivity(intent);
                    finish();
                } else {
                    // After a failed password login the user stays on the page and can try again;
                    // the toast joins the failure text with the server's error description.
                    markNotLoggingIn();
                    String failed = getString(R.string.tip_login_failed);
                    String errorDesc = oauthData.getErrorDesc();
                    ToastUtils.showToast(AuthenticatorWebActivity.this, failed + errorDesc);
                }
            } else {
                markNotLoggingIn();
                ToastUtils.showToast(AuthenticatorWebActivity.this, getString(R.string.tip_connect_server_failed));
            }
        } else if (requestType == 51) { // login by key
            if (result != null) {
                OauthData oauthData = (OauthData) result;
                if (oauthData.getCode() == 200) {
                    if (!confirmCredentials) {
                        finishAccountLogin();
                    } else {
                        finishConfirmCredentials(true);
                    }
                    Intent intent = new Intent(AuthenticatorWebActivity.this, MainViewActivity.class);
                    intent.putExtra("is_login", true);
                    startActivity(intent);
                    finish();
                } else {
                    markNotLoggingIn();
                    String failed = getString(R.string.tip_other_method_login_failed);
                    String errorDesc = oauthData.getErrorDesc();
                    ToastUtils.showToast(AuthenticatorWebActivity.this, failed + errorDesc);
                    // A failed key login also clears the stored login state and moves to the start
                    // screen instead of staying on the page.
                    CloudUtils.clearLoginState(AuthenticatorWebActivity.this);
                    startActivity(new Intent(AuthenticatorWebActivity.this, StartActivity.class));
                    finish();
                }
            } else {
                markNotLoggingIn();
                ToastUtils.showToast(AuthenticatorWebActivity.this, getString(R.string.tip_connect_server_failed));
            }
        }
    }


    @Override
    public void onBackPressed() {
        // While a login runs, the first back press cancels the request and clears the flag; a
        // later press leaves normally.
        if (loginInProgress) {
            if (loginTask != null) {
                loginTask.cancel(true);
            }
            markNotLoggingIn();
        } else {
            super.onBackPressed();
        }
    }


    @Override
    public void finish() {
        super.finish();
        // The custom exit transition also applies to the early finish in onCreate.
        overridePendingTransition(R.anim.hold, R.anim.fade_out);
    }


    @Override
    public void onMessage(String message) {
        try {
            // A missing method field gives an empty string, which matches no branch; malformed
            // JSON is only printed.
            JSONObject json = new JSONObject(message);
            String method = json.optString("method");
            if (method.equals("gAlert")) {
                String msg = json.optString("message");
                ToastUtils.showToast(this, msg);
            } else if (method.equals("gLogin")) {
                // Kept in fields because onResult later uses them to create or update the account.
                username = json.optString("username");
                password = json.optString("password");
                markLoggingIn();
                loginTask = CloudApi.getInstance().loginAsync(username, password, this);
            } else if (method.equals("gLoginByKey")) {
                markLoggingIn();
                this.username = json.optString("username");
                // An empty username is replaced with a localized placeholder, because the Account
                // created later needs a non-empty name.
                if (TextUtils.isEmpty(this.username)) {
                    username = getString(R.string.other_method_account);
                }
                key = json.optString("key");
                loginTask = CloudApi.getInstance().gkkeyLoginAsync(key, this);
            } else if (method.equals("gPlay")) {
                String url = json.optString("url");
                TextFormatter.play(this, url);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
