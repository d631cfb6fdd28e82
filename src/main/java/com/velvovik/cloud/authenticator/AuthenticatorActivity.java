/*
 * An account-manager login activity that sets no content view; it works from the extras of its
 * launch intent. If any of three conditions holds, it registers the device account and opens the
 * main view. autoLogin handles a username and password passed in, loginIfSessionValid handles a
 * login already requested through LoginHandler, and loginThirdPart handles the third_part flag.
 * Success goes through finishAccountLogin or finishConfirmCredentials, which set the bundle
 * returned to the account manager. The password stored on the account is always an empty string,
 * and the token comes from CloudApi.
 */
package com.velvovik.cloud.authenticator;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorActivity;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Intent;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;

import com.bugtags.library.Bugtags;
import com.velvovik.cloud.helper.LoginHandler;
import com.velvovik.cloud.util.CloudApi;
import com.velvovik.cloud.util.CloudUtils;

public class AuthenticatorActivity extends AccountAuthenticatorActivity {
    private String username;
    private String password;
    private String key;
    private AccountManager accountManager;
    private String authToken;
    private String authTokenType;
    private Boolean confirmCredentials = false;
    protected boolean addingAccount = false;
    private boolean thirdPart;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        accountManager = AccountManager.get(this);
        final Intent intent = getIntent();
        username = getIntent().getStringExtra("login_username");
        password = getIntent().getStringExtra("login_password");
        authTokenType = intent.getStringExtra("authtokenType");
        key = intent.getStringExtra("login_key");
        // Forced true, so finishAccountLogin here always takes the add branch and never the
        // setPassword branch.
        addingAccount = true;
        confirmCredentials = intent.getBooleanExtra("confirmCredentials", false);
        thirdPart = intent.getBooleanExtra("third_part", false);

        // The three checks run in this order and do not exclude each other. If several conditions
        // hold, finishAccountLogin and startMainView run once for each.
        autoLogin();

        loginIfSessionValid();

        loginThirdPart();
    }


    private void loginThirdPart() {
        if (thirdPart) {
            username = getIntent().getStringExtra("login_username");
            finishAccountLogin();
            CloudUtils.startMainView(AuthenticatorActivity.this, true);
        }
    }


    private void autoLogin() {
        if (!TextUtils.isEmpty(this.username) && !TextUtils.isEmpty(this.password)) {
            if (!confirmCredentials) {
                finishAccountLogin();
            } else {
                finishConfirmCredentials(true);
            }
            CloudUtils.startMainView(AuthenticatorActivity.this, true);
        }
    }


    private void loginIfSessionValid() {
        if (LoginHandler.getInstance().isLoginRequested()) {
            finishAccountLogin();
            CloudUtils.startMainView(AuthenticatorActivity.this, true);
        }
    }


    protected void finishConfirmCredentials(boolean result) {
        Log.i("AuthenticatorActivity", "finishConfirmCredentials()");
        // The confirm result carries only KEY_BOOLEAN_RESULT, and the account password is set to
        // an empty string.
        final Account account = new Account(this.username, "com.velvovik.cloud");
        accountManager.setPassword(account, "");
        final Intent intent = new Intent();
        intent.putExtra(AccountManager.KEY_BOOLEAN_RESULT, result);

        this.setAccountAuthenticatorResult(intent.getExtras());
        this.setResult(RESULT_OK, intent);
    }


    protected void finishAccountLogin() {
        final Account account = new Account(username, "com.velvovik.cloud");

        // A newly added account also gets automatic contacts sync enabled.
        if (addingAccount) {
            accountManager.addAccountExplicitly(account, "", null);
            ContentResolver.setSyncAutomatically(account, ContactsContract.AUTHORITY, true);
        } else {
            accountManager.setPassword(account, "");
        }

        // The optional login_key extra is saved as account user data under "key"; an empty or
        // missing key is skipped.
        if (!TextUtils.isEmpty(key)) {
            accountManager.setUserData(account, "key", key);
        }

        final Intent intent = new Intent();
        authToken = CloudApi.getInstance().getToken();

        intent.putExtra(AccountManager.KEY_ACCOUNT_NAME, username);
        intent.putExtra(AccountManager.KEY_ACCOUNT_TYPE, "com.velvovik.cloud");
        intent.putExtra(AccountManager.KEY_PASSWORD, "");
        // The token goes into the result and the user data only when the caller asked for this
        // app's own token type; null or any other type leaves it out.
        if (authTokenType != null && authTokenType.equals("com.velvovik.cloud")) {
            intent.putExtra(AccountManager.KEY_AUTHTOKEN, authToken);
            accountManager.setUserData(account, AccountManager.KEY_AUTHTOKEN, authToken);
        }

        this.setAccountAuthenticatorResult(intent.getExtras());
        this.setResult(RESULT_OK, intent);
    }


    @Override
    public void finish() {
        super.finish();
    }


    @Override
    protected void onPause() {
        super.onPause();
        Bugtags.onPause(this);
    }


    @Override
    protected void onResume() {
        super.onResume();
        Bugtags.onResume(this);
    }


    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        Bugtags.onDispatchTouchEvent(this, event);
        return super.dispatchTouchEvent(event);
    }
}
