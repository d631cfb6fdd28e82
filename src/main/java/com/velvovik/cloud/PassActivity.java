/*
 * Shows a lock screen with four password fields and loads the stored lock password into password
 * at creation. One shared text watcher follows typing in all four fields. The focus listener
 * clears a field when it gains focus, and the key listener moves focus back one field on delete.
 * Back, from the activity, sends the user to the home screen instead of closing the lock. A
 * full-screen loading popup is built in initViews and dismissed in onDestroy.
 */
package com.velvovik.cloud;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.velvovik.library.BaseActivity;
import com.velvovik.library.NetworkUtils;
import com.velvovik.library.util.LogUtils;

public class PassActivity extends BaseActivity implements View.OnFocusChangeListener, View.OnKeyListener {
    /**
     * A single watcher instance is attached to all four fields, so it must tell the fields apart
     * itself.
     */
    TextWatcher textWatcher = new PassTextWatcher(this);
    PopupWindow loadingPopup;
    EditText pwdEt1;
    EditText pwdEt2;
    EditText pwdEt3;
    EditText pwdEt4;
    TextView enterPasswordTv;
    String password;
    private View popupView;
    int pendingIndex;
    private LayoutInflater inflater;

    private void initViews() {
        getTitleBar().showBack();
        this.getBackButton().setOnClickListener(new PassClickListener(this));
        pwdEt1 = (EditText) this.findViewById(R.id.pwd_et1);
        pwdEt2 = (EditText) this.findViewById(R.id.pwd_et2);
        pwdEt3 = (EditText) this.findViewById(R.id.pwd_et3);
        pwdEt4 = (EditText) this.findViewById(R.id.pwd_et4);
        enterPasswordTv = (TextView) findViewById(R.id.enter_password_tv);

        inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        popupView = inflater.inflate(R.layout.loading_pop_up_window, null);
        // The popup fills the whole window, so while it is shown it covers the fields.
        loadingPopup = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        pwdEt1.setOnKeyListener(this);
        pwdEt2.setOnKeyListener(this);
        pwdEt3.setOnKeyListener(this);
        pwdEt4.setOnKeyListener(this);

        pwdEt1.addTextChangedListener(textWatcher);
        pwdEt2.addTextChangedListener(textWatcher);
        pwdEt3.addTextChangedListener(textWatcher);
        pwdEt4.addTextChangedListener(textWatcher);
        pwdEt1.setOnFocusChangeListener(this);
        pwdEt2.setOnFocusChangeListener(this);
        pwdEt3.setOnFocusChangeListener(this);
        pwdEt4.setOnFocusChangeListener(this);
    }

    private void loadPassword() {
        password = NetworkUtils.getLockPassword(this);
    }

    // The lock screen cannot be left with back; go to the home screen instead
    @Override
    public void onBackPressed() {
        Intent home = new Intent(Intent.ACTION_MAIN);
        home.addCategory(Intent.CATEGORY_HOME);
        // Starting the home intent leaves this activity in place, so the lock is still shown when
        // the app comes back.
        startActivity(home);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTransitions(R.anim.fade_in, R.anim.hold, R.anim.hold, R.anim.fade_out);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.app_lock);
        initViews();
        loadPassword();
    }

    @Override
    protected void onDestroy() {
        if (loadingPopup != null) {
            loadingPopup.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public void onFocusChange(View focusView, boolean focused) {
        // The range test assumes the ids of pwd_et1 to pwd_et4 are ordered in that sequence. A
        // field in that range is emptied when it gains focus, so typing there replaces its
        // character.
        if (focused && focusView.getId() >= R.id.pwd_et1 && focusView.getId() <= R.id.pwd_et4) {
            ((EditText) this.findViewById(focusView.getId())).setText("");
        }
    }

    @Override
    public boolean onKey(View view, int keyCode, KeyEvent event) {
        LogUtils.error("PassActivity", "v.getMemberId():" + view.getId() + "keyCode:" + keyCode);
        // Only key release is handled, so a single press of delete moves focus back exactly once.
        if (event.getAction() == KeyEvent.ACTION_UP) {
            if (view.getId() >= R.id.pwd_et1 && view.getId() <= R.id.pwd_et4) {
                if (keyCode == KeyEvent.KEYCODE_DEL && view.getId() != R.id.pwd_et1) {
                    // The previous field is found by subtracting one from the id, which assumes
                    // the four ids are consecutive. A delete in the first field has no field
                    // before it and is skipped by the check above.
                    EditText pwdEt = (EditText) this.findViewById(view.getId()- 1);
                    pwdEt.requestFocus();
                }
            } else if (keyCode == KeyEvent.KEYCODE_BACK) {
                Intent home = new Intent(Intent.ACTION_MAIN);
                home.addCategory(Intent.CATEGORY_HOME);
                startActivity(home);
            }
        }
        // Returning false lets the field also process the key, so delete still removes its text.
        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
