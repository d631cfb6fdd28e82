/*
 * Runs the settings tab, which shows the account's name, email or account, avatar, app version and
 * cache size, plus a version-check switch, and sends row clicks to other screens or dialogs.
 * setupViews binds the views and decides whether the password row shows. refresh fills the texts
 * the first time, guarded by the inherited isDataLoaded flag, and recomputes the cache size on
 * every call. Tapping the avatar opens an image picker; its result, or a crop result, is encoded
 * as PNG bytes and uploaded, and the avatar view stays in a loading state until the upload
 * callback clears it. A held upload task is cancelled when the fragment detaches.
 */
package com.velvovik.cloud.fragmentitem;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.velvovik.cloud.VelvovikConfig;
import com.velvovik.cloud.R;
import com.velvovik.cloud.activitys.SystemSettingActivity;
import com.velvovik.cloud.activitys.UserPasswordModifyActivity;
import com.velvovik.cloud.activitys.UserSecurityActivity;
import com.velvovik.cloud.adapter.MaterialSelectorAdapter;
import com.velvovik.cloud.data.AccountInfoData;
import com.velvovik.cloud.data.ClientSettingData;
import com.velvovik.cloud.data.MenuItem2;
import com.velvovik.cloud.manager.BroadcastActions;
import com.velvovik.cloud.util.CacheStorage;
import com.velvovik.cloud.util.CloudApi;
import com.velvovik.cloud.util.DialogHelper;
import com.velvovik.cloud.views.LoadingAvatarView;
import com.velvovik.library.BaseHttpEngine;
import com.velvovik.library.activitys.ImageGridActivity;
import com.velvovik.library.callback.ActionCallback;
import com.velvovik.library.callback.ResultCallback;
import com.velvovik.library.dialog.DialogBuilder;
import com.velvovik.library.data.ResponseData;
import com.velvovik.library.imagepicker.ImageDataManager;
import com.velvovik.library.imagepicker.ImagePickerOptions;
import com.velvovik.library.util.TextFormatter;
import com.velvovik.library.util.ToastUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The fragment is its own click listener, so one onClick serves all six rows registered in
 * setupViews.
 */
public class SettingFragment extends BaseFragment implements View.OnClickListener
{

    /**
     * These fields are filled by ButterKnife.bind in setupViews from the ids in their annotations,
     * and they are null until then.
     */
    @BindView(R.id.user_head_iv)
    LoadingAvatarView mLav_Avatar;
    @BindView(R.id.tv_setting_name)
    TextView          mName_tv;
    @BindView(R.id.tv_setting_account)
    TextView          mAccount_tv;
    @BindView(R.id.tv_setting_version)
    TextView          mVersion_tv;
    @BindView(R.id.setting_cache_tv)
    TextView          mCache_tv;

    @BindView(R.id.rl_setting_head)
    RelativeLayout mAvatarBtn_rl;
    @BindView(R.id.rl_setting_name)
    RelativeLayout mNameBtn_rl;
    @BindView(R.id.rl_setting_password)
    RelativeLayout mPasswordBtn_rl;
    @BindView(R.id.rl_setting_system)
    RelativeLayout mSystemSettingBtn_rl;
    @BindView(R.id.rl_setting_cache)
    RelativeLayout mCleanCacheBtn_rl;
    @BindView(R.id.btn_setting_check_version)
    SwitchCompat   mCheckVersionBtn;
    @BindView(R.id.rl_setting_security)
    RelativeLayout mSecurity_rl;
    @BindView(R.id.setting_logout_rl)
    RelativeLayout mLogoutBtn_rl;

    /**
     * This is the container of the password row, shown or hidden by setupViews.
     */
    @BindView(R.id.setting_password_ll)
    LinearLayout mLl_settingPassword;

    /**
     * The picked content Uri is set from the gallery result, read by startCropImage, and used
     * after a crop result to delete the source file.
     */
    private Uri              mImageUri;
    /**
     * Each upload overwrites this field with the newest task, and onDetach cancels whichever task
     * it holds.
     */
    private AsyncTask        mUploadTask;
    /**
     * The shared picker is fetched, has its download cancelled and gets fresh options on every
     * click, before the row action runs.
     */
    private ImageDataManager mImagePicker;

    @Override
    public View onCreateView(
        LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The view is inflated without attaching, because the container attaches the returned view
        // itself.
        View rootView = inflater.inflate(R.layout.setting_fragment, container, false);
        setHasOptionsMenu(true);
        setupViews(rootView);
        return rootView;
    }

    private void setupViews(View container)
    {
        // Binding must run first, since the listener calls below use bound fields that are null
        // before binding.
        ButterKnife.bind(this, container);
        mAvatarBtn_rl.setOnClickListener(this);
        mPasswordBtn_rl.setOnClickListener(this);
        mCleanCacheBtn_rl.setOnClickListener(this);
        mSystemSettingBtn_rl.setOnClickListener(this);
        mSecurity_rl.setOnClickListener(this);
        mLogoutBtn_rl.setOnClickListener(this);

        // hasOauth becomes true only when account info exists and its oauth list holds "name",
        // "email" or "account"; a null account or a null list leaves it false.
        boolean hasOauth = false;
        AccountInfoData data = CloudApi.getInstance().getAccountInfo();
        ArrayList<String> oauthList = null;
        if(data != null)
        {
            oauthList = data.getOauthList();
        }
        if(oauthList != null && (oauthList.contains("name") || oauthList
            .contains("email") || oauthList.contains("account")))
        {
            hasOauth = true;
        }

        // With a source name, client settings decide: an explicit hide always wins, and
        // otherwise the row shows if settings allow editing or an oauth binding exists. Without a
        // source name, only an oauth binding shows it.
        if (!TextUtils.isEmpty(VelvovikConfig.sourceName)) {
            ClientSettingData clientSettingData = CacheStorage.loadSources();
            if (clientSettingData.isHideEditPassword()
                || (!clientSettingData.isShowEditPassword() && !hasOauth)) {
                mLl_settingPassword.setVisibility(View.GONE);
            } else {
                mLl_settingPassword.setVisibility(View.VISIBLE);
            }
        } else if (hasOauth){
            mLl_settingPassword.setVisibility(View.VISIBLE);
        } else{
            mLl_settingPassword.setVisibility(View.GONE);
        }
    }

    private void refreshUserInfo()
    {
        // Account info comes from the CloudApi singleton. When it is null, the name, account and
        // avatar keep their current values and only the version text is set.
        AccountInfoData accountInfoData = CloudApi.getInstance().getAccountInfo();

        if (accountInfoData != null)
        {
            mName_tv.setText(accountInfoData.getMemberName());
            // Email takes priority over member account. For example, email "" with account "a1"
            // shows "a1", and when both are empty the label is cleared.
            if (!TextUtils.isEmpty(accountInfoData.getEmail()))
            {
                mAccount_tv.setText(accountInfoData.getEmail());
            }
            else if (!TextUtils.isEmpty(accountInfoData.getMemberAccount()))
            {
                mAccount_tv.setText(accountInfoData.getMemberAccount());
            }
            else
            {
                mAccount_tv.setText("");
            }

            // Avatar loading is keyed by member id, and the member name is also passed.
            mLav_Avatar.loadAvatar(accountInfoData.getMemberId(), accountInfoData.getMemberName());
        }

        // The version text is set whether or not account info exists.
        mVersion_tv.setText(TextFormatter.getVersionName(getActivity()));
    }

    private void refreshCacheSize()
    {
        // This placeholder shows until the asynchronous callback delivers a size.
        mCache_tv.setText(R.string.computing);
        VelvovikConfig.calculateCacheSize(new ResultCallback()
        {

            @Override
            public void onResult(Object json)
            {
                // The result's string form must be a whole number; otherwise Long.parseLong throws
                // NumberFormatException. formatFileSize then renders it for display.
                long cacheSize = Long.parseLong(json.toString());
                mCache_tv.setText(TextFormatter.formatFileSize(getActivity(), cacheSize));
            }
        });
    }

    /**
     * The first call fills user info and attaches the version-check switch listener exactly once.
     * Later calls only recompute cache size, so a state change needs reload or refreshAll.
     */
    @Override
    public void refresh()
    {
        // isDataLoaded is inherited, and reload clears it to force the first-load path.
        if (!isDataLoaded)
        {
            refreshUserInfo();
            refreshCacheSize();

            // The stored value is applied before the listener is attached, so restoring it does
            // not immediately write it back.
            mCheckVersionBtn.setChecked(VelvovikConfig.isCheckVersion(getActivity()));
            mCheckVersionBtn.setOnCheckedChangeListener(new CompoundButton
                .OnCheckedChangeListener()
            {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                {
                    // Each toggle stores the new value at once.
                    VelvovikConfig.setCheckVersion(getActivity(), isChecked);
                }
            });

            // The flag is set last, so any later call takes the else branch and only recomputes
            // the cache size.
            isDataLoaded = true;
        }
        else
        {
            refreshCacheSize();
        }
    }

    /**
     * The tab shown: its texts filled the first time, the cache size each time.
     */
    @Override
    public void lazyLoad()
    {
        refresh();
    }

    /**
     * Unlike refresh, this runs the user-info step on every call and leaves isDataLoaded and the
     * switch listener untouched.
     */
    public void refreshAll()
    {
        refreshUserInfo();
        refreshCacheSize();
    }

    @Override
    public void reload()
    {
        // Clearing the flag first makes refresh re-read the switch value and attach a new
        // listener; setOnCheckedChangeListener replaces the previous one.
        isDataLoaded = false;
        refresh();
    }

    @Override
    public void onClick(View view)
    {
        // This runs on every click before the switch, so openImagePicker always starts from a
        // fresh ImagePickerOptions with no pending picker download.
        mImagePicker = ImageDataManager.getInstance();
        mImagePicker.cancelDownload();
        mImagePicker.setOptions(new ImagePickerOptions());
        switch (view.getId())
        {
            case R.id.rl_setting_head:
                openImagePicker();
                break;
            case R.id.rl_setting_password:
                startActivity(new Intent(getActivity(), UserPasswordModifyActivity.class));
                break;
            case R.id.rl_setting_security:
                startActivity(new Intent(getActivity(), UserSecurityActivity.class));
                break;
            case R.id.rl_setting_cache:
                // The callback runs once the dialog reports the action. It toasts the formatted
                // success text and recomputes the displayed cache size.
                DialogHelper.showClearCacheDialog(getActivity(), new ActionCallback()
                {
                    @Override
                    public void onAction()
                    {
                        ToastUtils.showToast(String.format(getString(R.string.action_succuss),
                            getString(R.string.clear_cache)));
                        refreshCacheSize();
                    }
                });

                break;
            case R.id.rl_setting_system:
                startActivity(new Intent(getActivity(), SystemSettingActivity.class));
                break;
            case R.id.setting_logout_rl:
                // Logout is handed entirely to DialogHelper.
                DialogHelper.showUnbindDialog(getActivity());
                break;
        }
    }

    /**
     * This method requires that onClick has already assigned mImagePicker; it does not fetch the
     * picker itself.
     */
    public void openImagePicker()
    {
        // The picker allows a single selection with camera and cropping, shows folders, and hides
        // GIFs and videos.
        mImagePicker.setMultiSelect(false);
        mImagePicker.setShowCamera(true);
        mImagePicker.setCropEnabled(true);
        mImagePicker.setShowGif(false);
        mImagePicker.setShowVideo(false);
        mImagePicker.setShowFolders(true);
        Intent intent = new Intent(getActivity(), ImageGridActivity.class);
        // Request code 4 is the one matched by the picker branch in onActivityResult.
        startActivityForResult(intent, 4);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode)
        {
            // image picker result
            case 4:
                // Only non-null data with result code 1004 is handled; any other outcome falls
                // through to break.
                if (data != null && resultCode == 1004)
                {
                    // The extra is read as a list of file paths, and only the first path is used.
                    final ArrayList<String> images = (ArrayList<String>)
                        data.getSerializableExtra("extra_selected_img_path_list");
                    if (images != null && images.size() > 0)
                    {
                        String path = images.get(0);
                        BitmapFactory.Options options;
                        options = new BitmapFactory.Options();
                        // ARGB_8888 keeps alpha and full colour for the PNG encode below.
                        options.inPreferredConfig = Bitmap.Config.ARGB_8888;

                        // decodeFile returns null for a path it cannot decode, and that skips the
                        // upload with no message.
                        final Bitmap avatarBitmap = BitmapFactory.decodeFile(path, options);
                        if (avatarBitmap != null)
                        {
                            ByteArrayOutputStream bos = new ByteArrayOutputStream();
                            // PNG is lossless, so the quality of 100 has no effect. The whole
                            // encoded image is held in memory and streamed from those bytes.
                            avatarBitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
                            ByteArrayInputStream fstream = new ByteArrayInputStream(bos
                                .toByteArray());

                            // Loading is cleared on state 1 or when a type 106 result arrives,
                            // with or without a response object.
                            mLav_Avatar.setLoading(true);
                            // The returned task is kept so that onDetach can cancel it.
                            mUploadTask = CloudApi.getInstance().uploadAvatarAsync(new BaseHttpEngine
                                .ResponseCallback()
                            {

                                @Override
                                public void onResult(int type, Object json, int state)
                                {
                                    // State 1 is checked before type, so it ends the loading state
                                    // with the network-unavailable toast whatever the type.
                                    if (state == 1)
                                    {
                                        ToastUtils.showToast(R.string.tip_net_is_not_available);
                                        mLav_Avatar.setLoading(false);
                                        return;
                                    }

                                    if (type == 106)
                                    {
                                        if (json != null)
                                        {
                                            ResponseData responseData = (ResponseData) json;
                                            // Only code 200 shows the new avatar, rounded from the
                                            // local bitmap rather than downloaded again; any other
                                            // code toasts the server's error message.
                                            if (responseData.getCode() == 200)
                                            {
                                                mLav_Avatar.setAvatarBitmap(TextFormatter
                                                    .toRoundedBitmap(avatarBitmap, getActivity(), false));
                                            }
                                            else
                                            {
                                                ToastUtils.showToast(responseData.getErrorMsg());
                                            }
                                            mLav_Avatar.setLoading(false);
                                        }
                                        else
                                        {
                                            // With no response object, the connect-failed toast is
                                            // shown and loading is cleared.
                                            ToastUtils.showToast(R.string
                                                .tip_connect_server_failed);
                                            mLav_Avatar.setLoading(false);
                                        }
                                    }
                                }
                            }, fstream);
                        }

                    }
                }

                break;
            // gallery result
            case 3:
                if (resultCode == Activity.RESULT_OK)
                {
                    // The picked Uri is stored here because startCropImage reads it from the
                    // field.
                    mImageUri = data.getData();
                    startCropImage();
                }

                break;
            // camera result
            case 1:
                if (resultCode == Activity.RESULT_OK)
                {
                    // This branch crops mImageUri as it already stands and does not assign it.
                    startCropImage();
                }
                break;
            // crop result
            case 2:
                if (resultCode == Activity.RESULT_OK)
                {
                    // With return-data set in startCropImage, the bitmap may come back in the
                    // "data" extra. Without extras, the result Uri's path is decoded as a file
                    // instead.
                    Bundle extras = data.getExtras();
                    Bitmap photo;
                    if (extras != null)
                    {
                        photo = (Bitmap) extras.getParcelable("data");
                    }
                    else
                    {
                        Uri mUri = data.getData();
                        BitmapFactory.Options options;
                        options = new BitmapFactory.Options();
                        options.inPreferredConfig = Bitmap.Config.ARGB_8888;

                        mUri.getPath();
                        photo = BitmapFactory.decodeFile(mUri.getPath(), options);
                    }

                    if (photo != null)
                    {
                        final Bitmap avatarBitmap = photo;
                        ByteArrayOutputStream bos = new ByteArrayOutputStream();
                        avatarBitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
                        ByteArrayInputStream fstream = new ByteArrayInputStream(bos
                            .toByteArray());

                        // From here on, the upload and callback handling match the picker branch
                        // above.
                        mLav_Avatar.setLoading(true);
                        mUploadTask = CloudApi.getInstance().uploadAvatarAsync(new BaseHttpEngine.ResponseCallback()
                        {

                            @Override
                            public void onResult(int type, Object json, int state)
                            {
                                if (state == 1)
                                {
                                    ToastUtils.showToast(R.string.tip_net_is_not_available);
                                    mLav_Avatar.setLoading(false);
                                    return;
                                }

                                if (type == 106)
                                {
                                    if (json != null)
                                    {
                                        ResponseData responseData = (ResponseData) json;
                                        if (responseData.getCode() == 200)
                                        {
                                            mLav_Avatar.setAvatarBitmap(TextFormatter
                                                .toRoundedBitmap(avatarBitmap, getActivity(), false));
                                        }
                                        else
                                        {
                                            ToastUtils.showToast(responseData.getErrorMsg());
                                        }
                                        mLav_Avatar.setLoading(false);
                                    }
                                    else
                                    {
                                        ToastUtils.showToast(R.string.tip_connect_server_failed);
                                        mLav_Avatar.setLoading(false);
                                    }
                                }
                            }
                        }, fstream);
                    }

                    // This runs whether or not a photo was decoded. The upload already holds its
                    // own PNG bytes, so deleting the source file does not affect it.
                    File f = new File(mImageUri.getPath());
                    if (f.exists())
                    {
                        f.delete();
                    }
                }
                break;
            default:
                break;
        }
    }

    private void startCropImage()
    {
        // The list is filled only when more than one cropper matches, to build the chooser dialog.
        final ArrayList<MenuItem2> menuItems = new ArrayList<>();

        // Only the type is set before the query, which counts the activities that handle the crop
        // action; data and extras are added afterwards.
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setType("image/*");

        PackageManager packageManager = getActivity().getPackageManager();
        List<ResolveInfo> listCrop = packageManager.queryIntentActivities(intent, 0);
        int size = listCrop.size();
        // With no handler, the method shows a toast and returns without launching anything.
        if (size == 0)
        {
            ToastUtils.showToast(R.string.upload_avartar_cant_find_any_crop_app);
            return;
        }

        intent.setData(mImageUri);
        // These extras ask for a 200 by 200 square output at a 1:1 aspect, with scaling allowed
        // and the bitmap returned in the result extras.
        intent.putExtra("outputX", 200);
        intent.putExtra("outputY", 200);
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("scale", true);
        intent.putExtra("return-data", true);

        // A single match is launched directly with an explicit component; several matches open a
        // chooser listing each app's label and icon.
        if (size == 1)
        {
            // The intent is copied so that the shared intent stays without a component.
            Intent i = new Intent(intent);
            ResolveInfo res = listCrop.get(0);
            i.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
            startActivityForResult(i, 2);
        }
        else
        {
            for (ResolveInfo res : listCrop)
            {
                MenuItem2 item = new MenuItem2();
                item.title = getActivity().getPackageManager().getApplicationLabel(res
                    .activityInfo.applicationInfo);
                item.icon = getActivity().getPackageManager().getApplicationIcon(res
                    .activityInfo.applicationInfo);
                // Each item gets its own copy of the intent, pointed at that app's activity.
                item.intent = new Intent(intent);
                item.intent.setComponent(new ComponentName(res.activityInfo.packageName, res
                    .activityInfo.name));
                menuItems.add(item);
            }

            MaterialSelectorAdapter adapter = new MaterialSelectorAdapter(getActivity(), menuItems);
            DialogBuilder builder = DialogBuilder.create(getActivity());
            builder.setTitle((CharSequence) getString(R.string.upload_avartar_select_crop_tools));
            builder.setAdapter(adapter);
            builder.setOnItemClickListener(new DialogBuilder.OnItemClickListener()
            {
                @Override
                public void onItemClick(int which)
                {
                    // which indexes menuItems in adapter order, and the launch uses request code
                    // 2, the same as the single-match path.
                    startActivityForResult(menuItems.get(which).intent, 2);
                }
            });
            builder.build().show();
        }
    }

    /**
     * This static helper broadcasts ACTION_REFRESH_SETTING with no extras through the given
     * context.
     */
    public static void sendAvatarChangedBroadcast(Context context)
    {
        context.sendBroadcast(new Intent(BroadcastActions.ACTION_REFRESH_SETTING));
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        if (mUploadTask != null)
        {
            // cancel(true) allows interrupting the upload thread if it is running; a null field
            // means no upload was started.
            mUploadTask.cancel(true);
        }
    }
}
