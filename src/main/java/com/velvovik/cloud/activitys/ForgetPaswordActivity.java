/*
 * Sends a password-reset request for an entered email address. The send button validates the
 * address, hides the keyboard, enters a sending state and starts the request. onResult leaves that
 * state and reports the outcome, while back press and onDestroy cancel a pending task.
 */
package com.velvovik.cloud.activitys;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.velvovik.cloud.R;
import com.velvovik.cloud.util.CloudApi;
import com.velvovik.cloud.util.DialogHelper;
import com.velvovik.library.BaseHttpEngine;
import com.velvovik.library.data.ResponseData;
import com.velvovik.library.activitys.ToolbarActivity;
import com.velvovik.library.util.TextFormatter;
import com.velvovik.library.util.ToastUtils;

import java.net.HttpURLConnection;

public class ForgetPaswordActivity extends ToolbarActivity implements BaseHttpEngine.ResponseCallback {

    /**
     * True from a send until its result or its cancellation; back press reads it to cancel the
     * request instead of closing the screen.
     */
    private boolean sending;
    private String email = "";

    private Button sendButton;

    private AsyncTask sendTask;

    @Override
    protected void onCreate(Bundle savedInstanceBundle) {
        super.onCreate(savedInstanceBundle);
        setContentView(R.layout.forget_password_layout);
        setTitle(R.string.forget_password_text);

        final EditText emailEdit = (EditText) findViewById(R.id.forget_password_email_et);

        sendButton = (Button) findViewById(R.id.forget_password_send_btn);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                email = emailEdit.getText().toString();
                // Empty and badly formed addresses are stopped with a message before any request
                // is made.
                if (TextUtils.isEmpty(email)) {
                    ToastUtils.showMessage(ForgetPaswordActivity.this, R.string.tip_input_email);
                    return;
                }
                if(!TextFormatter.isEmail(email)){
                    ToastUtils.showMessage(ForgetPaswordActivity.this,R.string.tip_invalid_email);
                    return;
                }
                TextFormatter.hideSoftKeyboard(ForgetPaswordActivity.this);
                showSending();

                // The task is kept so that back press and onDestroy can cancel it.
                sendTask = CloudApi.getInstance().findPassword(ForgetPaswordActivity.this, email);
            }
        });
    }

    private void showSending() {
        sending = true;
        sendButton.setEnabled(false);
        sendButton.setText(R.string.sending);
    }

    private void resetSendButton() {
        sending = false;
        sendButton.setEnabled(true);
        sendButton.setText(R.string.send_reset_password_email);
    }

    @Override
    public void onResult(int requestId, Object data, int errorType) {
        // The button is restored before any branch, so a failed send can be retried at once.
        resetSendButton();
        if (errorType == 1) {
            DialogHelper.showNetUnavailable();
            return;
        }

        switch (requestId) {
            // Only request id 110 is handled. An HTTP_OK code shows the success toast, and any
            // other code shows the server's error message.
            case 110:
                if (data != null) {
                    ResponseData responseData = (ResponseData) data;
                    if (responseData.getCode() == HttpURLConnection.HTTP_OK) {
                        ToastUtils.showToast(R.string.sending_success);
                    } else {
                        ToastUtils.showMessage(this, responseData.getErrorMsg());
                    }
                } else {
                    ToastUtils.showMessage(this, getString(R.string.tip_connect_server_failed));
                }
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // While sending, the first back press only cancels the task and re-enables the button; a
        // second press closes the screen.
        if (sending) {
            if (sendTask != null) {
                sendTask.cancel(true);
            }
            resetSendButton();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels any request still running when the screen is destroyed.
        if (sendTask != null) {
            sendTask.cancel(true);
        }
    }
}
