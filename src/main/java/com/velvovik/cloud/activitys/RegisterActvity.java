/*
 * Runs the account sign-up screen. onCreate wires the form fields, the terms link and the buttons
 * to listeners. startRegister puts the UI into a busy state and starts the register request
 * through CloudClient, with this activity as the callback. Results come back through onTaskResult,
 * keyed by request code: success hands the username and password to AuthenticatorActivity and
 * closes this screen, and failure returns the UI to idle with a toast. The registering flag and
 * registerTask are shared state, so showRegistering and showIdle must stay paired, and back
 * presses and destruction cancel the task.
 */
package com.velvovik.cloud.activitys;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.velvovik.cloud.R;
import com.velvovik.cloud.account.CloudClient;
import com.velvovik.cloud.authenticator.AuthenticatorActivity;
import com.velvovik.library.TaskCallback;
import com.velvovik.library.activitys.BaseActivity;
import com.velvovik.library.data.BaseData;
import com.velvovik.library.data.LoginData;
import com.velvovik.library.util.ToastUtils;

public class RegisterActvity extends BaseActivity implements TaskCallback {

    /**
     * Handle returned by CloudClient.register, kept so that back press and onDestroy can cancel
     * the request.
     */
    private AsyncTask registerTask;
    /**
     * True between showRegistering and showIdle; it decides whether back cancels the request or
     * leaves the screen.
     */
    private boolean registering;
    private Button registerButton;
    private TextView termsText;
    /**
     * Read in onTaskResult when registration succeeds. startRegister does not store its parameters
     * here, so these fields must already hold the submitted values before the result arrives.
     */
    String username;
    String password;
    String email;


    private void startRegister(String username,String password,String email)
    {
        showRegistering();
        // The argument order here is username, email, password, which differs from this method's
        // own parameter order.
        registerTask = CloudClient.getInstance().register(this, username, email, password);
    }

    private void showRegistering()
    {
        registering = true;
        registerButton.setEnabled(false);
        registerButton.setText(R.string.tip_is_registing);
        termsText.setEnabled(false);
    }

    private void showIdle()
    {
        registering = false;
        registerButton.setEnabled(true);
        registerButton.setText(R.string.register);
        termsText.setEnabled(true);
    }


    @Override
    public void onTaskResult(int requestCode, Object response, int msgCode) {

        // msgCode 1: the request was cancelled
        if(msgCode == 1){
            ToastUtils.cancelToast();
            showIdle();
            return;
        }


        // Request code 109 is the register call and 1 is a login call; any other code is ignored.
        switch (requestCode) {
            // register request
            case 109:
                if (response != null) {
                    BaseData responseCorrect = (BaseData) response;
                    // Only code 200 counts as success; any other code shows the server's error
                    // message and unlocks the form.
                    if (responseCorrect.getCode() == 200) {
                        Intent intent = new Intent(RegisterActvity.this, AuthenticatorActivity.class);
                        intent.putExtra("key_username", username);
                        intent.putExtra("key_password", password);
                        // The extras pass the just-registered credentials to
                        // AuthenticatorActivity; the hold animations keep the transition still
                        // before this screen finishes.
                        intent.putExtra("register_login", true);
                        intent.putExtra("authtokenType", "com.velvovik.cloud");
                        startActivity(intent);
                        setTransitionAnimation(0, 0, R.anim.hold, R.anim.hold);
                        finish();
                    } else {
                        showIdle();
                        ToastUtils.showToast(this, responseCorrect.getErrorMsg());
                    }
                } else {
                    showIdle();
                    ToastUtils.showToast(RegisterActvity.this, getString(R.string.tip_connect_server_failed));
                }

                break;
            // login request
            case 1:
                if (response != null) {
                    LoginData loginResponse = (LoginData) response;
                    // A successful login result needs no action here, so only non-200 codes reset
                    // the UI.
                    if (loginResponse.getCode() != 200) {
                        showIdle();
                        ToastUtils.showToast(RegisterActvity.this, getString(R.string.tip_login_failed) + loginResponse.getErrorMsg());
                    }
                } else {
                    showIdle();
                    ToastUtils.showToast(RegisterActvity.this, getString(R.string.tip_connect_server_failed));
                }
                break;
        }
    }


    @Override
    public void onBackPressed()
    {
        if(registering)
        {
            if(registerTask != null)
            {
                // Back during a request cancels it and restores the form instead of closing the
                // screen.
                registerTask.cancel(true);
            }
            showIdle();
        }
        else
        {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.register_layout);

        EditText usernameEditText = (EditText) findViewById(R.id.register_username_et);
        EditText emailEditText = (EditText) findViewById(R.id.register_email_et);
        EditText passwordEditText = (EditText) findViewById(R.id.register_password_et);

        termsText = (TextView) findViewById(R.id.register_condition_service_tv);
        termsText.setOnClickListener(new RegisterAgreementClickListener(this));


        registerButton = (Button) findViewById(R.id.register_registerbtn);
        registerButton.setOnClickListener(new RegisterSubmitListener(this, usernameEditText,passwordEditText,emailEditText));

        Button cancelBtn = (Button) findViewById(R.id.register_title_bar_home);
        cancelBtn.setOnClickListener(new RegisterCloseListener(this));



    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Cancels a request still in flight when the screen is destroyed.
        if(registerTask != null)
        {
            registerTask.cancel(true);
        }
    }
}
