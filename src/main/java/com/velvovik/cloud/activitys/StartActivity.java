/*
 * Decides at launch between going straight to the main view and showing a login screen, then runs
 * the login requests and routes their results. onCreate picks the path from the account manager;
 * initViews wires the form, asks for storage permission and hands the launch intent to
 * SessionManager, LoginHandler and handleIntent. Once storage is ready, scheduleStartup waits
 * briefly and then routes by saved account, SourceConfig.checkLogout and pending login state.
 * Login responses come back into onResult keyed by API type, and success goes through AccessGuard
 * to startAuthenticator, which passes loginUsername, loginPassword and loginKey on to
 * AuthenticatorActivity and closes this screen.
 */
package com.velvovik.cloud.activitys;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velvovik.cloud.VelvovikConfig;
import com.velvovik.cloud.LoginStateHelper;
import com.velvovik.cloud.R;
import com.velvovik.cloud.authenticator.AuthenticatorActivity;
import com.velvovik.cloud.authenticator.AuthenticatorWebActivity;
import com.velvovik.cloud.data.DomainData;
import com.velvovik.cloud.data.OauthData;
import com.velvovik.cloud.data.ParcelableItem;
import com.velvovik.cloud.helper.AccessGuard;
import com.velvovik.cloud.helper.DeprecatedClientDialog;
import com.velvovik.cloud.helper.LoginHandler;
import com.velvovik.cloud.helper.SessionManager;
import com.velvovik.cloud.helper.SourceConfig;
import com.velvovik.cloud.util.CloudApi;
import com.velvovik.cloud.util.CloudUtils;
import com.velvovik.cloud.util.DialogHelper;
import com.velvovik.library.BaseHttpEngine;
import com.velvovik.library.dialog.DialogBuilder;
import com.velvovik.library.util.EncodeUtils;
import com.velvovik.library.util.TextFormatter;
import com.velvovik.library.util.ToastUtils;

/**
 * Entry screen: skips straight to the main view when an account of type "com.velvovik.cloud" exists,
 * otherwise shows the login form and drives the username/password and login-key flows.
 */
public class StartActivity extends Activity implements View.OnClickListener, View.OnLongClickListener, BaseHttpEngine.ResponseCallback {

    /**
     * Form widgets are only assigned in initViews, so they stay null when onCreate jumps straight
     * to the main view.
     */
    private EditText usernameEt, passwordEt;
    private Button loginButton;

    /**
     * Made visible by showLoginPanel once startup routing chooses the login form.
     */
    private RelativeLayout controlLayout;
    private TextView versionText;

    private AccountManager accountManager;

    /**
     * Credentials sent with the current request and later forwarded by startAuthenticator;
     * loginPassword may be an encoded form of what was typed, as set in onClick.
     */
    private String loginUsername;
    private String loginPassword;
    /**
     * Only the key-login path in handleIntent sets loginKey, and startAuthenticator forwards it
     * only when non-empty.
     */
    private String loginKey;

    /**
     * True between showLoggingIn and hideLoggingIn; onBackPressed reads it to abort requests
     * instead of leaving the screen.
     */
    private boolean loggingIn;
    /**
     * Holds the login request so Back can cancel it; the retry started after a domain lookup is
     * kept apart and Back cancels it as well.
     */
    private AsyncTask loginTask, loginRetryTask;

    //标记当前的StartActivity
    private static StartActivity instance;

    /**
     * Returns null until initViews has finished, and stays null for an instance that went straight
     * to the main view, since only initViews assigns it.
     */
    public static StartActivity getInstance() {
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        accountManager = AccountManager.get(this);
        // Any account of this type skips the login layout entirely; setContentView is never called
        // on that path.
        Account[] availableAccounts = accountManager.getAccountsByType("com.velvovik.cloud");

        if (availableAccounts.length > 0) {
            CloudUtils.startMainView(this, false);
        } else {
            initViews();
        }
    }

    private void initViews() {
        setContentView(R.layout.start_layout);
        usernameEt = (EditText) findViewById(R.id.login_username_et);
        passwordEt = (EditText) findViewById(R.id.login_password_et);
        loginButton = (Button) findViewById(R.id.login_loginbtn);
        controlLayout = (RelativeLayout) findViewById(R.id.start_layout_control);
        versionText = (TextView) findViewById(R.id.start_version);

        versionText.setText(getString(R.string.version_format, TextFormatter.getVersionName(this), getString(R.string.app_name_in_version)));

        loginButton.setOnClickListener(this);
        findViewById(R.id.start_logo_ll).setOnLongClickListener(this);

        //储存空间权限
        if (CloudUtils.checkPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                1219)) {
            // When checkPermissions returns true storage is set up here; otherwise initStorage is
            // left to onRequestPermissionsResult, which matches the same code 1219.
            initStorage();
        }

        Intent intent = getIntent();
        // The session must see the intent before isPending is checked, because that check decides
        // whether LoginHandler is initialised.
        SessionManager.getInstance().handleIntent(intent);
        if (!SessionManager.getInstance().isPending()) {
            // With no pending session the launch intent goes to LoginHandler; a pending session is
            // dispatched instead and LoginHandler is not initialised here.
            LoginHandler.getInstance().init(getIntent());
        } else {
            SessionManager.getInstance().dispatchPending();
        }

        // Runs after the form fields are bound, since both login paths in handleIntent write into
        // them.
        handleIntent(intent);

        instance = this;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Storage setup runs for this request code whatever grantResults holds; initStorage itself
        // falls back to a dialog when storage is not mounted.
        if (requestCode == 1219) {
            initStorage();
        }
    }

    private void handleIntent(Intent intent) {
        // Only intents flagged register_login start a login here; any other intent leaves the form
        // for the user.
        boolean fromRegister = intent.getBooleanExtra("register_login", false);
        if (fromRegister) {
            boolean isGkKeyLogin = intent.getBooleanExtra("is_othermethod_login", false);
            if (isGkKeyLogin) {
                //gk key登录
                String username = intent.getStringExtra("login_username");
                String domain = intent.getStringExtra("extra_site");
                // Only the configured server, or a host below it, may take the key login.
                if (!VelvovikConfig.isServerHost(domain)) {
                    // A rejected domain leaves the form untouched and starts no request.
                    return;
                }

                VelvovikConfig.setPassportHost(this, domain);
                loginKey = intent.getStringExtra("login_key");

                // The username field keeps a loginUsername already set on this instance and only
                // shows the intent's name when none is; loginUsername is then overwritten either
                // way.
                if (TextUtils.isEmpty(loginUsername)) {
                    usernameEt.setText(username);
                } else {
                    usernameEt.setText(loginUsername);
                }
                loginUsername = username;
                // Key login sends no password, so the password field is hidden.
                passwordEt.setVisibility(View.GONE);

                // CloudApi is reset and login state refreshed after the passport host changes and
                // before the key request is made.
                CloudApi.clearInstance();
                LoginStateHelper.updateLoginState(this);
                showLoggingIn();
                VelvovikConfig.webDomain = domain;
                loginTask = CloudApi.getInstance().gkkeyLoginAsync(loginKey, this);
            } else {
                //用户名+密码登录
                String username = intent.getStringExtra("login_username");
                String password = intent.getStringExtra("login_password");

                usernameEt.setText(username);
                passwordEt.setText(password);

                showLoggingIn();
                // The password is stored as received, with no encoding, unlike the typed-in path
                // in onClick; clientLoginAsync is given only the username.
                loginUsername = username;
                loginPassword = password;
                loginTask = CloudApi.getInstance().clientLoginAsync(this, loginUsername);
            }
        }
    }

    private void initStorage() {
        String sdcardStatus = Environment.getExternalStorageState();

        // Source config loading and startup routing run only with external storage mounted; any
        // other state shows the no-sdcard dialog and stops there.
        if (sdcardStatus.equals(Environment.MEDIA_MOUNTED)) {
            SourceConfig.getInstance().loadSourceConfig();
            scheduleStartup();
        } else {
            DialogHelper.showNoSdcardDialog(this);
        }
    }

    private void scheduleStartup() {
        // The Handler is created on the thread running this method, which is the main thread when
        // called from onCreate or a permission result, and run() fires 380 ms later.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // An account known to VelvovikConfig wins over every other route.
                if (VelvovikConfig.hasAccount(StartActivity.this)) {
                    CloudUtils.startMainView(StartActivity.this, false);
                } else {
                    SourceConfig.getInstance().checkLogout(new SourceConfig.Callback() {
                        @Override
                        public void onComplete(int requestStateCode) {
                            // A pending session opens the main UI whatever code checkLogout
                            // returned.
                            if (SessionManager.getInstance().isPending()) {
                                openMainUi();
                            } else {
                                switch (requestStateCode) {
                                    // Code 1 sends the user to the web authenticator and code 2 to
                                    // routeAfterStartup; any other code does nothing further.
                                    case 1:
                                        startActivity(new Intent(StartActivity.this, AuthenticatorWebActivity.class));
                                        break;
                                    case 2:
                                        routeAfterStartup();
                                        break;
                                    default:
                                        break;
                                }
                            }
                        }
                    });
                }
            }
        }, 380L);
    }

    /**
     * Opens the main UI when LoginHandler has a login request and shows the login panel otherwise;
     * the result is the same whether or not the session is pending.
     */
    private void routeAfterStartup() {
        if (SessionManager.getInstance().isPending()) {
            if (LoginHandler.getInstance().isLoginRequested()) {
                openMainUi();
            } else {
                showLoginPanel();
            }
        } else {
            if (LoginHandler.getInstance().isLoginRequested()) {
                openMainUi();
            } else {
                showLoginPanel();
            }
        }
    }

    private void openMainUi() {
        // runOnUiThread makes LoginHandler.start run on the main thread whichever thread called
        // openMainUi, such as a checkLogout callback.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                LoginHandler.getInstance().start(StartActivity.this);
            }
        });
    }

    private void showLoginPanel() {
        controlLayout.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful result for request code 1 re-runs routing, after a 300 ms delay; other
        // results are ignored here.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    routeAfterStartup();
                }
            }, 300);
        }
    }

    @Override
    public void onBackPressed() {
        // While a request is in flight, Back only aborts it and resets the button; the screen is
        // left only when nothing is running.
        if (loggingIn) {
            if (null != loginTask) {
                loginTask.cancel(true);
            }
            if (null != loginRetryTask) {
                loginRetryTask.cancel(true);
            }
            hideLoggingIn();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void finish() {
        super.finish();
        // The transition override comes after super.finish so the closing animation holds this
        // screen and fades it out.
        overridePendingTransition(R.anim.hold, R.anim.fade_out);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.login_loginbtn) {
            String username = usernameEt.getText().toString();
            String password = passwordEt.getText().toString();

            // An empty username or password shows a toast and sends nothing; whitespace-only input
            // passes these checks.
            if (TextUtils.isEmpty(username)) {
                ToastUtils.showToast(this, R.string.tip_input_username);
                return;
            }

            if (TextUtils.isEmpty(password)) {
                ToastUtils.showToast(this, R.string.tip_input_password);
                return;
            }

            TextFormatter.hideKeyboard(this);

            showLoggingIn();

            loginUsername = username;

            //注册登录传入的密码直接使用，不再编码
            if (getIntent().getBooleanExtra("register_login", false)) {
                loginPassword = password;
            } else {
                // A configured loginWithSlash is prefixed with a backslash, e.g. prefix "corp" and
                // user "ann" give "corp\ann".
                if (!TextUtils.isEmpty(VelvovikConfig.loginWithSlash)) {
                    loginUsername = VelvovikConfig.loginWithSlash + "\\" + loginUsername;
                }

                // Any slash or backslash picks EncodeUtils on the raw password bytes in the
                // platform default charset; other names use TextFormatter.encodePassword. Because
                // the prefix adds a backslash, a non-empty loginWithSlash always takes the first
                // branch.
                if (loginUsername.contains("/") || loginUsername.contains("\\")) {
                    loginPassword = EncodeUtils.encode(password.getBytes());
                } else {
                    loginPassword = TextFormatter.encodePassword(password);
                }
            }

            loginTask = CloudApi.getInstance().loginAsync(loginUsername, loginPassword, this);
        }
    }

    /**
     * Disabling the button stops a second tap from starting another request while this one runs.
     */
    private void showLoggingIn() {
        loggingIn = true;
        loginButton.setEnabled(false);
        loginButton.setText(R.string.tip_is_logining);
    }

    private void hideLoggingIn() {
        loggingIn = false;
        loginButton.setEnabled(true);
        loginButton.setText(R.string.login);
    }

    @Override
    public boolean onLongClick(View v) {
        // Long-pressing the logo opens a dialog for a custom server address and the deploy flag,
        // prefilled from VelvovikConfig.
        LayoutInflater inflater = getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.alert_dialog_custom_host, null);
        final EditText hostEt = (EditText) dialogView.findViewById(R.id.alert_dialog_custom_host_et);
        final CheckBox deployCb = (CheckBox) dialogView.findViewById(R.id.alert_dialog_deploy_setting_cb);
        deployCb.setChecked(VelvovikConfig.isDeploy(this));
        hostEt.setHint(R.string.dialog_address_format_hint);
        String ipHost = VelvovikConfig.getIpHost(this);
        if (!TextUtils.isEmpty(ipHost)) {
            hostEt.setText(ipHost);
        }
        DialogBuilder dialog = DialogBuilder.create(this).setTitle((CharSequence) getResources().getString
                (R.string.dialog_input_web_site_address)).setView(dialogView);
        dialog.setNegativeButton(null).setCancelable(false);
        dialog.setPositiveButton(new DialogBuilder.ButtonCallback
                () {
            @Override
            public void onClick(DialogInterface dialog) {
                // CloudApi is cleared before the input is checked, so it is reset even when the
                // address is rejected.
                CloudApi.clearInstance();
                String inputHost = hostEt.getText().toString();
                // An empty address is accepted and stored, while a non-empty one must pass
                // isValidUrl; a rejected one shows a toast and saves nothing.
                if (!TextUtils.isEmpty(inputHost) && !TextFormatter.isValidUrl(inputHost)) {
                    ToastUtils.showToast(StartActivity.this, R.string.tip_this_address_is_invalid);
                    return;
                }

                VelvovikConfig.setIpHost(StartActivity.this, inputHost);
                VelvovikConfig.setDeploy(StartActivity.this, deployCb.isChecked());
                LoginStateHelper.updateLoginState(StartActivity.this);
                dialog.dismiss();
            }
        });
        dialog.build().show();
        TextFormatter.showKeyboard(this, hostEt);
        // Returning true consumes the long press so no click follows it.
        return true;
    }

    @Override
    public void onResult(int apiType, Object result, int errorCode) {
        // Error code 1 shows the network-unavailable dialog and resets the button for every API
        // type, before the result is looked at.
        if (errorCode == 1) {
            DialogHelper.showNetUnavailable();
            hideLoggingIn();
            return;
        }

        // API type 1 is read as an OauthData login response and ends with
        // startAuthenticator(false) on success.
        if (apiType == 1) {
            if (result != null) {
                OauthData oauthData = (OauthData) result;
                if (oauthData.getCode() == 200) {
                    hideLoggingIn();

                    // startAuthenticator runs only when AccessGuard.checkLimit returns true;
                    // otherwise the screen stays with the button already re-enabled.
                    if (AccessGuard.getInstance().checkLimit(oauthData)) {
                        startAuthenticator(false);
                    }
                } else {
                    hideLoggingIn();

                    // The error string picks the follow-up: access_upgrade offers a download,
                    // deprecated_client runs the client check, second_verify opens a web page, and
                    // any other error is shown in a toast with its description.
                    if (oauthData.getError().equals("access_upgrade")) {
                        DialogBuilder builder = DialogBuilder.create(this);
                        builder.setTitle(R.string.yk_login_error_tip);
                        builder.setMessage((CharSequence) getString(R.string.yk_login_error_access_upgrade_contect_text, getString(R.string
                                .app_name)));
                        builder.setPositiveButtonText(getString(R.string.yk_login_error_access_upgrade_btn_text));
                        builder.setPositiveButton(new DialogBuilder.ButtonCallback() {
                            @Override
                            public void onClick(DialogInterface dialog) {
                                // Filled for CloudUtils.downloadApk with the app name as local
                                // path, the download address as parent path and a size of 0.
                                ParcelableItem entity = new ParcelableItem();
                                entity.setLocalPath(getString(R.string.app_name));
                                entity.setParentPath("https://download.example/index/download_software?name=app_android");
                                entity.setSize(0L);
                                CloudUtils.downloadApk(StartActivity.this, entity);
                            }
                        });
                        builder.build().show();
                    } else if (oauthData.getError().equals("deprecated_client")) {
                        DeprecatedClientDialog dialog = new DeprecatedClientDialog();
                        dialog.checkWithListener(new DeprecatedClientDialog.UpdateListener() {
                            @Override
                            public void onResult(int choice) {
                                // Choices 1 to 3 map to no network, already up to date and server
                                // failure messages; any other value shows nothing.
                                switch (choice) {
                                    case 1:
                                        DialogHelper.showNetUnavailable();
                                        break;
                                    case 2:
                                        DialogHelper.showMessageResource(R.string.apk_already_new);
                                        break;
                                    case 3:
                                        DialogHelper.showMessageResource(R.string.tip_connect_server_failed);
                                        break;
                                }
                            }
                        }, true);
                    } else if (oauthData.getError().equals("second_verify")) {
                        // The error description is appended to secondVerifyUrl to build the
                        // second-verification page address.
                        String trusterId = oauthData.getErrorDesc();
                        FunctionExtendWebViewActivity.startSlideWebView(this, getString(R.string.login_second_verify), VelvovikConfig.secondVerifyUrl + trusterId);
                    } else {
                        ToastUtils.showToast(this, getString(R.string.tip_login_failed) + ((OauthData) result).getErrorDesc());
                    }
                }
            } else {
                hideLoggingIn();
                ToastUtils.showToast(this, getString(R.string.tip_connect_server_failed));
            }
        } else if (apiType == 51) {
            if (result != null) {
                OauthData oauthData = (OauthData) result;
                if (oauthData.getCode() == 200) {
                    if (AccessGuard.getInstance().checkLimit(oauthData)) {
                        startAuthenticator(true);
                    }
                } else {
                    hideLoggingIn();
                    ToastUtils.showToast(this, getString(R.string.tip_other_method_login_failed) + ((OauthData) result).getErrorDesc());
                }
            } else {
                hideLoggingIn();
                ToastUtils.showToast(this, getString(R.string.tip_connect_server_failed));
            }
        } else if (apiType == 220) {
            if (result != null) {
                DomainData domainData = (DomainData) result;
                if (domainData.getCode() == 200) {
                    String domain = domainData.getDomain();
                    // The host is saved and CloudApi reset before the retry so the repeated
                    // loginAsync follows the host change.
                    CloudApi.clearInstance();
                    VelvovikConfig.setPassportHost(this, domain);
                    LoginStateHelper.updateLoginState(this);
                    loginRetryTask = CloudApi.getInstance().loginAsync(loginUsername, loginPassword, this);
                } else if (domainData.getCode() == 500) {
                    hideLoggingIn();
                    ToastUtils.showToast(this, getString(R.string.tip_account_incorrect));
                } else {
                    hideLoggingIn();
                    ToastUtils.showToast(this, getString(R.string.tip_connect_server_failed));
                }
            } else {
                hideLoggingIn();
                ToastUtils.showToast(this, getString(R.string.tip_connect_server_failed));
            }
        }
    }


    /**
     * Hands the stored credentials to AuthenticatorActivity, with third_part set to gkLogin and
     * login_key added only when one is set, then finishes this screen so Back does not return to
     * the form.
     */
    private void startAuthenticator(boolean gkLogin) {
        Intent intent = new Intent(this, AuthenticatorActivity.class);
        intent.putExtra("authtokenType", "com.velvovik.cloud");
        intent.putExtra("login_username", loginUsername);
        intent.putExtra("login_password", loginPassword);
        if (!TextUtils.isEmpty(loginKey)) {
            intent.putExtra("login_key", loginKey);
        }
        intent.putExtra("third_part", gkLogin);
        startActivity(intent);
        finish();
    }

}
