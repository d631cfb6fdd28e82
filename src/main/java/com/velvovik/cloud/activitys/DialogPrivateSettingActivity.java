/*
 * Settings of a private chat, named by the "dialogId" extra: the other member's name above the
 * pin-to-top and do-not-disturb switches of DialogSysSettingActivity. The chat screen opens it for
 * a result and refreshes its list on RESULT_OK, which is set once a changed setting is stored.
 */
package com.velvovik.cloud.activitys;

import android.os.Bundle;
import android.widget.TextView;

import com.velvovik.cloud.R;

public class DialogPrivateSettingActivity extends DialogSysSettingActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (dialogData != null) {
            ((TextView) findViewById(R.id.dialog_private_setting_name_tv)).setText(dialogData.getName());
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_dialog_private_setting;
    }

    @Override
    protected void onSettingSaved() {
        setResult(RESULT_OK);
    }
}
