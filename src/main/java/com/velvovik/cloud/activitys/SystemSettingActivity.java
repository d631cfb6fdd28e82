/*
 * Shows six switches for app preferences and keeps each in step with VelvovikConfig. onCreate sets
 * the layout before ButterKnife.bind, since binding looks the switches up in that layout, and then
 * bindSwitches seeds and wires each one.
 */
package com.velvovik.cloud.activitys;

import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.widget.CompoundButton;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.velvovik.cloud.VelvovikConfig;
import com.velvovik.cloud.R;
import com.velvovik.library.activitys.ToolbarActivity;

/**
 * Settings screen: each switch is seeded from VelvovikConfig and saves its new value straight back
 * when toggled, with no confirm step.
 */
public class SystemSettingActivity extends ToolbarActivity {

    /**
     * Fields are package-visible, not private, because SystemSettingActivity_ViewBinding assigns
     * them directly.
     */
    @BindView(R.id.system_setting_push_msg_sb)
    SwitchCompat mSB_PushMsg;

    @BindView(R.id.system_setting_wifi_thumbnails_sb)
    SwitchCompat mSB_Thumbnails;

    @BindView(R.id.system_setting_upload_pic_sb)
    SwitchCompat mSB_OriginalPic;

    @BindView(R.id.setting_multiline_filename_sb_btn)
    SwitchCompat mSB_MultilineFileName;

    @BindView(R.id.setting_full_screen_preview_sb_btn)
    SwitchCompat mSB_FullScreenPreview;

    @BindView(R.id.setting_vertical_preview_sb_btn)
    SwitchCompat mSB_VerticalPreview;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_system_setting);

        ButterKnife.bind(this);

        setTitle(R.string.main_setting_system_setting_title);

        bindSwitches();
    }

    private void bindSwitches() {
        // Each switch is set from the stored value before its listener is attached, so seeding
        // does not write the value back.
        mSB_PushMsg.setChecked(VelvovikConfig.isAccessPushMessage(this));
        mSB_PushMsg.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                VelvovikConfig.setAccessPushMessage(SystemSettingActivity.this, Boolean.valueOf(isChecked));
            }

        });

        mSB_OriginalPic.setChecked(VelvovikConfig.isOriginalUpload(this));
        mSB_OriginalPic.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                VelvovikConfig.setOriginalUpload(SystemSettingActivity.this, isChecked);
            }
        });

        // The listener fires on any change of state, including one made in code, so a later
        // setChecked call that flips the switch would also save.
        mSB_Thumbnails.setChecked(VelvovikConfig.isDisplaysThumbnails(this));
        mSB_Thumbnails.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                VelvovikConfig.setDisplaysThumbnails(SystemSettingActivity.this, isChecked);
            }
        });

        // The file-name and preview switches follow the same pattern: read once at creation and
        // saved on each toggle.
        mSB_MultilineFileName.setChecked(VelvovikConfig.isMultilineFilename(this));
        mSB_MultilineFileName.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                VelvovikConfig.setMultilineFilename(SystemSettingActivity.this, isChecked);
            }
        });

        mSB_FullScreenPreview.setChecked(VelvovikConfig.isFullscreenPreview(this));
        mSB_FullScreenPreview.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                VelvovikConfig.setFullscreenPreview(SystemSettingActivity.this, isChecked);
            }
        });

        mSB_VerticalPreview.setChecked(VelvovikConfig.isVerticalPreview(this));
        mSB_VerticalPreview.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                VelvovikConfig.setVerticalPreview(SystemSettingActivity.this, isChecked);
            }
        });
    }
}
