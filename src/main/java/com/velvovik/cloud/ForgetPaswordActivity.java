/*
 * Screen where the user enters an email address and asks the server to send a password-reset mail.
 * SendEmailClickListener receives this activity and the email field, while isSending and the
 * button's label and enabled state show whether a request is pending. Every onReceivedData call
 * ends the pending state and reports the result for loader 110. Back during a send cancels
 * resetTask and re-enables the button instead of leaving the screen.
 */
package com.velvovik.cloud;

import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;

import com.velvovik.library.BaseActionBarActivity;
import com.velvovik.library.DataListener;
import com.velvovik.library.data.ResponseData;
import com.velvovik.library.util.ToastUtils;

public class ForgetPaswordActivity extends BaseActionBarActivity implements DataListener {

    private boolean isSending;

    String email = "";
    private Button sendButton;
    AsyncTask resetTask;

    /**
     * Disables the button while a request is pending, so a second request cannot start from it.
     */
    final void setSendingState() {
        isSending = true;
        sendButton.setEnabled(false);
        sendButton.setText(R.string.sending);
    }

    private void resetSendState() {
        isSending = false;
        sendButton.setEnabled(true);
        sendButton.setText(R.string.send_reset_password_email);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ColorDrawable cd = new ColorDrawable(getResources().getColor(R.color.color_f));
        f().a(cd);
        setContentView(R.layout.forget_password_layout);
        final EditText emailEditText = (EditText) findViewById(R.id.forget_password_email_et);
        sendButton = (Button) findViewById(R.id.forget_password_send_btn);
        sendButton.setOnClickListener(new SendEmailClickListener(this, emailEditText));
        Button homeButton = (Button) findViewById(R.id.forget_title_bar_home);
        homeButton.setOnClickListener(new HomeClickListener(this));
    }

    @Override
    public void onReceivedData(int loaderId, Object data, int serverResultCode) {
        // The pending state ends on every callback, including network failures, so the button is
        // always usable again afterwards.
        resetSendState();
        // serverResultCode 1 is the no-connection case and gets the generic network error.
        if (serverResultCode == 1) {
            ToastUtils.showNetworkError();
        } else if (loaderId == 110) {
            if (data != null) {
                ResponseData responseData = (ResponseData) data;

                if (responseData.getCode() == 200) {
                    ToastUtils.showToast(R.string.sending_success);
                } else {
                    String error = responseData.getErrorMsg();
                    ToastUtils.showMessage(this, error);
                }
            } else {
                String str = getString(R.string.tip_connect_server_failed);
                ToastUtils.showMessage(this, str);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // The first back press during a send only cancels it; the next one leaves the screen.
        if (isSending) {
            if (resetTask != null) {
                resetTask.cancel(true);
            }
            resetSendState();
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // cancel(true) interrupts a reset request still running when the screen is destroyed.
        if (resetTask != null) {
            resetTask.cancel(true);
        }
    }

    @Override
    public void onLoading(int mountId) {

    }

    @Override
    public void onEmpty(int mountId) {

    }
}
