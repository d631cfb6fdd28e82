/*
 * Settings of one chat, named by the "dialogId" extra: pin to top and do not disturb. The switches
 * start from the dialog's stored setting. A change is sent through SocketIOManager.setDialogSetting
 * (task 176); on success the setting is stored in the local chat store and the message list is
 * asked to refresh, otherwise the switch goes back. DialogPrivateSettingActivity adds the other
 * member's name for private chats.
 */
package com.velvovik.cloud.activitys;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.widget.CompoundButton;

import com.velvovik.cloud.R;
import com.velvovik.cloud.auth.SocketIOManager;
import com.velvovik.cloud.data.Dialog2;
import com.velvovik.cloud.data.DialogSetting;
import com.velvovik.cloud.fragmentitem.DialogFragment;
import com.velvovik.cloud.manager.ChatDataBaseManager;
import com.velvovik.library.BaseHttpEngine;
import com.velvovik.library.activitys.ToolbarActivity;
import com.velvovik.library.data.ResponseData;
import com.velvovik.library.util.ToastUtils;

public class DialogSysSettingActivity extends ToolbarActivity implements CompoundButton.OnCheckedChangeListener,
        BaseHttpEngine.ResponseCallback {

    protected String dialogId;
    protected Dialog2 dialogData;
    private SwitchCompat topSwitch;
    private SwitchCompat disturbSwitch;
    /**
     * The values last stored, which a failed request restores.
     */
    private boolean savedTop;
    private boolean savedNotDisturb;
    private AsyncTask settingTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestProgressSpinner();
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId());
        setTitle(R.string.scr_title_dialog_setting);

        dialogId = getIntent().getStringExtra("dialogId");
        dialogData = ChatDataBaseManager.getInstance().getDialog(dialogId);
        if (dialogId == null || dialogData == null) {
            finish();
            return;
        }
        savedTop = dialogData.isTop();
        savedNotDisturb = dialogData.isMuted();

        topSwitch = (SwitchCompat) findViewById(R.id.dialog_setting_top_sc);
        disturbSwitch = (SwitchCompat) findViewById(R.id.dialog_setting_disturb_sc);
        // Seeded before the listeners are attached, so showing the stored values sends nothing.
        topSwitch.setChecked(savedTop);
        disturbSwitch.setChecked(savedNotDisturb);
        topSwitch.setOnCheckedChangeListener(this);
        disturbSwitch.setOnCheckedChangeListener(this);
    }

    protected int getLayoutId() {
        return R.layout.activity_dialog_sys_setting;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (settingTask != null) {
            settingTask.cancel(true);
        }
        enableProgress(true);
        settingTask = SocketIOManager.getInstance().setDialogSetting(dialogId,
                topSwitch.isChecked() ? 1 : 0, disturbSwitch.isChecked() ? 1 : 0, this);
        if (settingTask == null) {
            // The chat service is not connected yet; the manager has told the user.
            enableProgress(false);
            restoreSwitches();
        }
    }

    private void restoreSwitches() {
        topSwitch.setOnCheckedChangeListener(null);
        disturbSwitch.setOnCheckedChangeListener(null);
        topSwitch.setChecked(savedTop);
        disturbSwitch.setChecked(savedNotDisturb);
        topSwitch.setOnCheckedChangeListener(this);
        disturbSwitch.setOnCheckedChangeListener(this);
    }

    @Override
    public void onResult(int requestId, Object result, int errorType) {
        enableProgress(false);
        settingTask = null;
        if (errorType == 1) {
            ToastUtils.show(R.string.tip_net_is_not_available);
            restoreSwitches();
            return;
        }
        if (result == null || ((ResponseData) result).getCode() != 200) {
            ToastUtils.show(result == null ? getString(R.string.tip_connect_server_failed) : ((ResponseData) result).getErrorMsg());
            restoreSwitches();
            return;
        }
        savedTop = topSwitch.isChecked();
        savedNotDisturb = disturbSwitch.isChecked();

        DialogSetting setting = new DialogSetting();
        setting.setDialogId(dialogId);
        setting.setDateline(System.currentTimeMillis());
        setting.setTop(savedTop);
        setting.setNotDisturb(savedNotDisturb);
        setting.toSettingJson();
        ChatDataBaseManager.getInstance().insertDialogSetting(setting);
        DialogFragment.sendRefreshBroadcast(this);
        onSettingSaved();
    }

    /**
     * Called once a changed setting is stored.
     */
    protected void onSettingSaved() {
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (settingTask != null) {
            settingTask.cancel(true);
        }
    }
}
