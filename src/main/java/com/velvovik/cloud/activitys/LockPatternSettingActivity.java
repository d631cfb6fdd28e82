/*
 * Settings screen with a switch that turns the lock on or off and a row that changes the pattern;
 * both start from VelvovikConfig.isLockEnabled. The row first starts LockPatternActivity in compare
 * mode as request 3, and only a RESULT_OK from that launches create mode as request 4. Results for
 * requests 1 and 2 bring the switch, row and stored flag back in line with whether the flow was
 * confirmed or cancelled.
 */
package com.velvovik.cloud.activitys;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velvovik.cloud.R;
import com.velvovik.cloud.views.SwitchButton;
import com.velvovik.cloud.VelvovikConfig;
import com.velvovik.library.activitys.BaseActivity;

import haibison.android.lockpattern.utils.AlpSettings;

public class LockPatternSettingActivity extends BaseActivity implements View.OnClickListener {
    private SwitchButton lockSwitch;
    private LinearLayout changeLayout;
    private TextView changeTitle;

    /**
     * With the lock enabled, this returns to UserSecurityActivity with CLEAR_TOP, removing the
     * activities stacked above it. Otherwise it only finishes.
     */
    public void goBack() {
        if(VelvovikConfig.isLockEnabled(this)){
            Intent intent=new Intent(this,UserSecurityActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }else {
            finish();
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 1:
                if (resultCode == RESULT_CANCELED) {
                    VelvovikConfig.setLockEnabled(this,false);
                    lockSwitch.setChecked(VelvovikConfig.isLockEnabled(this));
                    changeLayout.setEnabled(false);
                    changeTitle.setTextColor(getResources().getColor(R.color.desc_color));
                } else if (resultCode == RESULT_OK) {
                    changeLayout.setEnabled(true);
                    changeTitle.setTextColor(getResources().getColor(R.color.black_text_selector));
                }
                break;
            case 2:
                switch (resultCode) {
                    case RESULT_CANCELED:
                        VelvovikConfig.setLockEnabled(this,true);
                        lockSwitch.setChecked(VelvovikConfig.isLockEnabled(this));
                        changeLayout.setEnabled(true);
                        changeTitle.setTextColor(getResources().getColor(R.color.black_text_selector));
                        break;
                    case RESULT_OK:
                        changeLayout.setEnabled(false);
                        changeTitle.setTextColor(getResources().getColor(R.color.desc_color));
                        break;
                }
                break;
            case 3:
                switch (resultCode) {
                    case RESULT_OK:
                        startActivityForResult(new Intent(LockPatternActivity.ACTION_CREATE_PATTERN, null, this, LockPatternActivity.class), 4);
                        break;
                    case RESULT_CANCELED:
                        break;
                }
                break;
            case 4:
                switch (resultCode) {
                    case RESULT_OK:
                        break;
                    case RESULT_CANCELED:
                        break;
                }
                break;
        }
    }

    @Override
    public void onBackPressed() {
        goBack();
    }

    @Override
    public void onClick(View v) {
        // Changing the pattern requires confirming the current one first. onActivityResult
        // continues this flow at request 3.
        switch (v.getId()) {
            case R.id.rl_lock_pattern_change:
                startActivityForResult(new Intent(LockPatternActivity.ACTION_COMPARE_PATTERN, null, this, LockPatternActivity.class), 3);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setContentView(R.layout.activity_lock_pattern);
        this.setTitle(R.string.lock_pattern_setting_title);
        AlpSettings.Security.setAutoSavePattern(this, true);
        AlpSettings.Display.setStealthMode(this, false);

        changeTitle = (TextView) findViewById(R.id.rl_lock_pattern_change_title);
        changeLayout = (LinearLayout) findViewById(R.id.rl_lock_pattern_change);
        changeLayout.setOnClickListener(this);
        // The row's enabled state and text colour follow the stored lock flag, using the same
        // colour pair that onActivityResult applies.
        changeLayout.setEnabled(VelvovikConfig.isLockEnabled(this));
        if (VelvovikConfig.isLockEnabled(this)) {
            changeTitle.setTextColor(getResources().getColor(R.color.black_text_selector));
        } else {
            changeTitle.setTextColor(getResources().getColor(R.color.desc_color));
        }
        lockSwitch = (SwitchButton) findViewById(R.id.setting_access_lockpattern_switch_btn);
        lockSwitch.setChecked(VelvovikConfig.isLockEnabled(this));
        // The listener receives this activity, so it can launch the flows whose results arrive in
        // onActivityResult.
        lockSwitch.setOnCheckedChangeListener(new SwitchCheckListener(this));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case android.R.id.home:
                goBack();
                return true;
        }

        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * Turning the switch on stores the lock as enabled and asks for a new pattern (request 1);
     * turning it off stores it as disabled and asks for the current pattern (request 2). A cancel
     * in either flow puts the stored flag and the switch back in onActivityResult, and the change
     * that makes is ignored here because it matches the stored flag.
     */
    private static class SwitchCheckListener implements android.widget.CompoundButton.OnCheckedChangeListener {
        private final LockPatternSettingActivity activity;

        SwitchCheckListener(LockPatternSettingActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onCheckedChanged(android.widget.CompoundButton buttonView, boolean isChecked) {
            if (isChecked == VelvovikConfig.isLockEnabled(activity)) {
                return;
            }
            VelvovikConfig.setLockEnabled(activity, isChecked);
            String action = isChecked ? LockPatternActivity.ACTION_CREATE_PATTERN : LockPatternActivity.ACTION_COMPARE_PATTERN;
            activity.startActivityForResult(new Intent(action, null, activity, LockPatternActivity.class), isChecked ? 1 : 2);
        }
    }
}
