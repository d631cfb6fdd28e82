package com.velvovik.cloud;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.velvovik.cloud.views.SwitchButton;
import com.velvovik.library.BaseActivity;
import com.velvovik.library.NetworkUtils;
import com.velvovik.library.util.NetUtils;
import com.velvovik.library.util.ToastUtils;

public class SettingActivity extends BaseActivity {
    private TextView lockStatusView;
    private static SettingActivity instance;

    private void refreshLockStatus(TextView view) {
        view.setText(NetworkUtils.isLockOpened(this) ? R.string.opened : R.string.closed);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK && lockStatusView != null) {
            refreshLockStatus(lockStatusView);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.setting_clear_cache_ll: {
                ToastUtils.clearCache(SettingActivity.this);
            }
            break;
            case R.id.setting_feedback_ll: {
                Intent intent = new Intent(Intent.ACTION_SENDTO);
                intent.setType("text/plain");
                intent.setData(Uri.parse(""));
                intent.putExtra(Intent.EXTRA_SUBJECT, String.format(getString(R.string.format_advise_email_title), AccountManager.getInstance().getCurrentUser().getMemberName(), NetUtils.getVersionName(this)));
                startActivity(Intent.createChooser(intent, getString(R.string.title_send_email)));
            }
            break;
            case R.id.setting_lock_ll: {
                Intent intent = new Intent(this, LockSettingActivity.class);
                startActivityForResult(intent, 1001);
            }
            break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting_layout);
        getTitleBar().showBack();
        setTitle(R.string.title_setting);

        SwitchButton pushSwitch = (SwitchButton) findViewById(R.id.setting_access_push_switch_btn);
        boolean push = !NetworkUtils.isPushDisabled(this);
        pushSwitch.setChecked(push);
        pushSwitch.setOnCheckedChangeListener(new SettingPushCheckListener(this));

        SwitchButton soundSwitch = (SwitchButton) findViewById(R.id.setting_access_push_sound_btn);
        soundSwitch.setChecked(!NetworkUtils.isSoundDisabled(this));
        soundSwitch.setOnCheckedChangeListener(new SettingSoundCheckListener(this));

        findViewById(R.id.setting_clear_cache_ll).setOnClickListener(this);
        findViewById(R.id.setting_feedback_ll).setOnClickListener(this);
        findViewById(R.id.setting_lock_ll).setOnClickListener(this);

        lockStatusView = (TextView) findViewById(R.id.setting_lock_status);
        refreshLockStatus(lockStatusView);
        bindTitleView(null, getTitleBar().getView().findViewById(R.id.title_bar_title_tv));

        instance = this;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        instance = null;
    }
}
