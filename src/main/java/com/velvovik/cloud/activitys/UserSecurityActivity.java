/*
 * Settings screen for the app's screen lock, with an entry to device management. The switch
 * reflects VelvovikConfig.isScreenLock: turning it off clears the stored lock right here, while
 * turning it on only opens LockModeActivity. The change-lock row is enabled and coloured to match
 * the lock state. onResume and onNewIntent re-read the config when the user returns from the lock
 * screens. Tapping the change row opens LockHandleActivity in a mode chosen by which kind of lock
 * is stored.
 */
package com.velvovik.cloud.activitys;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.velvovik.cloud.R;
import com.velvovik.cloud.VelvovikConfig;
import com.velvovik.library.activitys.ToolbarActivity;

public class UserSecurityActivity extends ToolbarActivity implements View.OnClickListener {

    @BindView(R.id.screen_password_btn)
    SwitchCompat mScreenPswBtn;
    @BindView(R.id.screen_password_change_rl)
    RelativeLayout mChangeScreenPsw_rl;
    @BindView(R.id.device_manage_rl)
    RelativeLayout mDeviceManage_rl;
    @BindView(R.id.screen_password_change_tv)
    TextView mScreenLock_tv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_security_activity);
        setTitle(R.string.main_setting_security_title);
        ButterKnife.bind(this);
        initLockSwitch();
    }

    @Override
    protected void onResume() {
        // Re-read on each return, since another screen may have changed the lock setting while
        // this one was hidden.
        mScreenPswBtn.setChecked(VelvovikConfig.isScreenLock(this));
        super.onResume();
    }

    private void initLockSwitch() {
        mScreenPswBtn.setChecked(VelvovikConfig.isScreenLock(this));
        mScreenPswBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!isChecked) {
                    // Turning the screen lock off clears the stored lock settings
                    VelvovikConfig.setPasswordLockWords(UserSecurityActivity.this, "");
                    VelvovikConfig.setLockPattern(UserSecurityActivity.this, false);
                    VelvovikConfig.setScreenLock(UserSecurityActivity.this, false);
                    // The change row is disabled and greyed because no lock is left to change.
                    mChangeScreenPsw_rl.setEnabled(false);
                    mScreenLock_tv.setTextColor(getResources().getColor(R.color.color_9));
                } else {
                    // Nothing is written to VelvovikConfig here; the setting is left to
                    // LockModeActivity.
                    Intent lockIntent = new Intent(UserSecurityActivity.this, LockModeActivity.class);
                    startActivity(lockIntent);
                }
            }
        });
        mChangeScreenPsw_rl.setEnabled(VelvovikConfig.isScreenLock(this));
        // color_2 when the lock is on, color_9 when it is off.
        mScreenLock_tv.setTextColor(VelvovikConfig.isScreenLock(this) ? getResources().getColor(R.color.color_2) : getResources().getColor(R.color.color_9));

        mChangeScreenPsw_rl.setOnClickListener(this);
        mDeviceManage_rl.setOnClickListener(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {

        // screen_psw_close forces the lock off before resyncing the views; screen_psw_open only
        // resyncs from whatever the config now holds.
        if (intent.getBooleanExtra("screen_psw_close", false)) {
            VelvovikConfig.setScreenLock(this, false);
            mScreenPswBtn.setChecked(VelvovikConfig.isScreenLock(this));
            mChangeScreenPsw_rl.setEnabled(VelvovikConfig.isScreenLock(this));
            mScreenLock_tv.setTextColor(VelvovikConfig.isScreenLock(this) ? getResources().getColor(R.color.color_2) : getResources().getColor(R.color.color_9));
        } else if (intent.getBooleanExtra("screen_psw_open", false)) {
            mScreenPswBtn.setChecked(VelvovikConfig.isScreenLock(this));
            mChangeScreenPsw_rl.setEnabled(VelvovikConfig.isScreenLock(this));
            mScreenLock_tv.setTextColor(VelvovikConfig.isScreenLock(this) ? getResources().getColor(R.color.color_2) : getResources().getColor(R.color.color_9));
        }
        super.onNewIntent(intent);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.screen_password_change_rl:
                // A stored password is checked before the pattern flag, so it wins when both are
                // set; with neither, the tap does nothing.
                if (VelvovikConfig.hasPasswordLockWords(UserSecurityActivity.this)) {
                    Intent lockIntent = new Intent(UserSecurityActivity.this, LockHandleActivity.class);
                    // lockmode 1 is sent for a password lock and -1 for a pattern lock.
                    lockIntent.putExtra("lockmode", 1);
                    startActivity(lockIntent);

                } else if (VelvovikConfig.isLockPattern(this)) {
                    Intent lockIntent = new Intent(UserSecurityActivity.this, LockHandleActivity.class);
                    lockIntent.putExtra("lockmode", -1);
                    startActivity(lockIntent);
                }
                break;
            case R.id.device_manage_rl:
                startActivity(new Intent(this, UserDeviceManageActivity.class));
                break;
        }
    }
}
