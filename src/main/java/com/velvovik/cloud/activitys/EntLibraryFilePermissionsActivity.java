/*
 * Lets the user choose what recipients may do with one shared file or folder before it is sent to
 * chosen members. onCreate reads the item from the intent, looks up its library record and derives
 * which permissions can be offered; setupViews then wires the three permission switches, the note
 * field and, for folders only, the expiry controls. For folders the send button stays disabled
 * until a library-info request returns. Pressing send packs the switch states, the note and
 * expireTime into JSON for SocketIOManager.uploadFile, and onResult either shows an error or moves
 * to a screen picked by sendFileType.
 */
package com.velvovik.cloud.activitys;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.velvovik.cloud.R;
import com.velvovik.cloud.auth.SocketIOManager;
import com.velvovik.cloud.data.Dialog2;
import com.velvovik.cloud.data.DialogMessage;
import com.velvovik.cloud.data.FileItem2;
import com.velvovik.cloud.data.FileListResult2;
import com.velvovik.cloud.data.LibraryMember;
import com.velvovik.cloud.data.MemberItem;
import com.velvovik.cloud.data.Permissions;
import com.velvovik.cloud.database.DatabaseContract;
import com.velvovik.cloud.manager.MountDataBaseManager;
import com.velvovik.cloud.util.CloudApi;
import com.velvovik.cloud.util.CloudUtils;
import com.velvovik.cloud.util.FileTypeUtils;
import com.velvovik.library.activitys.ToolbarActivity;
import com.velvovik.library.BaseHttpEngine;
import com.velvovik.library.dialog.DialogBuilder;
import com.velvovik.library.image.ImageLoader;
import com.velvovik.library.util.TextFormatter;
import com.velvovik.library.util.ToastUtils;
import com.google.gson.Gson;

import io.github.rockerhieu.emojicon.EmojiconEditText;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

public class EntLibraryFilePermissionsActivity extends ToolbarActivity implements View.OnClickListener, DatePicker.OnDateChangedListener, TimePicker.OnTimeChangedListener, BaseHttpEngine.ResponseCallback {

    /**
     * One pattern shared by every conversion between expireTime strings, timestamps and display
     * text on this screen.
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm");

    @BindView(R.id.file_item_pic)
    ImageView mFilePic_iv;
    @BindView(R.id.file_item_name)
    TextView mFileName_tv;
    @BindView(R.id.file_item_size)
    TextView mFileSize_tv;

    @BindView(R.id.yk_send_file_postscript_ll)
    View mFilePostscrip_ll;
    @BindView(R.id.yk_send_file_postscript_et)
    EmojiconEditText mPostscript_et;
    @BindView(R.id.yk_send_file_postscript_number_tv)
    TextView mPostscriptNumber_tv;

    @BindView(R.id.yk_file_permissions_expired_setting_ll)
    View mLl_expiredSetting;
    @BindView(R.id.yk_file_permissions_expired_days_rl)
    View mRl_expiredDays;
    @BindView(R.id.yk_file_permissions_expired_days_hint_tv)
    TextView mTv_expiredDaysHint;
    @BindView(R.id.yk_file_permissions_expired_date_rl)
    View mRl_expiredDate;
    @BindView(R.id.yk_file_permissions_expired_date_hint_tv)
    TextView mTv_expiredDateHint;

    @BindView(R.id.btn_preview_permission)
    SwitchCompat mPreviewSwitchButton;
    @BindView(R.id.btn_download_permission)
    SwitchCompat mDownloadSwitchButton;

    @BindView(R.id.btn_upload_permission)
    SwitchCompat mUploadSwitchButton;
    @BindView(R.id.upload_permission_ll)
    View mUpload_ll;

    /**
     * Seeded with the current time in setupViews for folders only; the date and time pickers write
     * into it directly, so any code that opens the picker needs it non-null.
     */
    private Calendar expiredCalendar;
    /**
     * Expiry value handed to uploadFile. It stays empty for plain files, because their expiry rows
     * are hidden; for folders it starts seven days ahead and is replaced by whatever the expiry
     * dialogs pick.
     */
    private String expireTime = "";

    /**
     * Read from the intent extra "send_file_type"; it hides the note row when it is 5 and picks
     * where onResult navigates after a successful send.
     */
    private int sendFileType;
    private int mountId;

    private LibraryMember linkData;
    private FileItem2 fileData;

    /**
     * Gate for the send menu item; onCreateOptionsMenu reads it each time the menu is rebuilt
     * through supportInvalidateOptionsMenu.
     */
    private boolean sendEnabled = false;

    /**
     * Set from the library's own properties; if those are null both stay false, and the matching
     * switches are then locked off.
     */
    private boolean uploadAllowed;
    private boolean downloadAllowed;
    private boolean previewChecked;

    private ImageLoader imageLoader;

    /**
     * Library-info request for folders, cancelled in onDestroy; submitTask is the send request and
     * is also passed to the loading toast.
     */
    private AsyncTask loadTask;
    private AsyncTask submitTask;

    /**
     * When true the expiry dialog offers the two customDays entries instead of the resource list,
     * and the date picker caps the chosen date at customDays from now.
     */
    private boolean customDaysMode = false;
    private int customDays = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestProgressSpinner();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_file_select_permissions);

        ButterKnife.bind(this);

        setTitle(R.string.permissions_setting);

        // fileData must be present, because the mount lookup and every later step dereference it
        // without a check.
        fileData = getIntent().getParcelableExtra("filedata");
        sendFileType = getIntent().getIntExtra("send_file_type", 0);
        // initPermissionState reads properties from this record, so the mount must already be
        // stored by MountDataBaseManager.
        linkData = MountDataBaseManager.getInstance().getMountById(fileData.getMountId());
        mountId = fileData.getMountId();

        imageLoader = new ImageLoader(this, getResources().getDimensionPixelSize(R.dimen.list_item_image_size));
        imageLoader.setCacheDirectory(this, ".thumbnail/");
        // The order here matters: the tags set in setupViews refer to these three icons by
        // position.
        imageLoader.setTypeIcons(R.drawable.ic_ai, R.drawable.ic_psd, R.drawable.ic_image);

        initPermissionState();
        setupViews();
    }

    private void initPermissionState() {

        // Upload and download can only be granted when the library itself grants write and read;
        // preview is always offered and starts on.
        Permissions permissions = linkData.getProperties();

        if (permissions != null) {
            uploadAllowed = permissions.getFileWrite();
            downloadAllowed = permissions.getFileRead();
        }

        previewChecked = true;
    }



    private void setupViews() {
        // Directory items get a folder icon, a default seven-day expiry and the expiry rows; plain
        // files hide the expiry rows and show a type icon instead.
        if (fileData.getDirFlag() == 1) {
            Permissions permission = fileData.getPermission();

            // A null permission falls to the generic send-folder icon.
            if (permission != null && permission.getCollectionType().equals("private")) {

                mFilePic_iv.setImageResource(R.drawable.yk_ic_collection_folder);
            } else {

                mFilePic_iv.setImageResource(R.drawable.yk_ic_send_folder);
            }

            // 获取到当前时间并初始化
            expiredCalendar = Calendar.getInstance();
            // The expiry sent if the user never opens the expiry dialog.
            expireTime = CloudUtils.formatDateOffset(7, dateFormat, false);

            mLl_expiredSetting.setVisibility(View.VISIBLE);
            mRl_expiredDays.setOnClickListener(this);
            mRl_expiredDate.setOnClickListener(this);
        } else {
            mLl_expiredSetting.setVisibility(View.GONE);

            mFilePic_iv.setImageResource(fileData.getIconRes(this));
            // Only design files get a tagged icon and a thumbnail load; other files keep the plain
            // type icon from getIconRes.
            if (FileTypeUtils.isDesignFile(fileData.getFileName())) {
                if (FileTypeUtils.getDocumentType(fileData.getFileName()).equals("ai")) {
                    // The tag picks the type icon registered in setTypeIcons, counting from the
                    // last one: 2 ai, 1 psd, 0 image.
                    mFilePic_iv.setTag(2);
                } else if (FileTypeUtils.getDocumentType(fileData.getFileName()).equals("psd")) {
                    mFilePic_iv.setTag(1);
                } else {
                    mFilePic_iv.setTag(0);
                }

                String url = fileData.getDownloadUrl();
                int state = fileData.getSourceType();
                // Items whose source state is uploading or queued for upload keep the icon and
                // never start a thumbnail load.
                if (state != DatabaseContract.FileState.UPLOADING.ordinal() && state != DatabaseContract.FileState.ADDED_UPLOAD_QUEUE.ordinal()) {
                    imageLoader.display(url, mFilePic_iv, false);
                }
            }
        }

        mFileName_tv.setText(fileData.getFileName());
        // Folders show no size text.
        mFileSize_tv.setText(fileData.getDirFlag() == 1 ? "" : TextFormatter.formatFileSize(this, fileData.getFileSize()));

        mFilePostscrip_ll.setVisibility(sendFileType == 5 ? View.GONE : View.VISIBLE);

        mPreviewSwitchButton.setChecked(previewChecked);
        // Download is both checked and enabled only when the library grants read, so without read
        // it stays off and cannot be switched on.
        mDownloadSwitchButton.setChecked(downloadAllowed);
        mDownloadSwitchButton.setEnabled(downloadAllowed);

        // With download on, preview is forced on by locking its switch; the download listener
        // keeps this pairing later.
        if (downloadAllowed) {
            mPreviewSwitchButton.setEnabled(false);
        }

        mPreviewSwitchButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Only turning a switch off needs the at-least-one check; when ensureAnyPermission
                // re-checks the switch, this listener fires again with true and does nothing.
                if (!isChecked) {
                    ensureAnyPermission(buttonView);
                }
            }
        });

        mDownloadSwitchButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Turning download off hands preview back to the user; turning it on checks
                // preview and locks it, so download never goes out without preview.
                if (!isChecked) {
                    mPreviewSwitchButton.setEnabled(true);
                } else {
                    mPreviewSwitchButton.setEnabled(false);
                    mPreviewSwitchButton.setChecked(true);
                }
            }
        });

        // Upload always starts off, even when the library allows writing, and can only be switched
        // on when uploadAllowed.
        mUploadSwitchButton.setChecked(false);
        mUploadSwitchButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!isChecked) {
                    ensureAnyPermission(buttonView);
                }
            }
        });


        mUploadSwitchButton.setEnabled(uploadAllowed);


        // Shows the starting note length so the counter is right before the first edit; the
        // watcher below refreshes it on every change.
        mPostscriptNumber_tv.setText(String.format(getString(R.string.yk_send_file_postscript_number_text), mPostscript_et.getText().toString().length()));
        mPostscript_et.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                mPostscriptNumber_tv.setText(String.format(getString(R.string.yk_send_file_postscript_number_text), s.length()));
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Folders must wait for requestLinkSettings before sending; files can be sent at once, so
        // the menu is rebuilt with the button enabled.
        if (fileData.getDirFlag() == 1) {
            requestLinkSettings();
        } else {
            sendEnabled = true;
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * 每一次都要保证有至少一个权限被选中
     */
    private void ensureAnyPermission(CompoundButton v) {
        // Looks at the two switches other than v; if both are off, v is turned back on and a toast
        // explains. Example: download and upload both off and the user turns preview off, so
        // preview is re-checked and the warning shows.
        boolean ensureAnyPermissionResult = true;
        switch (v.getId()) {
            case R.id.btn_preview_permission:// 点击预览权限按钮
                if (!mDownloadSwitchButton.isChecked() && !mUploadSwitchButton.isChecked()) {
                    ensureAnyPermissionResult = false;
                }
                break;
            case R.id.btn_upload_permission:// 点击上传权限按钮
                if (!mPreviewSwitchButton.isChecked() && !mDownloadSwitchButton.isChecked()) {
                    ensureAnyPermissionResult = false;
                }
                break;
            case R.id.download_permission_rl:// 点击下载权限按钮
                if (!mPreviewSwitchButton.isChecked() && !mUploadSwitchButton.isChecked()) {
                    ensureAnyPermissionResult = false;
                }
                break;
        }

        if (!ensureAnyPermissionResult) {
            v.setChecked(true);
            ToastUtils.showToast(R.string.link_permission_warning_toast);
        }
    }

    /**
     * Shows the progress spinner until the library-info answer arrives.
     */
    private void requestLinkSettings() {
        enableProgress(true);

        // The callback calls enableSending whatever the method code or result, so a failed
        // request still enables the send button.
        loadTask = CloudApi.getInstance().getLibraryInfoAsync(mountId, 0, new BaseHttpEngine.ResponseCallback() {
            @Override
            public void onResult(int method, Object result, int errorCode) {
                enableProgress(false);

                if (method == 164) {
                    if (result != null) {
                        // This local shadows the field, so only the stored mount record is
                        // refreshed; the switch states worked out in onCreate stay as they were.
                        LibraryMember linkData = (LibraryMember) result;

                        // Only a response whose code is 200 is written to the database.
                        if (linkData.getCode() == 200) {
                            MountDataBaseManager.getInstance().saveMount(linkData);
                        }
                    }
                }

                enableSending();
            }
        });

    }

    public void enableSending() {
        // Puts the default text back on the expiry-days row once loading has finished.
        mTv_expiredDaysHint.setText(R.string.link_time_setting_hint);
        sendEnabled = true;
        supportInvalidateOptionsMenu();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_send_btn, menu);

        MenuItem sendBtn = menu.findItem(R.id.send_btn);
        // The button follows sendEnabled, so it stays greyed out until setupViews or enableSending
        // sets the flag and rebuilds the menu.
        sendBtn.setEnabled(sendEnabled);

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * 目前是一个文件列表
     *
     * @param data 文件
     * @return 文件数据json
     */
    private String buildFileJson(FileItem2 data) {
        // Always a JSON array: one object for the item, or an empty array when data is null.
        ArrayList<Object> list = new ArrayList<Object>();
        if (data != null) {
            HashMap<String, Object> filesMap = new HashMap<String, Object>();
            filesMap.put("mount_id", data.getMountId());
            filesMap.put("hash", data.getHash());
            filesMap.put("filename", data.getFileName());
            filesMap.put("filehash", data.getFileHash());
            // The "hid" key carries the value of getDescription.
            filesMap.put("hid", data.getDescription());
            filesMap.put("filesize", data.getFileSize());
            filesMap.put("dir", data.getDirFlag());
            filesMap.put("fullpath", data.getFullPath());
            filesMap.put("dateline", data.getLastDateline());
            list.add(filesMap);
        }

        Gson gson = new Gson();
        return gson.toJson(list);
    }

    private String buildPermissionJson(Permissions mPermission) {
        // Names are added in the fixed order preview, read, write; with all three granted the
        // result is ["file_preview","file_read","file_write"], and a null argument gives an empty
        // array.
        ArrayList<String> permissionData = new ArrayList<>();

        if (mPermission != null) {
            if (mPermission.getFilePreview()) {
                permissionData.add("file_preview");
            }

            if (mPermission.getFileRead()) {

                permissionData.add("file_read");
            }

            if (mPermission.getFileWrite()) {

                permissionData.add("file_write");
            }
        }

        Gson gson = new Gson();

        return gson.toJson(permissionData);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.send_btn) {

            // The permissions sent are exactly the current switch states, not the library limits
            // read in onCreate.
            Permissions receivePermissions = new Permissions();
            receivePermissions.setFilePreview(mPreviewSwitchButton.isChecked());
            receivePermissions.setFileRead(mDownloadSwitchButton.isChecked());
            receivePermissions.setFileWrite(mUploadSwitchButton.isChecked());

            String comment = mPostscript_et.getText().toString().trim();

            // Nothing is sent when the intent carries no member ids; the menu event still goes on
            // to the superclass.
            ArrayList<Integer> members = getIntent().getIntegerArrayListExtra("member_ids");
            if (members != null && members.size() > 0) {
                int entId = MountDataBaseManager.getInstance().getEntIdByMountId(fileData.getMountId());

                // This activity is the callback, so the outcome arrives in onResult, which also
                // dismisses the loading toast shown next.
                submitTask = SocketIOManager.getInstance().uploadFile(entId, members, buildFileJson(fileData), buildPermissionJson(receivePermissions), comment, expireTime, this);
                if (submitTask != null) {
                    ToastUtils.showLoading(this, getString(R.string.tip_is_loading), submitTask);
                }
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.yk_file_permissions_expired_days_rl:

                // With customDaysMode the dialog has two entries (a fixed customDays expiry or a
                // picked date); otherwise it uses the resource list, whose five positions the
                // switch below maps by index.
                String[] permissionItems;
                if (customDaysMode) {
                    permissionItems = new String[2];
                    permissionItems[0] = String.format(getString(R.string.yk_link_setting_custom_days), customDays);
                    permissionItems[1] = getString(R.string.yk_link_setting_custom_expiration_dateline);
                } else {
                    permissionItems = getResources().getStringArray(R.array.link_failure_time_items);

                }

                final String[] choiceList = permissionItems;

                DialogBuilder.create(this)
                        .setItems(permissionItems)
                        .setTitle(R.string.link_time_dialog_title)
                        .setOnItemClickListener(new DialogBuilder.OnItemClickListener() {
                            @Override
                            public void onItemClick(int which) {
                                // Every choice hides the date row first; only the pick-a-date
                                // entries show it again.
                                mRl_expiredDate.setVisibility(View.GONE);

                                // The chosen label becomes the row text, and choiceList is the
                                // final copy the listener can read.
                                mTv_expiredDaysHint.setText(choiceList[which]);

                                if (customDaysMode) {// 客制化过期时间
                                    switch (which) {
                                        case 0:
                                            // A fixed expiry exactly customDays from now.
                                            expireTime = CloudUtils.formatDateOffset(customDays, dateFormat, false);

                                            break;
                                        case 1:
                                            mRl_expiredDate.setVisibility(View.VISIBLE);
                                            // Before opening the picker, the date row, expireTime
                                            // and expiredCalendar are all seeded with customDays
                                            // from now, so the picker opens on that date.
                                            mTv_expiredDateHint.setText(CloudUtils.formatTimeToDate(CloudUtils.formatDateOffset(customDays, dateFormat, false), dateFormat, false));
                                            expireTime = CloudUtils.formatDateOffset(customDays, dateFormat, false);
                                            expiredCalendar = Calendar.getInstance();
                                            expiredCalendar.add(Calendar.DAY_OF_MONTH, customDays);

                                            setDateTimePicker();
                                            break;
                                    }
                                } else {// 非客制化过期时间
                                    switch (which) {
                                        case 0:
                                            // Position 0 sends the literal "-1" as the expiry,
                                            // with no date worked out.
                                            expireTime = "-1";
                                            break;
                                        case 1:
                                            // Positions 1 to 3 set the expiry 2, 7 and 30 days
                                            // from now.
                                            expireTime = CloudUtils.formatDateOffset(2, dateFormat, false);

                                            break;
                                        case 2:
                                            expireTime = CloudUtils.formatDateOffset(7, dateFormat, false);

                                            break;
                                        case 3:
                                            expireTime = CloudUtils.formatDateOffset(30, dateFormat, false);

                                            break;
                                        case 4:
                                            // Position 4 seeds the date row, expireTime and the
                                            // picker calendar seven days ahead, then opens the
                                            // picker so the user can change that date.
                                            mRl_expiredDate.setVisibility(View.VISIBLE);
                                            mTv_expiredDateHint.setText(CloudUtils.formatTimeToDate(CloudUtils.formatDateOffset(7, dateFormat, false), dateFormat, false));
                                            expireTime = CloudUtils.formatDateOffset(7, dateFormat, false);
                                            expiredCalendar = Calendar.getInstance();
                                            expiredCalendar.add(Calendar.DAY_OF_MONTH, 7);

                                            setDateTimePicker();
                                            break;
                                    }
                                }
                            }
                        })
                        .build()
                        .show();
                break;
            case R.id.yk_file_permissions_expired_date_rl:
                // Reopens the picker on the last chosen or edited calendar values.
                setDateTimePicker();
                break;
        }
    }

    @Override
    public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {

        // DatePicker.init registers this activity as listener, so each date change is written into
        // the shared calendar at once; cancelling the dialog leaves these edits in place for the
        // next time it opens.
        expiredCalendar.set(Calendar.YEAR, year);
        expiredCalendar.set(Calendar.MONTH, monthOfYear);
        expiredCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);

    }

    @Override
    public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
        // Same for time; only hour and minute are kept, and seconds keep whatever the calendar
        // already held.
        expiredCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
        expiredCalendar.set(Calendar.MINUTE, minute);
    }

    private String formatCalendar(Calendar calendar) {
        // Calendar months count from zero, hence the plus one; fields are not zero-padded, so
        // month field 2 and minute 7 print as "3" and "7".
        String dateText = calendar.get(Calendar.YEAR) + "/" + (calendar.get(Calendar.MONTH) + 1) + "/" + calendar.get(Calendar.DAY_OF_MONTH) + " ";
        String timeText = calendar.get(Calendar.HOUR_OF_DAY) + ":" + calendar.get(Calendar.MINUTE);
        return dateText + timeText;
    }


    public void setDateTimePicker() {
        // Builds a dialog holding one date picker and one 24-hour time picker, both starting from
        // expiredCalendar.
        LinearLayout dialogView = (LinearLayout) getLayoutInflater().inflate(R.layout.dialog_datetime, null);

        DatePicker datePicker = (DatePicker) dialogView.findViewById(R.id.datepicker);
        TimePicker timePicker = (TimePicker) dialogView.findViewById(R.id.timepicker);

        setPickerValues(datePicker, timePicker, expiredCalendar);
        timePicker.setIs24HourView(true);
        timePicker.setOnTimeChangedListener(this);

        DialogBuilder.create(this)
                .setMessage(getString(R.string.link_calendar_dialog_title))
                .setView(dialogView)
                .setPositiveButton(new DialogBuilder.ButtonCallback() {
                    @Override
                    public void onClick(DialogInterface dialog) {
                        String expiredText = formatCalendar(expiredCalendar);

                        // parseDateToTime with true returns a number string, read here as a
                        // timestamp and compared with System.currentTimeMillis.
                        long expiredTimeStamp = Long.valueOf(CloudUtils.parseDateToTime(expiredText, dateFormat, true));

                        // With customDays, a past date or one later than customDays from now falls
                        // back to the customDays expiry with a warning; only a date inside that
                        // window is kept.
                        if (customDaysMode) {
                            if (expiredTimeStamp < System.currentTimeMillis()) {
                                expireTime = CloudUtils.formatDateOffset(customDays, dateFormat, false);
                                ToastUtils.showToast(R.string.link_calendar_dialog_warning_toast);
                            } else if ((expiredTimeStamp > Long.valueOf(CloudUtils.formatDateOffset(customDays, dateFormat, true)))) {
                                expireTime = CloudUtils.formatDateOffset(customDays, dateFormat, false);
                                ToastUtils.showErrorToast(String.format(getString(R.string.link_calendar_dialog_warning_toast_two), customDays));
                            } else {
                                expireTime = CloudUtils.parseDateToTime(expiredText, dateFormat, false);
                            }

                        } else {
                            // Otherwise any future date is kept, and a date not after now falls
                            // back to seven days from now with a warning.
                            if (expiredTimeStamp > System.currentTimeMillis()) {
                                expireTime = CloudUtils.parseDateToTime(expiredText, dateFormat, false);
                            } else {
                                expireTime = CloudUtils.formatDateOffset(7, dateFormat, false);
                                ToastUtils.showToast(R.string.link_calendar_dialog_warning_toast);
                            }
                        }

                        // The date row always shows the expiry that was finally stored, including
                        // a fallback value.
                        mTv_expiredDateHint.setText(CloudUtils.formatTimeToDate(expireTime, dateFormat, false));
                    }
                })
                .setPositiveText(getString(R.string.link_calendar_dialog_settings))
                .setNegativeButton(null)
                .build()
                .show();

    }

    public void setPickerValues(DatePicker datePicker, TimePicker timePicker, Calendar calendar) {
        // Month here is zero-based, as the DatePicker expects, so the calendar value is passed
        // unchanged.
        datePicker.init(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), this);
        timePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
        timePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));
    }

    @Override
    public void onResult(int method, Object result, int errorCode) {
        // Callback for the send request; the loading toast is dismissed first, whatever the
        // outcome.
        ToastUtils.dismissProgress(this);
        // Error code 1 shows the no-network toast and stops before the result is read.
        if (errorCode == 1) {
            ToastUtils.showToast(R.string.tip_net_is_not_available);
            return;
        }

        // Only results tagged 199 are handled; any other method code is ignored after the
        // dismissal.
        if (method == 199) {
            if (result != null) {
                FileListResult2 data = (FileListResult2) result;

                if (data.getCode() == 200) {
                    Intent intent;

                    // After a successful send, types 0, 1 and 3 open their screen with CLEAR_TOP
                    // and then still show the success toast; types 5 and 4 return before it.
                    if (sendFileType == 1) {
                        intent = new Intent(this, FileCollectActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                    } else if (sendFileType == 0) {
                        intent = new Intent(this, FileListActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                    } else if (sendFileType == 3) {
                        intent = new Intent(this, PreviewActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);

                    } else if (sendFileType == 5) {
                        intent = new Intent(this, DialogMessageActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                        return;

                    } else if (sendFileType == 4 && data.getItems().size() > 0) {

                        String memberName = getIntent().getStringExtra("member_name");
                        ArrayList<Integer> members = getIntent().getIntegerArrayListExtra("member_ids");

                        DialogMessage dm = data.getItems().get(0);

                        // The dialog id must hold ':' and the part after it at least three
                        // '&'-separated fields. Example: "x:a&b&12" gives memberAccount "a&b&12"
                        // and entId 12; fewer parts throw.
                        String memberAccount = dm.getDialogId().split(":")[1];
                        String[] accountParts = memberAccount.split("&");
                        int entId = Integer.parseInt(accountParts[2]);

                        Dialog2 dialog2 = new Dialog2();
                        dialog2.setId(dm.getDialogId());
                        dialog2.setType("private");
                        dialog2.setName(memberName);
                        dialog2.setCreator(memberAccount);
                        dialog2.setEntId(entId);


                        Intent dialogIntent = new Intent(this, DialogMessageActivity.class);
                        dialogIntent.putExtra("dialog_data", dialog2);
                        // The new conversation is given two members: the recipient, taken from the
                        // first intent member id, and the current user, named from the message
                        // metadata.
                        ArrayList<MemberItem> memberItems = new ArrayList<>();
                        MemberItem memberItem = new MemberItem();
                        memberItem.setName(memberName);
                        memberItem.setMemberId(members.get(0));
                        memberItems.add(memberItem);
                        String senderName = dm.getMetadata().getEntName();
                        MemberItem senderItem = new MemberItem();
                        senderItem.setName(senderName);
                        senderItem.setMemberId(CloudApi.getInstance().getMemberId());
                        memberItems.add(senderItem);
                        dialogIntent.putExtra("member_datas", memberItems);
                        // Tells DialogMessageActivity it may create the conversation when it does
                        // not exist yet.
                        dialogIntent.putExtra("will_create_if_not_exist", true);
                        startActivity(dialogIntent);
                        return;
                    }
                    ToastUtils.showToast(R.string.successfully_sent);
                } else {
                    ToastUtils.showErrorToast(data.getErrorMsg());
                }
            } else {
                ToastUtils.showToast(R.string.tip_connect_server_failed);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Only the library-info request is cancelled here, so its callback does not go on working
        // on a finished screen.
        if (loadTask != null) {
            loadTask.cancel(true);
        }


    }

}
