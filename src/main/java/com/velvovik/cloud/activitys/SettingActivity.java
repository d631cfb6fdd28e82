/*
 * The older settings screen, which the lock screens return to with CLEAR_TOP once a lock is set or
 * turned off. It holds the push message switch, the lock status row (opening UserSecurityActivity),
 * and rows to clear the cache and to send feedback by email. The lock status is read again when
 * the lock screens return a result.
 */
package com.velvovik.cloud.activitys;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.velvovik.cloud.R;
import com.velvovik.cloud.VelvovikConfig;
import com.velvovik.cloud.util.CloudApi;
import com.velvovik.cloud.util.DialogHelper;
import com.velvovik.library.activitys.ToolbarActivity;
import com.velvovik.library.callback.ActionCallback;
import com.velvovik.library.util.TextFormatter;
import com.velvovik.library.util.ToastUtils;

public class SettingActivity extends ToolbarActivity implements View.OnClickListener {
    private TextView lockStatusView;
    private static SettingActivity instance;

    /**
     * The lock state from VelvovikConfig selects the "opened" or "closed" string, which is
     * inserted into the status format.
     */
    private void refreshLockStatus(TextView view) {
        view.setText(getString(R.string.scr_format_lock_status, getString(VelvovikConfig.isScreenLock(this) ? R.string.opened : R.string.closed)));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any OK result refreshes the status, whatever its request code, while a cancelled return
        // leaves the text unchanged. The null check covers a result that arrives before onCreate
        // has set the view.
        if (resultCode == RESULT_OK && lockStatusView != null) {
            refreshLockStatus(lockStatusView);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The lock screens come back here with CLEAR_TOP after a change.
        if (lockStatusView != null) {
            refreshLockStatus(lockStatusView);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.setting_clear_cache_ll: {
                // The callback passed to the dialog only shows a success toast.
                DialogHelper.showClearCacheDialog(SettingActivity.this, new ActionCallback() {
                    @Override
                    public void onAction() {
                        ToastUtils.show(R.string.tip_set_successful);
                    }
                });
            }
            break;
            case R.id.setting_feedback_ll: {
                Intent intent = new Intent(Intent.ACTION_SENDTO);
                // ACTION_SENDTO with a bare "mailto:" URI limits the chooser to email apps and
                // leaves the recipient empty.
                intent.setData(Uri.parse("mailto:"));
                // The subject format is filled with the member name from CloudApi and the app
                // version name.
                intent.putExtra(Intent.EXTRA_SUBJECT, String.format(getString(R.string.format_advise_email_title), CloudApi.getInstance().getMemberName(), TextFormatter.getVersionName(this)));
                startActivity(Intent.createChooser(intent, getString(R.string.title_send_email)));
            }
            break;
            case R.id.setting_lock_ll: {
                Intent intent = new Intent(this, UserSecurityActivity.class);
                // This starts UserSecurityActivity for a result, which onActivityResult uses to
                // refresh the lock status row.
                startActivityForResult(intent, 1001);
            }
            break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        setTitle(R.string.title_setting);

        SwitchCompat pushSwitch = (SwitchCompat) findViewById(R.id.setting_access_push_switch_btn);
        boolean push = VelvovikConfig.isAccessPushMessage(this);
        pushSwitch.setChecked(push);
        // The listener is attached after setChecked, so loading the saved state does not write it
        // back.
        pushSwitch.setOnCheckedChangeListener(new SettingPushCheckListener());

        findViewById(R.id.setting_clear_cache_ll).setOnClickListener(this);
        findViewById(R.id.setting_feedback_ll).setOnClickListener(this);
        findViewById(R.id.setting_lock_ll).setOnClickListener(this);

        lockStatusView = (TextView) findViewById(R.id.setting_lock_status);
        // This is the first read of the lock state; after this it is read again only on an OK
        // result or a new intent.
        refreshLockStatus(lockStatusView);

        // The static reference is set once the views are ready and is cleared in onDestroy.
        instance = this;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing the static reference stops it from pointing at a destroyed screen.
        instance = null;
    }

    /**
     * Stores the push switch as soon as it changes.
     */
    private class SettingPushCheckListener implements CompoundButton.OnCheckedChangeListener {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Each toggle writes the new value at once, with no separate save step.
            VelvovikConfig.setAccessPushMessage(SettingActivity.this, isChecked);
        }
    }
}
