/*
 * Drives a four-digit lock code screen. Four one-digit fields form the code, and the intent extra
 * number_pwd_status picks what a complete code does. Modes 0, 1 and 3 check the code against the
 * stored encoded value, then clear the lock, reopen this screen in mode 2, or open pattern
 * creation. Modes 2 and 4 take a new code twice and store it once both entries match. onCreate
 * loads the persisted error count and calls setupMode, which attaches the shared TextWatcher;
 * failed checks share one counter that logs the user out on the fifth miss.
 */
package com.velvovik.cloud.activitys;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velvovik.cloud.R;
import com.velvovik.cloud.VelvovikConfig;
import com.velvovik.cloud.util.CloudUtils;
import com.velvovik.library.activitys.ToolbarActivity;
import com.velvovik.library.util.TextFormatter;
import com.velvovik.library.util.ToastUtils;

/**
 * Serves as its own click, focus and key listener, so the cancel row and all four digit fields
 * report back to this activity.
 */
public class LockNumberActivity extends ToolbarActivity implements View.OnClickListener,
        View.OnFocusChangeListener,
        View.OnKeyListener {
    private LinearLayout cancelLayout;
    /**
     * Raw status from the launching intent, -1 when the extra is absent.
     */
    private int numberPwdStatus = -1;
    /**
     * Set only when setupMode does not bail out; while it stays -1 the watcher's switch matches no
     * case.
     */
    private int mode = -1;
    /**
     * Seeded from VelvovikConfig in onCreate, so misses carry over from earlier visits to this
     * screen.
     */
    private int failedAttempts;
    /**
     * Null or empty means the next complete entry is the first entry of a new code rather than its
     * confirmation.
     */
    private String firstPassword;
    private String confirmPassword;

    /**
     * One watcher is shared by all four fields, and only afterTextChanged does any work.
     */
    TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Clearing a field with setText("") also fires this callback, so empty text must be
            // ignored or every reset would move focus or rerun the mode logic.
            if (!s.toString().equals("")) {
                // The focused field decides the next step: the first three pass focus forward, and
                // the fourth completes the code.
                if (((EditText) findViewById(R.id.pwd_et1)).isFocused()) {
                    ((EditText) findViewById(R.id.pwd_et2)).requestFocus();
                } else if (((EditText) findViewById(R.id.pwd_et2)).isFocused()) {
                    ((EditText) findViewById(R.id.pwd_et3)).requestFocus();
                } else if (((EditText) findViewById(R.id.pwd_et3)).isFocused()) {
                    ((EditText) findViewById(R.id.pwd_et4)).requestFocus();
                } else if (((EditText) findViewById(R.id.pwd_et4)).isFocused()) {
                    switch (mode) {
                        case 0:
                            // Mode 0: a correct code erases the stored code, resets the counter
                            // and returns to UserSecurityActivity with screen_psw_close set.
                            if (isPasswordCorrect()) {
                                VelvovikConfig.setPasswordLockWords(LockNumberActivity.this, "");
                                VelvovikConfig.setErrorCount(LockNumberActivity.this, 0);
                                Intent goUserSecuritySetting = new Intent(LockNumberActivity.this,
                                        UserSecurityActivity.class);
                                goUserSecuritySetting.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                goUserSecuritySetting.putExtra("screen_psw_close", true);
                                startActivity(goUserSecuritySetting);
                            } else {
                                // Example: stored count 2, wrong code makes it 3, the toast
                                // reports 5 - 3 = 2 tries left, and 3 is saved; a stored 4 turns
                                // into 5 and logs out instead.
                                failedAttempts++;
                                //失败5次就退出登录
                                if (failedAttempts < 5) {
                                    ((EditText) findViewById(R.id.pwd_et1)).setText("");
                                    ((EditText) findViewById(R.id.pwd_et2)).setText("");
                                    ((EditText) findViewById(R.id.pwd_et3)).setText("");
                                    ((EditText) findViewById(R.id.pwd_et4)).setText("");
                                    ((EditText) findViewById(R.id.pwd_et1)).requestFocus();
                                    ToastUtils.showMessage(LockNumberActivity.this,
                                            String.format(getString(R.string.format_incorrect_password),
                                                    "" + (5 - failedAttempts)));
                                    VelvovikConfig.setErrorCount(LockNumberActivity.this, failedAttempts);


                                } else {
                                    // The fifth miss logs out through CloudUtils.logOutInner and
                                    // closes this screen.
                                    CloudUtils.logOutInner((Context) LockNumberActivity.this, true);
                                    finish();
                                }
                            }
                            break;
                        case 1:
                            // Mode 1: a correct code opens this activity with status 2, so the
                            // user goes on to type a new code.
                            if (isPasswordCorrect()) {
                                VelvovikConfig.setErrorCount(LockNumberActivity.this, 0);
                                Intent lockHandle = new Intent(LockNumberActivity.this,
                                        LockNumberActivity.class);
                                lockHandle.putExtra("number_pwd_status", 2);
                                lockHandle.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(lockHandle);

                            } else {
                                failedAttempts++;

                                // Same miss handling as mode 0: clear, refocus, report remaining
                                // tries, persist the count.
                                if (failedAttempts < 5) {
                                    ((EditText) findViewById(R.id.pwd_et1)).setText("");
                                    ((EditText) findViewById(R.id.pwd_et2)).setText("");
                                    ((EditText) findViewById(R.id.pwd_et3)).setText("");
                                    ((EditText) findViewById(R.id.pwd_et4)).setText("");
                                    ((EditText) findViewById(R.id.pwd_et1)).requestFocus();
                                    ToastUtils.showMessage(LockNumberActivity.this,
                                            String.format(getString(R.string.format_incorrect_password),
                                                    "" + (5 - failedAttempts)));
                                    VelvovikConfig.setErrorCount(LockNumberActivity.this, failedAttempts);
                                } else {
                                    CloudUtils.logOutInner((Context) LockNumberActivity.this, true);
                                    finish();
                                }
                            }
                            break;
                        case 2:
                            // Mode 2 goes through the two-step entry and confirmation.
                            handleNewPasswordEntry();
                            break;
                        case 3:
                            // Mode 3: a correct code starts pattern creation under request code 4,
                            // and this screen then finishes.
                            if (isPasswordCorrect()) {
                                VelvovikConfig.setErrorCount(LockNumberActivity.this, 0);
                                Intent lockHandle = new Intent(LockPatternActivity.ACTION_CREATE_PATTERN,
                                        null, LockNumberActivity.this, LockPatternActivity.class);
                                startActivityForResult(lockHandle, 4);
                                finish();
                            } else {
                                failedAttempts++;

                                if (failedAttempts < 5) {
                                    ((EditText) findViewById(R.id.pwd_et1)).setText("");
                                    ((EditText) findViewById(R.id.pwd_et2)).setText("");
                                    ((EditText) findViewById(R.id.pwd_et3)).setText("");
                                    ((EditText) findViewById(R.id.pwd_et4)).setText("");
                                    ((EditText) findViewById(R.id.pwd_et1)).requestFocus();
                                    ToastUtils.showMessage(LockNumberActivity.this,
                                            String.format(getString(R.string.format_incorrect_password),
                                                    "" + (5 - failedAttempts)));
                                    VelvovikConfig.setErrorCount(LockNumberActivity.this, failedAttempts);
                                } else {
                                    CloudUtils.logOutInner((Context) LockNumberActivity.this, true);
                                    finish();
                                }
                            }
                            break;
                        case 4:
                            // Mode 4 shares the new-code flow with mode 2.
                            handleNewPasswordEntry();
                            break;
                    }
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lock_number);
        setTitle(R.string.lock_number_setting_title);

        cancelLayout = (LinearLayout) findViewById(R.id.ll_lock_number_cancel);
        cancelLayout.setOnClickListener(this);

        // Read before setupMode so the first miss counts on from the stored value.
        failedAttempts = VelvovikConfig.getErrorCount(this);

        Intent intent = getIntent();
        numberPwdStatus = intent.getIntExtra("number_pwd_status", -1);
        setupMode(numberPwdStatus);
    }

    /**
     * For modes 0 and 1 with screen lock off, this returns before storing the mode or attaching
     * any listener, so typing does nothing. Modes 3 and 4 keep the label the layout gives.
     */
    public void setupMode(int mode) {
        if ((mode == 1 || mode == 0) &&
                !VelvovikConfig.isScreenLock(this)) {
            return;
        }

        this.mode = mode;

        EditText pwd1 = (EditText) findViewById(R.id.pwd_et1);
        EditText pwd2 = (EditText) findViewById(R.id.pwd_et2);
        EditText pwd3 = (EditText) findViewById(R.id.pwd_et3);
        EditText pwd4 = (EditText) findViewById(R.id.pwd_et4);
        TextView enterPasswordTv = (TextView) findViewById(R.id.enter_password_tv);

        // Focus, text and key listeners go on all four fields, so any of them can start the
        // watcher's dispatch.
        pwd1.setOnFocusChangeListener(this);
        pwd2.setOnFocusChangeListener(this);
        pwd3.setOnFocusChangeListener(this);
        pwd4.setOnFocusChangeListener(this);

        pwd1.addTextChangedListener(textWatcher);
        pwd2.addTextChangedListener(textWatcher);
        pwd3.addTextChangedListener(textWatcher);
        pwd4.addTextChangedListener(textWatcher);

        pwd1.setOnKeyListener(this);
        pwd2.setOnKeyListener(this);
        pwd3.setOnKeyListener(this);
        pwd4.setOnKeyListener(this);

        switch (mode) {
            case 2:
                enterPasswordTv.setText(R.string.tip_input_new_password);
                // An empty firstPassword tells handleNewPasswordEntry that the next four digits are the
                // first entry, not the confirmation.
                firstPassword = "";
                break;
            case 0:
                enterPasswordTv.setText(R.string.title_input_password);
                break;
            case 1:
                enterPasswordTv.setText(R.string.title_input_password);
                break;
        }

        // Focusing the first field also runs onFocusChange, which empties it.
        pwd1.requestFocus();
    }


    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Empties whichever field gains focus, so a user who taps back into a field retypes that
        // digit. The check covers ids whose values lie from pwd_et1 to pwd_et4.
        if (hasFocus && v.getId() >= R.id.pwd_et1 && v.getId() <= R.id.pwd_et4) {
            ((EditText) findViewById(v.getId())).setText("");
        }
    }

    /**
     * Example: fields 1, 2, 3, 4 give "1234". This is run through TextFormatter.encode and must
     * equal the stored string exactly, since only the encoded form is kept.
     */
    private boolean isPasswordCorrect() {
        EditText pwd1 = (EditText) findViewById(R.id.pwd_et1);
        EditText pwd2 = (EditText) findViewById(R.id.pwd_et2);
        EditText pwd3 = (EditText) findViewById(R.id.pwd_et3);
        EditText pwd4 = (EditText) findViewById(R.id.pwd_et4);
        String password = pwd1.getText().toString() + pwd2.getText().toString() +
                pwd3.getText().toString() + pwd4.getText().toString();
        String storedHash = VelvovikConfig.getPasswordLockWords(this);

        String engodeing = TextFormatter.encode(password);

        if (storedHash.equals(engodeing)) {
            return true;
        }

        return false;
    }

    /**
     * The first call records the entry and asks for confirmation. A later call compares the new
     * entry against the first and stores the code on a match.
     */
    private void handleNewPasswordEntry() {
        EditText pwd1 = (EditText) findViewById(R.id.pwd_et1);
        EditText pwd2 = (EditText) findViewById(R.id.pwd_et2);
        EditText pwd3 = (EditText) findViewById(R.id.pwd_et3);
        EditText pwd4 = (EditText) findViewById(R.id.pwd_et4);
        TextView enterPasswordTv = (TextView) findViewById(R.id.enter_password_tv);

        if (TextUtils.isEmpty(firstPassword)) {
            firstPassword = pwd1.getText().toString() + pwd2.getText().toString() +
                    pwd3.getText().toString() + pwd4.getText().toString();
            // The fields are cleared and refocused before the length check, so both outcomes leave
            // an empty row ready for input.
            pwd1.setText("");
            pwd2.setText("");
            pwd3.setText("");
            pwd4.setText("");
            pwd1.requestFocus();
            // A field left empty yields fewer than four characters, such as "123". That entry is
            // dropped, and the screen stays on the first-entry step with its label unchanged.
            if (firstPassword.length() < 4) {
                firstPassword = "";
                return;
            }
            enterPasswordTv.setText(R.string.tip_confirm_password);
        } else {
            confirmPassword = pwd1.getText().toString() + pwd2.getText().toString() +
                    pwd3.getText().toString() + pwd4.getText().toString();
            pwd1.setText("");
            pwd2.setText("");
            pwd3.setText("");
            pwd4.setText("");
            pwd1.requestFocus();
            // A mismatch keeps firstPassword, so the next four digits are again checked as a
            // confirmation against it.
            if (!confirmPassword.equals(firstPassword)) {
                ToastUtils.showMessage(this, getString(R.string.tip_passwords_different));
            } else {
                // Only the encoded form is saved, which matches how isPasswordCorrect compares.
                VelvovikConfig.setPasswordLockWords(this, TextFormatter.encode(confirmPassword));
                VelvovikConfig.setLockPattern(this, false);
                // Screen lock is written false and then true, so the final stored value is on.
                VelvovikConfig.setScreenLock(this, Boolean.valueOf(false));
                VelvovikConfig.setScreenLock(this, Boolean.valueOf(true));
                // A lock just set doesn't lock at once: the state on disk may still say locked.
                VelvovikConfig.setPasswordLockStatus(this, false);
                firstPassword = "";
                confirmPassword = "";
                ToastUtils.showMessageRes(R.string.tip_set_successful);
                // Opens LockHandleActivity with lockmode 1; this screen itself is not finished
                // here.
                Intent lockHandle = new Intent(this, LockHandleActivity.class);
                lockHandle.putExtra("lockmode", 1);
                startActivity(lockHandle);
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The cancel row simply closes the screen without changing any stored state.
            case R.id.ll_lock_number_cancel:
                finish();
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Adds nothing; results go straight to the superclass.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Returning false leaves every key, including delete, to the EditText's default handling.
        return false;
    }
}
