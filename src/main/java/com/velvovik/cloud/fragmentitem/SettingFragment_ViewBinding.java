/*
 * Wires SettingFragment's annotated view fields to views found by id inside a source view, and
 * clears them again on unbind. The constructor assigns fourteen fields through
 * findRequiredViewAsType, which fails if an id is missing or the view has another type; the
 * description string names the field in that error. unbind drops the target reference before
 * nulling the fields, so a second call throws IllegalStateException.
 */
package com.velvovik.cloud.fragmentitem;

import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.velvovik.cloud.R;
import com.velvovik.cloud.views.LoadingAvatarView;

public class SettingFragment_ViewBinding implements Unbinder
{
    /**
     * The target is non-null from construction until unbind, and null marks the bindings as
     * cleared.
     */
    private SettingFragment target;

    public SettingFragment_ViewBinding(SettingFragment target, View source)
    {
        this.target = target;

        // Each lookup casts the found view to the given class, so the layout's view types must
        // match the field types.
        target.mLav_Avatar = Utils.findRequiredViewAsType(source, R.id.user_head_iv, "field 'mLav_Avatar'", LoadingAvatarView.class);
        target.mName_tv = Utils.findRequiredViewAsType(source, R.id.tv_setting_name, "field 'mName_tv'", TextView.class);
        target.mAccount_tv = Utils.findRequiredViewAsType(source, R.id.tv_setting_account, "field 'mAccount_tv'", TextView.class);
        target.mVersion_tv = Utils.findRequiredViewAsType(source, R.id.tv_setting_version, "field 'mVersion_tv'", TextView.class);
        target.mCache_tv = Utils.findRequiredViewAsType(source, R.id.setting_cache_tv, "field 'mCache_tv'", TextView.class);
        target.mAvatarBtn_rl = Utils.findRequiredViewAsType(source, R.id.rl_setting_head, "field 'mAvatarBtn_rl'", RelativeLayout.class);
        target.mNameBtn_rl = Utils.findRequiredViewAsType(source, R.id.rl_setting_name, "field 'mNameBtn_rl'", RelativeLayout.class);
        target.mPasswordBtn_rl = Utils.findRequiredViewAsType(source, R.id.rl_setting_password, "field 'mPasswordBtn_rl'", RelativeLayout.class);
        target.mSystemSettingBtn_rl = Utils.findRequiredViewAsType(source, R.id.rl_setting_system, "field 'mSystemSettingBtn_rl'", RelativeLayout.class);
        target.mCleanCacheBtn_rl = Utils.findRequiredViewAsType(source, R.id.rl_setting_cache, "field 'mCleanCacheBtn_rl'", RelativeLayout.class);
        target.mCheckVersionBtn = Utils.findRequiredViewAsType(source, R.id.btn_setting_check_version, "field 'mCheckVersionBtn'", SwitchCompat.class);
        target.mSecurity_rl = Utils.findRequiredViewAsType(source, R.id.rl_setting_security, "field 'mSecurity_rl'", RelativeLayout.class);
        target.mLogoutBtn_rl = Utils.findRequiredViewAsType(source, R.id.setting_logout_rl, "field 'mLogoutBtn_rl'", RelativeLayout.class);
        target.mLl_settingPassword = Utils.findRequiredViewAsType(source, R.id.setting_password_ll,
            "field 'mLl_settingPassword'", LinearLayout.class);
    }

    @Override
    public void unbind()
    {
        SettingFragment target = this.target;
        // A repeated unbind fails fast instead of nulling the fields again.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        // After this, any use of these fields in SettingFragment, such as in a late refresh or
        // upload callback, meets null.
        target.mLav_Avatar = null;
        target.mName_tv = null;
        target.mAccount_tv = null;
        target.mVersion_tv = null;
        target.mCache_tv = null;
        target.mAvatarBtn_rl = null;
        target.mNameBtn_rl = null;
        target.mPasswordBtn_rl = null;
        target.mSystemSettingBtn_rl = null;
        target.mCleanCacheBtn_rl = null;
        target.mCheckVersionBtn = null;
        target.mSecurity_rl = null;
        target.mLogoutBtn_rl = null;
        target.mLl_settingPassword = null;
    }
}
