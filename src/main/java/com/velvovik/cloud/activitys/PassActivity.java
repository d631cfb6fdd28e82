/*
 * Locks the app behind a four-digit code typed one character per field. One shared text watcher
 * moves focus forward as each field fills. When the fourth field receives text, the four values
 * are joined, hashed and compared with the stored hash, which is loaded at start along with the
 * saved failure count. A match clears the lock flag and the count, then closes the screen. A miss
 * clears the fields and saves the new count until the fifth miss logs the user out. Back and the
 * toolbar home button send the user to the launcher instead of leaving the lock.
 */
package com.velvovik.cloud.activitys;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.velvovik.cloud.VelvovikConfig;
import com.velvovik.cloud.R;
import com.velvovik.cloud.util.CloudUtils;
import com.velvovik.library.activitys.ToolbarActivity;
import com.velvovik.library.util.AppLog;
import com.velvovik.library.util.TextFormatter;
import com.velvovik.library.util.ToastUtils;

public class PassActivity extends ToolbarActivity
        implements View.OnFocusChangeListener, View.OnKeyListener {

    private LayoutInflater inflater;
    TextView enterPasswordView;
    EditText passwordDigit1, passwordDigit2, passwordDigit3, passwordDigit4;
    /**
     * Stored hash of the lock code, read in loadLockState and compared against the hash of the
     * typed digits.
     */
    String savedPassword;
    private PopupWindow loadingPopup;
    private View loadingView;
    /**
     * Starts from the saved count, so misses add up across separate launches of this screen.
     */
    private int wrongAttempts;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.app_lock);
        // Views and listeners are bound before the stored code and count are loaded; both happen
        // before any key can be typed.
        bindViews();
        loadLockState();
        setSwipeGestureEnabled(false);
    }

    /**
     * Registers this activity as the key and focus listener and the shared watcher on all four
     * fields; the watcher works out which field changed from focus, not from the Editable.
     */
    private void bindViews() {
        passwordDigit1 = (EditText) findViewById(R.id.pwd_et1);
        passwordDigit2 = (EditText) findViewById(R.id.pwd_et2);
        passwordDigit3 = (EditText) findViewById(R.id.pwd_et3);
        passwordDigit4 = (EditText) findViewById(R.id.pwd_et4);
        enterPasswordView = (TextView) findViewById(R.id.enter_password_tv);

        inflater = (LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);
        loadingView = inflater.inflate(R.layout.loading_pop_up_window, null);
        // Full-screen popup that is shown only after a correct code, just before finish.
        loadingPopup = new PopupWindow(loadingView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        passwordDigit1.setOnKeyListener(this);
        passwordDigit2.setOnKeyListener(this);
        passwordDigit3.setOnKeyListener(this);
        passwordDigit4.setOnKeyListener(this);

        passwordDigit1.addTextChangedListener(digitWatcher);
        passwordDigit2.addTextChangedListener(digitWatcher);
        passwordDigit3.addTextChangedListener(digitWatcher);
        passwordDigit4.addTextChangedListener(digitWatcher);

        passwordDigit1.setOnFocusChangeListener(this);
        passwordDigit2.setOnFocusChangeListener(this);
        passwordDigit3.setOnFocusChangeListener(this);
        passwordDigit4.setOnFocusChangeListener(this);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Launching the home category puts the app in the background while this screen stays on
        // top; returning false means the item is not treated as consumed here.
        if (item.getItemId() == android.R.id.home){
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            startActivity(intent);
        }
        return false;
    }

    @Override
    public void onBackPressed() {

        // Does not call super, so back never pops the lock screen; the user goes to the launcher
        // and the lock stays in place.
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        startActivity(intent);
    }

    private void loadLockState() {
        savedPassword = VelvovikConfig.getPasswordLockWords(this);
        wrongAttempts = VelvovikConfig.getErrorCount(this);

    }

    TextWatcher digitWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Empty text, from clearing a field on focus or after a miss, is ignored, so clearing
            // never moves focus or triggers a check.
            if (!s.toString().equals("")) {

                // Focus walks 1→2→3→4 as characters arrive; only text arriving while field 4 has
                // focus checks the code. Typing 1, 2, 3, 4 gives "1234", which is then hashed.
                if (passwordDigit1.isFocused()) {
                    passwordDigit2.requestFocus();
                } else if (passwordDigit2.isFocused()) {
                    passwordDigit3.requestFocus();
                } else if (passwordDigit3.isFocused()) {
                    passwordDigit4.requestFocus();
                } else if (passwordDigit4.isFocused()) {
                    String enteredCode = passwordDigit1.getText().toString() + passwordDigit2.getText().toString() +
                            passwordDigit3.getText().toString() + passwordDigit4.getText().toString();
                    if (savedPassword.equals(TextFormatter.hash(enteredCode))) {
                        // The popup is anchored to the prompt text; onDestroy dismisses it after
                        // finish.
                        loadingPopup.showAtLocation(findViewById(R.id.enter_password_tv), Gravity.CENTER, 0, 0);
                        VelvovikConfig.setPasswordLockStatus(PassActivity.this, false);       //设置成密码未上锁
                        VelvovikConfig.setErrorCount(PassActivity.this, 0);

                        finish();

                    } else {
                        // Example: a saved count of 2 becomes 3 here, and the toast reports 5 − 3
                        // = 2 tries left.
                        wrongAttempts++;
                        // Five wrong attempts in total log the user out
                        if (wrongAttempts < 5) {
                            passwordDigit1.setText("");
                            passwordDigit2.setText("");
                            passwordDigit3.setText("");
                            passwordDigit4.setText("");
                            // Focusing field 1 also clears it again through onFocusChange.
                            passwordDigit1.requestFocus();

                            ToastUtils.showToast(PassActivity.this, String.format(getString(R.string.format_incorrect_password), "" + (5 - wrongAttempts)));
                            // The count is saved only on non-final misses; the fifth miss logs out
                            // without storing it.
                            VelvovikConfig.setErrorCount(PassActivity.this, wrongAttempts);
                        } else {
                            CloudUtils.logOutInner(PassActivity.this, true);
                            finish();
                        }
                    }
                }


            }
        }
    };

    @Override
    public boolean onKey(View view, int i, KeyEvent keyEvent) {

        AppLog.logWarn("PassActivity", "v.getMemberId():" + (view.getId()));
        int action = keyEvent.getAction();
        // Acts only on key release, so each press is handled once.
        if (action == KeyEvent.ACTION_UP) {
            // Treats any view whose id lies numerically between pwd_et1 and pwd_et4 as a digit
            // field.
            if (view.getId() >= R.id.pwd_et1 && view.getId() <= R.id.pwd_et4) {
                // Delete moves the focus back to the previous digit
                if (i == KeyEvent.KEYCODE_DEL) {
                    // Stays 0 for field 1, so delete in the first field moves nothing.
                    int toView = 0;
                    switch (view.getId()) {
                        case R.id.pwd_et4:
                            toView = R.id.pwd_et3;
                            break;
                        case R.id.pwd_et3:
                            toView = R.id.pwd_et2;
                            break;
                        case R.id.pwd_et2:
                            toView = R.id.pwd_et1;
                            break;
                    }
                    if (toView != 0) {
                        EditText psEditText = (EditText) findViewById(toView);
                        // Moving focus back also empties that field through onFocusChange, so
                        // delete effectively erases the previous digit.
                        psEditText.requestFocus();
                    }
                }
            } else if (i == KeyEvent.KEYCODE_BACK) {
                Intent intent = new Intent(Intent.ACTION_MAIN);
                intent.addCategory(Intent.CATEGORY_HOME);
                startActivity(intent);
            }
        }

        // Returning false lets the field still perform its own key handling.
        return false;
    }

    @Override
    public void onFocusChange(View view, boolean b) {
        // Gaining focus empties the field, so a new character replaces the old one instead of
        // adding to it.
        if (b && view.getId() >= R.id.pwd_et1 && view.getId() <= R.id.pwd_et4) {
            EditText etText = (EditText) findViewById(view.getId());

            etText.setText("");
        }
    }

    @Override
    protected void onDestroy() {
        // Dismisses the popup that may still be showing when finish follows a correct code.
        if (loadingPopup != null) {
            loadingPopup.dismiss();
        }
        super.onDestroy();
    }
}
