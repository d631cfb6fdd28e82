/*
 * The account authenticator the system calls for this app's account type. When a request needs
 * user input, it returns a bundle holding an intent for AuthenticatorActivity, with the account
 * name, the token type and the AccountAuthenticatorResponse as extras. When a stored or supplied
 * password is available, it calls CloudApi.login synchronously and returns the answer directly. A
 * login counts as verified only for a non-null OauthData with code 200. hasFeatures always answers
 * false, and editProperties throws.
 */
package com.velvovik.cloud.authenticator;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.velvovik.cloud.R;
import com.velvovik.cloud.data.OauthData;
import com.velvovik.cloud.util.CloudApi;

class CloudAuthenticator extends AbstractAccountAuthenticator {
    private final Context context;

    public CloudAuthenticator(Context mContext) {
        super(mContext);
        context = mContext;
    }

    @Override
    public Bundle addAccount(AccountAuthenticatorResponse response, String accountType,
                             String authTokenType, String[] requiredFeatures, Bundle options) {
        // Only the token type and the response are passed; AuthenticatorActivity sets
        // addingAccount to true itself.
        final Intent intent = new Intent(context, AuthenticatorActivity.class);
        intent.putExtra("authtokenType", authTokenType);
        intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);

        final Bundle bundle = new Bundle();
        bundle.putParcelable(AccountManager.KEY_INTENT, intent);
        return bundle;
    }


    @Override
    public Bundle confirmCredentials(
            AccountAuthenticatorResponse response,
            Account account,
            Bundle options) {
        // With a supplied password the check happens in this call against the server, and only a
        // boolean comes back; no activity is shown.
        if (options != null && options.containsKey(AccountManager.KEY_PASSWORD)) {
            final String password = options.getString(AccountManager.KEY_PASSWORD);
            OauthData oauthData = login(account.name, password);
            final boolean verified = oauthData != null && oauthData.getCode() == 200;

            final Bundle bundle = new Bundle();
            bundle.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, verified);
            return bundle;
        }

        // Without a password, the check is handed to AuthenticatorActivity with the account name
        // and confirmCredentials set.
        final Intent intent = new Intent(context, AuthenticatorActivity.class);
        intent.putExtra("login_username", account.name);
        intent.putExtra("confirmCredentials", true);
        intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
        final Bundle bundle = new Bundle();
        bundle.putParcelable(AccountManager.KEY_INTENT, intent);
        return bundle;
    }

    @Override
    public Bundle editProperties(AccountAuthenticatorResponse r, String s) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle getAuthToken(
            AccountAuthenticatorResponse response,
            Account account,
            String authTokenType,
            Bundle loginOptions
    ) {
        // Any other token type gets an error bundle instead of an intent.
        if (!authTokenType.equals("com.velvovik.cloud")) {
            final Bundle result = new Bundle();
            result.putString(AccountManager.KEY_ERROR_MESSAGE, "invalid authTokenType");
            return result;
        }

        final AccountManager am = AccountManager.get(context);
        // With no saved password the user is always sent to the activity. Accounts created by
        // AuthenticatorActivity store an empty string rather than null, so for them a login with
        // that empty password is attempted first.
        final String password = am.getPassword(account);
        if (password != null) {
            final OauthData oauthData = login(account.name, password);
            final boolean verified = oauthData != null && oauthData.getCode() == 200;
            if (verified) {
                final Bundle result = new Bundle();
                result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
                result.putString(AccountManager.KEY_ACCOUNT_TYPE, "com.velvovik.cloud");
                // The token is the access token from this fresh login, not a cached value.
                result.putString(AccountManager.KEY_AUTHTOKEN, oauthData.getAccessToken());
                return result;
            }
        }

        // Reached when there is no password or the login was not verified; the activity gets the
        // token type so it can attach a token to its result.
        final Intent intent = new Intent(context, AuthenticatorActivity.class);
        intent.putExtra("login_username", account.name);
        intent.putExtra("authtokenType", authTokenType);
        intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
        final Bundle bundle = new Bundle();
        bundle.putParcelable(AccountManager.KEY_INTENT, intent);
        return bundle;
    }

    @Override
    public String getAuthTokenLabel(String authTokenType) {
        // Only this app's own token type has a label, the app name.
        if (authTokenType.equals("com.velvovik.cloud")) {
            return context.getString(R.string.app_name);
        } else {
            return null;
        }
    }

    @Override
    public Bundle hasFeatures(AccountAuthenticatorResponse response,
                              Account account, String[] features) {
        final Bundle result = new Bundle();
        // No features are supported, so every feature check is answered false.
        result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
        return result;
    }

    /**
     * Synchronous, so confirmCredentials and getAuthToken wait here for the server's answer.
     */
    private OauthData login(String email, String password) {
        return CloudApi.getInstance().login(email, password);
    }

    @Override
    public Bundle updateCredentials(AccountAuthenticatorResponse response,
                                    Account account, String authTokenType, Bundle loginOptions) {
        final Intent intent = new Intent(context, AuthenticatorActivity.class);
        intent.putExtra("login_username", account.name);
        intent.putExtra("authtokenType", authTokenType);
        // confirmCredentials=false makes the activity take the normal account login path for the
        // given name.
        intent.putExtra("confirmCredentials", false);
        intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
        final Bundle bundle = new Bundle();
        bundle.putParcelable(AccountManager.KEY_INTENT, intent);
        return bundle;
    }
}
