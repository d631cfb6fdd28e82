/*
 * Runs the registration form. startRegister locks the form and starts the request through
 * AccountManager, keeping the returned task so it can be cancelled. Replies arrive in onResult:
 * request 109 carries the registration reply, and code 200 opens AuthenticatorActivity with the
 * username and password and closes this screen. Request 1 carries a login reply. Each failure path
 * unlocks the form and shows a toast. Back during registration cancels the task and unlocks the
 * form instead of leaving.
 */
package com.velvovik.cloud;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.velvovik.cloud.authenticator.AuthenticatorActivity;
import com.velvovik.library.BaseActivity;
import com.velvovik.library.ResultCallback;
import com.velvovik.library.data.LoginResult;
import com.velvovik.library.data.ResponseData;
import com.velvovik.library.util.ToastUtils;

public class RegisterActvity  extends BaseActivity implements ResultCallback {

    String username;
    /**
     * This is true from lockForm until unlockForm, and onBackPressed uses it to decide whether
     * back cancels or leaves.
     */
    private boolean registering;
    private AsyncTask registerTask;
    private TextView termsView;
    private Button registerButton;
    String email;
    String password;

    private void startRegister(String username, String password, String email) {
        // The form is locked before the request starts, so a second tap on the disabled button
        // cannot start another registration.
        lockForm();
        registerTask = AccountManager.getInstance().register(this, username, email, password);
    }

    private void lockForm() {
        registering = true;
        // Disabling both the button and the terms link stops the user from starting a second
        // request or leaving through the link while one is running.
        registerButton.setEnabled(false);
        registerButton.setText(R.string.tip_is_registing);
        termsView.setEnabled(false);
    }

    private void unlockForm() {
        registering = false;
        registerButton.setEnabled(true);
        registerButton.setText(R.string.register);
        termsView.setEnabled(true);
    }

    @Override
    public void onResult(int requestCode, Object obj, int type) {
        // Type 1 is checked before any request code, so it takes priority: it hides the loading
        // toast and unlocks the form whatever the request was.
        if (type == 1) {
            ToastUtils.hideLoading();
            unlockForm();
        } else if (requestCode == 109) {
            if (obj != null) {
                ResponseData data = (ResponseData) obj;
                // Any code other than 200 counts as a failure, and its error message from the
                // server is shown as it is.
                if (data.getCode() != 200) {
                    unlockForm();
                    ToastUtils.showToast(this, data.getErrorMsg());
                } else {
                    Intent intent = new Intent(this, AuthenticatorActivity.class);
                    intent.putExtra("key_username", username);
                    intent.putExtra("key_password", password);
                    // The "register_login" flag and the stored credentials let the login screen
                    // know it was opened right after registration.
                    intent.putExtra("register_login", true);
                    // The empty token type is the same value StartActivity passes when it opens
                    // this login screen.
                    intent.putExtra("authtokenType", "");
                    startActivity(intent);
                    this.setTransitions(0, 0, R.anim.hold, R.anim.hold);
                    finish();
                }
            } else {
                unlockForm();
                ToastUtils.showToast(this, getString(R.string.tip_connect_server_failed));
            }
        } else if (requestCode == 1) {
            if (obj != null) {
                LoginResult result = (LoginResult) obj;
                // A login reply with code 200 leaves the form locked, because this method does
                // nothing on that branch.
                if (result.getCode() != 200) {
                    unlockForm();
                    ToastUtils.showToast(this, getString(R.string.tip_login_failed)
                            + result.getErrorMsg());
                }
            } else {
                unlockForm();
                ToastUtils.showToast(this, getString(R.string.tip_connect_server_failed));
            }
        }
    }

    @Override
    public void onLoadStart(int requestCode) {
    }

    @Override
    public void onLoadEnd(int requestCode) {
    }

    @Override
    public void onBackPressed() {
        if (registering) {
            if (registerTask != null) {
                // cancel(true) asks the AsyncTask to interrupt its worker if it is already
                // running. The form is unlocked even when no task exists.
                registerTask.cancel(true);
            }
            unlockForm();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.register_layout);

        EditText usernameEditText = (EditText) this.findViewById(R.id.register_username_et);
        EditText emailEditText = (EditText) this.findViewById(R.id.register_email_et);
        EditText passwordEditText = (EditText) this.findViewById(R.id.register_password_et);

        termsView = (TextView) this.findViewById(R.id.register_condition_service_tv);
        termsView.setOnClickListener(new RegisterTermsClickListener(this));

        registerButton = (Button) this.findViewById(R.id.register_registerbtn);
        registerButton.setOnClickListener(new RegisterSubmitClickListener(this, usernameEditText, passwordEditText, emailEditText));

        Button homeButtom = (Button) this.findViewById(R.id.register_title_bar_home);
        homeButtom.setOnClickListener(new RegisterBackClickListener(this));
    }



    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (registerTask != null) {
            // Cancelling here stops a request that is still running when the screen is destroyed.
            registerTask.cancel(true);
        }
    }
}
