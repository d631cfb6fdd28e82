/*
 * Lets the user change their account password, either freely or as a forced step after first
 * login. onCreate reads the forced-edit flag from the intent and the name of the first account of
 * type com.velvovik.cloud, then checks the new password live as it is typed. Those checks enable or
 * disable the save button in the options menu. Pressing save checks for empty and mismatched
 * fields, then sends the change through CloudApi, whose result arrives in onResult under id 155.
 * While the forced flag is set, back and up do not close the screen; only a successful change
 * does.
 */
package com.velvovik.cloud.activitys;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.velvovik.cloud.R;
import com.velvovik.cloud.data.AccountInfoData;
import com.velvovik.cloud.util.CacheStorage;
import com.velvovik.cloud.util.CloudApi;
import com.velvovik.library.BaseHttpEngine;
import com.velvovik.library.activitys.ToolbarActivity;
import com.velvovik.library.dialog.DialogBuilder;
import com.velvovik.library.data.ResponseData;
import com.velvovik.library.util.TextFormatter;
import com.velvovik.library.util.ToastUtils;

public class UserPasswordModifyActivity extends ToolbarActivity implements BaseHttpEngine.ResponseCallback {

    @BindView(R.id.old_password_et)
    EditText mOldPsw_et;
    @BindView(R.id.new_password_et)
    EditText mNewPsw_et;
    @BindView(R.id.confirm_password_et)
    EditText mConfirmPsw_et;

    private MenuItem mSaveItem;

    private AsyncTask mChangePswTask;
    /**
     * True when the intent extra marks this as the forced change after first login. It blocks
     * leaving the screen and makes a successful change clear the cached edit-password flag.
     */
    private boolean mFirstLoginEdit;

    private AccountManager mAccountManager;

    private Account mAccount;

    /**
     * Name of the first account found; the new password may not equal it. Stays null when no such
     * account exists, and then the equality check never matches.
     */
    private String mAccountName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.password_modify_activity);
        ButterKnife.bind(this);
        setTitle(R.string.main_setting_password_title);
        mFirstLoginEdit = getIntent().getBooleanExtra("frist_login_edit_passworg", false);

        mAccountManager = AccountManager.get(this);

        Account[] accounts = mAccountManager.getAccountsByType("com.velvovik.cloud");

        if (accounts != null && accounts.length > 0) {
            // Only the first account of the type is used.
            mAccount = new Account(accounts[0].name, "com.velvovik.cloud");

            mAccountName = mAccount.name;
        }

        // Watcher with empty bodies: editing the old password does not change the save button.
        mOldPsw_et.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }


            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        mNewPsw_et.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The rules run in order and only the first failing one sets an error: empty
                // clears the error, then come under 6 characters, a space, and equal to the
                // account name. For example "abc12" fails the length rule, while "abc 123" passes
                // length and fails the space rule.
                boolean isEmpty = TextUtils.isEmpty(s.toString());

                boolean isLengthRight = s.length() >= 6;

                boolean isContainsBlank = s.toString().contains(" ");

                boolean isEqualsAccount = s.toString().equals(mAccountName);

                if (isEmpty) {
                    mNewPsw_et.setError(null);
                } else if (!isLengthRight) {
                    mNewPsw_et.setError(getString(R.string.yk_user_password_error_tip_one));
                } else if (isContainsBlank) {
                    mNewPsw_et.setError(getString(R.string.yk_user_password_error_tip_two));
                } else if (isEqualsAccount) {
                    mNewPsw_et.setError(getString(R.string.yk_user_password_error_tip_three));
                }

                // Save is enabled only when every rule passes. The confirm watcher also sets this
                // state, so whichever field was edited last decides it.
                mSaveItem.setEnabled(!isEmpty && isLengthRight && !isContainsBlank && !isEqualsAccount);
            }

            @Override
            public void afterTextChanged(Editable s) {


            }
        });
        mConfirmPsw_et.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                boolean isEmpty = TextUtils.isEmpty(s.toString());

                // Requires a non-empty confirmation and a new password that passes its rules;
                // whether it matches the new password is checked on save.
                String newPsw = mNewPsw_et.getText().toString();
                mSaveItem.setEnabled(!isEmpty && newPsw.length() >= 6 && !newPsw.contains(" ")
                        && !newPsw.equals(mAccountName));
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu){
        getMenuInflater().inflate(R.menu.menu_lib_btn, menu);
        mSaveItem = menu.findItem(R.id.btn_menu_lib);
        mSaveItem.setTitle(R.string.ok);
        // Starts disabled; a watcher enables it once the user types.
        mSaveItem.setEnabled(false);
        return super.onCreateOptionsMenu(menu);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar up button goes through the same exit rule as the back key.
            case android.R.id.home: {
                navigateBack();
                return true;
            }
            case R.id.btn_menu_lib:{
                // Values are trimmed, so leading and trailing spaces are dropped before the empty
                // and match checks and before sending.
                String oldPassword = mOldPsw_et.getText().toString().trim();
                String newPassword = mNewPsw_et.getText().toString().trim();
                String confirmPassword = mConfirmPsw_et.getText().toString().trim();

                if(TextUtils.isEmpty(oldPassword) || TextUtils.isEmpty(newPassword) || TextUtils.isEmpty(confirmPassword)){
                    DialogBuilder.from(this).setTitle((CharSequence) getString(R.string.tip)).setMessage(R.string.password_change_tip_empty)
                            .setNegativeListener((DialogBuilder.NegativeCallback)null).create().show();
                    break;
                }

                // Compared after trimming, so "secret1 " and "secret1" count as equal.
                if(!newPassword.equals(confirmPassword)){
                    DialogBuilder.from(this).setTitle((CharSequence) getString(R.string.tip)).setMessage(R.string.password_change_tip_differ)
                            .setNegativeListener((DialogBuilder.NegativeCallback)null).create().show();
                    break;
                }

                // The old password goes through TextFormatter.encode, while the new one is sent as
                // the trimmed text.
                mChangePswTask = CloudApi.getInstance().changePassword(this, TextFormatter.encode(oldPassword),
                        newPassword);
                if (mChangePswTask != null) {
                    ToastUtils.showLoadingDialog(this, getString(R.string.tip_is_loading), mChangePswTask);
                }

                break;
            }
        }

        // After either break the call still falls through to the superclass.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Non-cancelable dialog shown instead of closing the screen when the password change is
     * required.
     */
    private void showPasswordRequiredDialog() {
        DialogBuilder.from(this)
                .setMessage(R.string.yk_edit_password_tip_content)
                .setCancelable(false)
                .setNegativeListener((DialogBuilder.NegativeCallback) null)
                .create().show();
    }

    /**
     * Shared exit path for the up button and the back key: finish normally, but when the change is
     * forced show the tip dialog and stay.
     */
    public void navigateBack() {
        if (mFirstLoginEdit) {
            showPasswordRequiredDialog();
        } else {
            finish();
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Consumes the back key on release so the default back handling does not close the screen.
        if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                navigateBack();

            return true;
        }
        return super.onKeyUp(keyCode, event);
    }


    @Override
    public void onResult(int id, Object obj, int exceptionCode){
        ToastUtils.dismissLoadingDialog(this);

        if(exceptionCode == 1){
            ToastUtils.showToast(R.string.tip_net_is_not_available);
            return;
        }

        if(id == 155){
            if(obj != null){
                ResponseData result = (ResponseData)obj;
                if(result.getCode() == 200){
                    // Only for a forced change, the cached account info is saved again with
                    // editPassword cleared.
                    if(mFirstLoginEdit) {
                        AccountInfoData accountInfoData = CloudApi.getInstance().getAccountInfo();
                        accountInfoData.setEditPassword(false);
                        CacheStorage.saveAccountInfo(accountInfoData);
                    }
                    ToastUtils.showToast(R.string.contact_modify_successful_toast);
                    finish();
                }else{
                    ToastUtils.showToastText(result.getErrorMsg());
                }
            }else{
                ToastUtils.showToast(R.string.tip_connect_server_failed);
            }
        }
    }

}
