/*
 * Runs the account sign-up screen. onCreate wires the form fields, the terms link and the buttons
 * to listeners. startRegister puts the UI into a busy state and starts the register request
 * through CloudClient, with this activity as the callback. Results come back through onResult,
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
import com.velvovik.library.BaseHttpEngine;
import com.velvovik.library.activitys.BaseActivity;
import com.velvovik.library.data.ResponseData;
import com.velvovik.library.data.ResponseData;
import com.velvovik.library.util.ToastUtils;

public class RegisterActvity extends BaseActivity implements BaseHttpEngine.ResponseCallback {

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
     * Read in onResult when registration succeeds. startRegister does not store its parameters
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
    public void onResult(int requestCode, Object response, int msgCode) {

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
                    ResponseData responseCorrect = (ResponseData) response;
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
                        setTransitionAnimations(0, 0, R.anim.hold, R.anim.hold);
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
                    ResponseData loginResponse = (ResponseData) response;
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

    /**
     * The terms link: shows the terms of service in a dialog.
     */
    private static class RegisterAgreementClickListener implements android.view.View.OnClickListener {
        private final RegisterActvity activity;

        RegisterAgreementClickListener(RegisterActvity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(android.view.View v) {
            com.velvovik.library.dialog.DialogBuilder.create(activity)
                    .setTitle(activity.termsText.getText())
                    .setMessage(R.string.scr_register_terms)
                    .setPositiveCallback(new com.velvovik.library.dialog.DialogBuilder.ButtonCallback() {
                        @Override
                        public void onClick(android.content.DialogInterface dialog) {
                        }
                    })
                    .build().show();
        }
    }

    /**
     * The register button: checks the three fields, keeps the values for onResult and starts the
     * request. An empty field or an invalid email is marked on its field instead.
     */
    private static class RegisterSubmitListener implements android.view.View.OnClickListener {
        private final RegisterActvity activity;
        private final EditText usernameInput;
        private final EditText passwordInput;
        private final EditText emailInput;

        RegisterSubmitListener(RegisterActvity activity, EditText usernameInput, EditText passwordInput, EditText emailInput) {
            this.activity = activity;
            this.usernameInput = usernameInput;
            this.passwordInput = passwordInput;
            this.emailInput = emailInput;
        }

        @Override
        public void onClick(android.view.View v) {
            String username = usernameInput.getText().toString().trim();
            String password = passwordInput.getText().toString();
            String email = emailInput.getText().toString().trim();
            if (username.isEmpty()) {
                usernameInput.setError(activity.getString(R.string.tip_input_username));
                return;
            }
            if (!android.util.Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                emailInput.setError(activity.getString(R.string.tip_invalid_email));
                return;
            }
            if (password.isEmpty()) {
                passwordInput.setError(activity.getString(R.string.tip_input_password));
                return;
            }
            activity.username = username;
            activity.password = password;
            activity.email = email;
            activity.startRegister(username, password, email);
        }
    }

    /**
     * The close button in the title bar: the same as back, which cancels a running request first.
     */
    private static class RegisterCloseListener implements android.view.View.OnClickListener {
        private final RegisterActvity activity;

        RegisterCloseListener(RegisterActvity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(android.view.View v) {
            activity.onBackPressed();
        }
    }
}
