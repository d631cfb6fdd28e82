/*
 * Lets the user set options for one file or folder's share link and request it. onCreate reads the
 * share action, title, file, org and ent ids and mount properties from the intent. initData
 * then sets defaults and checks which of three permissions the user holds, before initViews binds
 * the switches to those flags. Rows open dialogs whose listeners write back into the string
 * fields. The menu action sends the fields to CloudRequestManager. onResult then
 * copies, shares, emails or sends the link by share type.
 */
package com.velvovik.cloud.activitys;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.velvovik.cloud.R;
import com.velvovik.cloud.adapter.LinkSettingAdapter;
import com.velvovik.cloud.data.FileItem2;
import com.velvovik.cloud.data.Permissions;
import com.velvovik.cloud.data.ShareLinkData;
import com.velvovik.cloud.net.CloudRequestManager;
import com.velvovik.cloud.views.SwitchButton;
import com.velvovik.library.AppController;
import com.velvovik.library.BaseHttpEngine;
import com.velvovik.library.activitys.BaseActivity;
import com.velvovik.library.dialog.DialogBuilder;
import com.velvovik.library.net.MemberManager;
import com.velvovik.cloud.manager.MountDataBaseManager;
import com.velvovik.library.util.ToastUtils;
import com.velvovik.cloud.util.FileTypeUtils;
import com.velvovik.library.util.TextFormatter;
import com.velvovik.cloud.util.CloudUtils;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class LinkSettingActivity extends BaseActivity implements View.OnClickListener, DatePicker.OnDateChangedListener,
		TimePicker.OnTimeChangedListener , BaseHttpEngine.ResponseCallback {
	private int shareAction;
	private String shareTitle;
	SwitchButton previewSwitch;
	private SwitchButton downloadSwitch;
	Button confirmButton;
	private DatePicker datePicker;
	private TimePicker timePicker;
	TextView permissionsHint;
	TextView passwordHint;
	TextView timeSettingHint;
	RelativeLayout passwordLayout;
	RelativeLayout expirationLayout;
	TextView expirationHint;
	private RelativeLayout timeSettingLayout;
	private RelativeLayout uploadPermissionLayout;
	private AlertDialog calendarDialog;
	private SwitchButton uploadSwitch;
	private Calendar calendar;
	private SimpleDateFormat dateFormat;
	/**
	 * Filled by initData from the library rights; they decide which switches start checked or
	 * enabled.
	 */
	private boolean previewAllowed;
	private boolean downloadAllowed;
	private boolean uploadAllowed;
	private AsyncTask shareTask;
	private Permissions mountPropertyData;
	/**
	 * Sent as strings with the request; expireDays "-1" is later read as never expiring when an
	 * email is built.
	 */
	String permission,password,expireDays;
	/**
	 * dateText and timeText follow the pickers in unpadded year/month/day and hour:minute form;
	 * expireTime holds a seconds timestamp string.
	 */
	String dateText,timeText,expireTime,dateTimeText;
	/**
	 * Combined with the account as the key MemberNameManager is asked for a sender name.
	 */
	private int orgId = 0;
	String entName = "";
	int entId;
	private FileItem2 fileData;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		setContentView(R.layout.activity_link_setting);

		Intent intent = getIntent();

		shareAction = intent.getIntExtra("shareAction",0);
		shareTitle = intent.getStringExtra("shareTitle");
		fileData = intent.getParcelableExtra("filedata");
		orgId = intent.getIntExtra("org_id",0);
		entId = intent.getIntExtra("ent_id",0);
		mountPropertyData = intent.getParcelableExtra("mount_property_data");
		// Only a positive ent id looks up an ent name; otherwise entName stays empty, and the
		// adapters receive it that way.
		if (entId > 0){
			entName = MountDataBaseManager.getInstance().getEntName(entId);
		}
		// initData must run after entId, fileData and mountPropertyData are read, since its
		// permission lookups use them, and before initViews, which reads the resulting flags.
		initData();
		initViews();
	}

	/**
	 * 检查权限
	 */
	private void checkPermission(CompoundButton v){

		// Keeps at least one of preview, download and upload on: for switch v, unchecking is
		// allowed only while one of the other two is checked; otherwise v is re-checked and a
		// warning toast shown. An id outside the three leaves this true, so nothing changes.
		boolean isCanUncheck = true;

		switch (v.getId()) {
			case R.id.btn_link_preview_permission:
				if (downloadSwitch.isChecked() || uploadSwitch.isChecked()){
					isCanUncheck = true;
				} else {
					isCanUncheck = false;
				}
				break;

			case R.id.btn_link_download_permission:
				if (previewSwitch.isChecked() || uploadSwitch.isChecked()){
					isCanUncheck = true;
				} else {
					isCanUncheck = false;
				}
				break;

			case R.id.btn_link_upload_permission:
				if (previewSwitch.isChecked() || downloadSwitch.isChecked()){
					isCanUncheck = true;
				} else {
					isCanUncheck = false;
				}
				break;
		}

		if (!isCanUncheck){
			v.setChecked(true);
			ToastUtils.showToast(R.string.link_permission_warning_toast);
		}
	}

	/**
	 * 计算权限码
	 */
	private String permissionCode() {
		// One digit per switch in the order preview, download, upload, 1 when checked; preview and
		// upload on with download off gives "101".
		String code = "";
		if (previewSwitch.isChecked())
			code += "1";
		else
			code += "0";

		if (downloadSwitch.isChecked())
			code += "1";
		else
			code += "0";

		if (uploadSwitch.isChecked())
			code += "1";
		else
			code += "0";

		return code;
	}

	/** 天数转换为时间
	 * days 天数
	 * **/
	public String expireTimeAfterDays(int days) {
		long current = System.currentTimeMillis();
		// days*24*3600 is computed as int before the long multiply by 1000L; for 7 days that is
		// 604800, times 1000 gives 604800000 ms. The int part stays in range up to about 24855
		// days.
		long time = current + days * 24 * 3600 * 1000L;
		Date date = new Date(time);
		String strD = dateFormat.format(date);
		// The text after the first space is the HH:mm part; replacing it with 23:59 moves the
		// expiry to the end of that day, so 10:30 becomes 23:59 on the same date. replaceAll reads
		// the time as a regex, which matches literally since it holds only digits and a colon.
		strD = strD.replaceAll(strD.substring(strD.indexOf(" ") + 1), "23:59");
		// Ends as a seconds timestamp string, or empty if parsing fails.
		strD = toSecondsTimestamp(strD);
		return strD;
	}

	@Override
    public void onResult(int id, Object data, int error_code) {
		// With error code 1 only id 118 reacts, by dismissing the progress dialog and showing a
		// network toast; other ids are ignored in both branches.
		if (error_code == 1) {
			switch (id) {

				case 118:
					ToastUtils.dismissDialog(this);
					ToastUtils.showToast(R.string.tip_net_is_not_available);
					break;

			}
		} else {

		switch (id) {

		case 118:
			ToastUtils.dismissDialog(this);
			
			if (data != null){
				ShareLinkData dataShare = (ShareLinkData) data;
				// On code 200 the returned link and file drive the output; senderName is the
				// file name, reused in subjects and descriptions.
				if (dataShare.getCode() == 200){
					String url = dataShare.getLink();
					FileItem2 filedata = dataShare.getInfo();
					String senderName = filedata.getFileName();
					switch (dataShare.getShareId()){
						// Type 1 copies the link and finishes; the other types leave the activity
						// open.
						case 1:
							TextFormatter.copyToClipboard(this, url);
							ToastUtils.showToast(R.string.tip_link_copyed);
							finish();
							break;

						case 2:
							TextFormatter.shareText(this, url + " ");
							break;

						case 3:
							// The sender is the account unless MemberNameManager holds a non-empty
							// name for it under orgId as a string.
							String from = AppController.getInstance().getAccount();
							String senderOriginalName = MemberManager.getInstance().getMemberName(orgId +"",from);
							if (!TextUtils.isEmpty(senderOriginalName)){
								from = senderOriginalName;
							}

							String title = String.format(getString(R.string.format_link_email_subject), from, senderName);
							String size = String.format(getString(R.string.email_link_file_size_format), TextFormatter.formatFileSize(this, filedata.getFileSize()));
							String link = String.format(getString(R.string.email_link_link_content_format), url);
							String expire = "";
							// expireDays must be non-null here; "-1" gives the never-expires text,
							// any other value formats expireTime back through formatTimestamp.
							if (expireDays.equals("-1")){
								expire = getString(R.string.link_never_expires);
							} else {
								expire = String.format(getString(R.string.email_link_expire), formatTimestamp(expireTime));
							}
							String from_dsc = String.format(getString(R.string.email_from_description_format), from);


							// The HTML body is a link titled with the file name, then size and
							// expiry in small grey text, the sender line, and the raw link in
							// parentheses; it is sent with an empty recipient.
							String content = String.format("<a href=\"%s\">%s</a><p><font size=\"2\" color=\"#7f8999\">%s&nbsp;&nbsp;&nbsp;&nbsp;%s</font></p><small><p><font color=\"#bbbbbb\">%s</font></p></small><p>(%s)</p>",
									url, filedata.getFileName(), size, expire, from_dsc , link);

							TextFormatter.sendEmail(this, "", title, content);
							break;

						case 4:
						// Types 4, 5 and 8 build the same message: 4 and 5 differ only in the
						// final boolean passed to shareToWeChat, 8 sends it to QQ. A folder (dir
						// 1) gets the folder icon and a description with just its name; a file
						// gets an icon from its name plus a description with name and formatted
						// size.
						case 5:
						case 8:
							long fileSize = filedata.getFileSize();
							int icon;
							int share_wx_title;
							String share_wx_description;

							if (filedata.getDirFlag() == 1){
								icon = R.drawable.ic_dir;
								share_wx_title = R.string.share_a_folder_with_wx;
								share_wx_description = String.format(getString(R.string.format_share_a_folder_description), senderName);
							} else {
								icon = FileTypeUtils.getIconResource(this, senderName);
								share_wx_title = R.string.share_a_file_to_wx;
								share_wx_description = String.format(getString(R.string.format_share_a_file_description), senderName, TextFormatter.formatFileSize(this, fileSize));
							}

							if (dataShare.getShareId() == 8) {
								CloudUtils.shareToQQ(this, getString(share_wx_title), share_wx_description, null, url, new IUiListener() {
									@Override
									public void onComplete(Object response) {
										ToastUtils.showToast(R.string.shared_successfully);
									}

									@Override
									public void onError(UiError error) {
										ToastUtils.showToast(error.errorMessage);
									}

									@Override
									public void onCancel() {
									}
								});
								break;
							}
							CloudUtils.shareWebpageToWeChat(this, getString(share_wx_title),
									share_wx_description,
									BitmapFactory.decodeResource(getResources(), icon),
									url,
									dataShare.getShareId() == 5);
							break;
					}
				} else {
					// Any other code shows the server's message; null data shows the
					// connect-failed toast.
					ToastUtils.showToast(dataShare.getErrorMsg());
				}
			} else {
				ToastUtils.showToast(R.string.tip_connect_server_failed);
			}
			
			break;
		}
		}
		
	}

	/**
	 * 把日期时分设置为当前
	 */
	public void initPickers(DatePicker dp,TimePicker tp){
		//DatePicker
		Calendar calendar = Calendar.getInstance();
		// Both pickers start at the current date and time. dp.init also registers this activity as
		// the date listener, without firing onDateChanged.
		int year = calendar.get(Calendar.YEAR);
		int month = calendar.get(Calendar.MONTH);
		int day = calendar.get(Calendar.DAY_OF_MONTH);
		dp.init(year, month, day, this);

		//TimePicker
		int hour = calendar.get(Calendar.HOUR_OF_DAY);
		int minute = calendar.get(Calendar.MINUTE);

		tp.setCurrentHour(hour);
		tp.setCurrentMinute(minute);
	}

	/** 时间转换为秒**/
	public String toSecondsTimestamp(String datetime){
		String timestamp = "";
		try {
			long time = dateFormat.parse(datetime).getTime();
			// The first 10 characters of the millisecond value equal whole seconds while that
			// value has 13 digits. A ParseException is only printed, leaving the empty string as
			// the result.
			timestamp = String.valueOf(time).substring(0, 10);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return timestamp;
	}

	/** 时间转换为毫秒**/
	public String toMillisTimestamp(String datetime){
		String timestamp = "";
		try {
			long time = dateFormat.parse(datetime).getTime();
			// Same parse as toSecondsTimestamp but keeps every millisecond digit; a parse failure
			// gives an empty string.
			timestamp = String.valueOf(time);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return timestamp;
	}

	/** 秒转换为时间**/
	public String formatTimestamp(String timestamp){
		String datetime = "";
		// Expects a seconds string such as toSecondsTimestamp returns; times 1000 restores
		// milliseconds. An empty or non-numeric string makes Long.valueOf throw
		// NumberFormatException.
		long time = (Long.valueOf(timestamp)) * 1000;
		Date date = new Date(time);
		datetime = dateFormat.format(date);
		return datetime;
	}


	public void initViews(){
		permissionsHint = (TextView)findViewById(R.id.tv_link_permissions_hint);
		passwordHint = (TextView)findViewById(R.id.tv_link_password_hint);
		expirationHint = (TextView)findViewById(R.id.tv_link_expiration_time_hint);
		passwordLayout = (RelativeLayout)findViewById(R.id.rl_link_password);
		expirationLayout = (RelativeLayout)findViewById(R.id.rl_link_expiration_time);
		timeSettingLayout = (RelativeLayout) findViewById(R.id.rl_link_time_setting);
		timeSettingHint = (TextView) findViewById(R.id.tv_link_time_setting_hint);
		uploadPermissionLayout = (RelativeLayout) findViewById(R.id.rl_link_upload_permission);
		
		setTitle(shareTitle);
		
		timeSettingHint.setText(R.string.link_time_setting_hint);
		
		permissionsHint.setText(R.string.link_permissions_hint);
		
		// The password row starts hidden.
		passwordLayout.setVisibility(View.GONE);
		
		// The upload permission row is shown only when dir is 1.
		if(fileData.getDirFlag() == 1){
			//显示上传权限
			uploadPermissionLayout.setVisibility(View.VISIBLE);
    	} else {
    		uploadPermissionLayout.setVisibility(View.GONE);
    	}
		
		previewSwitch = (SwitchButton) findViewById(R.id.btn_link_preview_permission);
		downloadSwitch = (SwitchButton) findViewById(R.id.btn_link_download_permission);
		
		previewSwitch.setChecked(previewAllowed);
    	downloadSwitch.setChecked(downloadAllowed);
    	// Download is checked and switchable only when allowed, and then preview is locked at its
    	// previewAllowed state. Without download permission, download stays off and disabled while
    	// preview stays switchable.
    	downloadSwitch.setEnabled(downloadAllowed);
    	if(downloadAllowed){
    		previewSwitch.setEnabled(false);
    	}
		
		previewSwitch.setOnCheckedChangeListener(new PreviewCheckListener(this));
    	downloadSwitch.setOnCheckedChangeListener(new DownloadCheckListener(this));
		
		uploadSwitch = (SwitchButton) findViewById(R.id.btn_link_upload_permission);
		// Upload always starts off; uploadAllowed only decides whether it can be switched on.
		uploadSwitch.setChecked(false);
		uploadSwitch.setOnCheckedChangeListener(new UploadCheckListener(this));
        uploadSwitch.setEnabled(uploadAllowed);
		
		// All four rows dispatch to onClick by view id.
		findViewById(R.id.rl_link_permissions).setOnClickListener(this);
		passwordLayout.setOnClickListener(this);
		expirationLayout.setOnClickListener(this);
		timeSettingLayout.setOnClickListener(this);
	}
	
	public void initData(){
		// dateFormat must exist before expireTimeAfterDays below, which formats and parses with
		// it.
		dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm");
		calendar = Calendar.getInstance();
		// Calendar.MONTH is zero-based, hence the +1; nothing is zero-padded, so month index 2 on
		// day 5 gives "/3/5".
		dateText = calendar.get(Calendar.YEAR) + "/" + (calendar.get(Calendar.MONTH) + 1) + "/"
				+ calendar.get(Calendar.DAY_OF_MONTH) + " ";
		timeText = calendar.get(Calendar.HOUR_OF_DAY) + ":" + calendar.get(Calendar.MINUTE);
		dateTimeText = dateText + timeText;
		// Defaults are an expiry 7 days ahead at 23:59 with expireDays "7", permission "0" and no
		// password.
		expireTime = expireTimeAfterDays(7);
		permission = "0";
		password = "";
		expireDays = "7";
		// A personal library (entId 0) allows all three; a library of an enterprise allows what
		// its rights grant, and nothing when they are missing.
		uploadAllowed = entId <= 0 || (mountPropertyData != null && mountPropertyData.getFileUpload());
		previewAllowed = entId <= 0 || (mountPropertyData != null && mountPropertyData.getFilePreview());
		downloadAllowed = entId <= 0 || (mountPropertyData != null && mountPropertyData.getFileRead());
	}
	
	
	public void showPasswordDialog(){
		LayoutInflater inflater = getLayoutInflater();
		View linkPasswordView = inflater.inflate(R.layout.alert_dialog_edit_with_check, null);
		EditText passwordEdit = (EditText) linkPasswordView.findViewById(R.id.dialog_edit);
		passwordEdit.setHint(this.getResources().getString(R.string.link_password_dialog_hint));
		passwordEdit.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
		TextView checkText = (TextView) linkPasswordView.findViewById(R.id.dialog_check);
		DialogBuilder builder = DialogBuilder.newBuilder(this)
				.setTitle(this.getResources().getString(R.string.link_password_dialog_title)).setView(linkPasswordView);
		builder.setNegativeListener(new PasswordCancelListener(this)).setCancelable(false);
		builder.setPositiveListener(new PasswordConfirmListener(this, checkText, passwordEdit));
		Dialog passwordDialog = builder.create();
		confirmButton = builder.getPositiveButton();
		// confirmButton is taken from the builder after create() and starts disabled; as a field
		// it can be reached by the text watcher and listeners that receive this activity.
		confirmButton.setEnabled(false);
		passwordEdit.addTextChangedListener(new PasswordTextWatcher(this, checkText));
		passwordDialog.show();
		TextFormatter.showSoftInput(this, passwordEdit);
	}
	
	public void showDateTimeDialog(){
		LayoutInflater inflater = getLayoutInflater();
		LinearLayout linkCalendar = (LinearLayout) inflater.inflate(R.layout.dialog_datetime, null);
		datePicker = (DatePicker) linkCalendar.findViewById(R.id.datepicker);
		timePicker = (TimePicker) linkCalendar.findViewById(R.id.timepicker);
		
		initPickers(datePicker, timePicker);
		timePicker.setIs24HourView(true);
    	// The time listener is set after initPickers, so setting the current hour and minute
    	// leaves timeText alone. Like dateText, it changes only when the user moves a picker.
    	timePicker.setOnTimeChangedListener(this);
		
    	calendarDialog = new AlertDialog.Builder(this)
		.setTitle(this.getResources().getString(R.string.link_calendar_dialog_title))
		.setView(linkCalendar)
		.setPositiveButton(this.getResources().getString(R.string.link_calendar_dialog_settings), new CalendarConfirmListener(this))
		.setNegativeButton(this.getResources().getString(R.string.link_calendar_dialog_cancel), new CalendarCancelListener(this))
		.show();
	}
	
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rl_link_permissions:{
			LayoutInflater inflater = getLayoutInflater();
			View linkPermissionView = inflater.inflate(R.layout.alert_dialog_link_setting,null);
			ListView permissionsListView = (ListView ) linkPermissionView.findViewById(R.id.link_setting_list);
			String [] permissionsList;
			
			// A positive ent id gets the ent permission items, otherwise the personal list; the
			// adapter also receives entId and entName.
			if(entId > 0){
				permissionsList = this.getResources().getStringArray(R.array.link_permissions_items);
			}
			else{
				permissionsList = this.getResources().getStringArray(R.array.link_person_items);
			}
			
			LinkSettingAdapter adapter = new LinkSettingAdapter(this, permissionsList, entId, entName);
			
			permissionsListView.setAdapter(adapter);
			DialogBuilder builder = DialogBuilder.newBuilder(this);
			builder.setTitle(this.getResources().getString(R.string.link_permissions_dialog_title));
			builder.setView(linkPermissionView);
			Dialog permissionsDialog = builder.create();
			permissionsDialog.show();
			
			// The item listener receives the item list and the dialog already shown.
			permissionsListView.setOnItemClickListener(new PermissionItemClickListener(this, permissionsList, permissionsDialog));
		
		}
			break;

		case R.id.rl_link_password:
			showPasswordDialog();
			break;

		case R.id.rl_link_time_setting:{
			LayoutInflater inflater = getLayoutInflater();	
			View linkTimeView = inflater.inflate(R.layout.alert_dialog_link_setting, null);
			ListView timeListView = (ListView ) linkTimeView.findViewById(R.id.link_setting_list);
			String [] timeList = this.getResources().getStringArray(R.array.link_failure_time_items);
			// Unlike the permissions list, this adapter gets 0 as its ent id.
			LinkSettingAdapter timeAdapter = new LinkSettingAdapter(this,timeList, 0, entName);
			timeListView.setAdapter(timeAdapter);
			DialogBuilder builderTime = DialogBuilder.newBuilder(this);
			builderTime.setTitle(this.getResources().getString(R.string.link_time_dialog_title));
			builderTime.setView(linkTimeView);
			Dialog timeDialog = builderTime.create();
			timeDialog.show();
			timeListView.setOnItemClickListener(new TimeItemClickListener(this, timeList, timeDialog));
		}
			break;

		case R.id.rl_link_expiration_time:
			showDateTimeDialog();
			break;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_link_share, menu);
		return true;
	}

	@Override
	public void onDateChanged(DatePicker view, int year, int monthOfYear,
			int dayOfMonth) {
		// Same unpadded form with a trailing space as initData builds, with the month made
		// one-based, so it can be joined to timeText.
		dateText = year + "/" + (monthOfYear+1) + "/" + dayOfMonth + " ";
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case R.id.btn_menu_share_link:

			// Sharing is refused only when the link is restricted to chosen people without a
			// password. Otherwise a
			// progress dialog opens and the request carries expireTime, the three-digit
			// permissionCode, password, permission and expireDays.
			if(permission.equals("2") && password.isEmpty()){
				ToastUtils.showToast(R.string.link_password_warning_toast);
			}
			else{
				shareTask = CloudRequestManager.getInstance().requestShareLink(this, shareAction, fileData, expireTime, permissionCode(), password, permission, expireDays);
				if (shareTask != null) {
					ToastUtils.showProgressDialog(this, getString(R.string.tip_is_getting_link), shareTask);
				}
			}
			
			break;

		default:
			break;
		}

		// Every item, handled or not, still goes on to the superclass.
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
		// Hour and minute are stored unpadded, so 9:05 becomes "9:5".
		timeText = hourOfDay + ":" + minute;
	}

	/**
	 * Unchecking preview is refused when it would leave the link with no permission at all.
	 */
	private static class PreviewCheckListener implements CompoundButton.OnCheckedChangeListener {
		private final LinkSettingActivity activity;

		PreviewCheckListener(LinkSettingActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			if (!isChecked) {
				activity.checkPermission(buttonView);
			}
		}
	}

	/**
	 * Download includes preview: while it is on, preview is on and locked. Unchecking it is refused
	 * when nothing else would be left on.
	 */
	private static class DownloadCheckListener implements CompoundButton.OnCheckedChangeListener {
		private final LinkSettingActivity activity;

		DownloadCheckListener(LinkSettingActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			if (isChecked) {
				activity.previewSwitch.setChecked(true);
				activity.previewSwitch.setEnabled(false);
			} else {
				activity.previewSwitch.setEnabled(true);
				activity.checkPermission(buttonView);
			}
		}
	}

	/**
	 * Unchecking upload is refused when it would leave the link with no permission at all.
	 */
	private static class UploadCheckListener implements CompoundButton.OnCheckedChangeListener {
		private final LinkSettingActivity activity;

		UploadCheckListener(LinkSettingActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			if (!isChecked) {
				activity.checkPermission(buttonView);
			}
		}
	}

	/**
	 * Closing the password dialog without saving keeps the password set before.
	 */
	private static class PasswordCancelListener extends com.velvovik.library.dialog.DialogBuilder.ButtonCallback {
		private final LinkSettingActivity activity;

		PasswordCancelListener(LinkSettingActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(android.content.DialogInterface dialog) {
			dialog.dismiss();
		}
	}

	/**
	 * Saves the typed password as the link's password and shows it on the password row.
	 */
	private static class PasswordConfirmListener extends com.velvovik.library.dialog.DialogBuilder.ButtonCallback {
		private final LinkSettingActivity activity;
		private final TextView checkText;
		private final EditText passwordEdit;

		PasswordConfirmListener(LinkSettingActivity activity, TextView checkText, EditText passwordEdit) {
			this.activity = activity;
			this.checkText = checkText;
			this.passwordEdit = passwordEdit;
		}

		@Override
		public void onClick(android.content.DialogInterface dialog) {
			activity.password = passwordEdit.getText().toString().trim();
			activity.passwordHint.setText(activity.password);
			checkText.setText("");
			dialog.dismiss();
		}
	}

	/**
	 * Enables the dialog's confirm button only for a password of 1 to 16 letters or digits, and
	 * says what is wrong otherwise.
	 */
	private static class PasswordTextWatcher implements android.text.TextWatcher {
		private static final int MAX_LENGTH = 16;
		private final LinkSettingActivity activity;
		private final TextView checkText;

		PasswordTextWatcher(LinkSettingActivity activity, TextView checkText) {
			this.activity = activity;
			this.checkText = checkText;
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void afterTextChanged(android.text.Editable s) {
			String text = s.toString().trim();
			boolean valid = text.length() > 0 && text.length() <= MAX_LENGTH && text.matches("[A-Za-z0-9]+");
			if (text.length() > MAX_LENGTH) {
				checkText.setText(String.format(activity.getString(R.string.tip_content_limit), MAX_LENGTH));
			} else if (text.length() > 0 && !valid) {
				checkText.setText(R.string.link_password_dialog_hint);
			} else {
				checkText.setText("");
			}
			if (activity.confirmButton != null) {
				activity.confirmButton.setEnabled(valid);
			}
		}
	}

	/**
	 * Takes the date and time picked as the link's expiry, when it lies in the future.
	 */
	private static class CalendarConfirmListener implements android.content.DialogInterface.OnClickListener {
		private final LinkSettingActivity activity;

		CalendarConfirmListener(LinkSettingActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(android.content.DialogInterface dialog, int which) {
			String dateTime = activity.dateText + activity.timeText;
			String millis = activity.toMillisTimestamp(dateTime);
			if (TextUtils.isEmpty(millis) || Long.parseLong(millis) <= System.currentTimeMillis()) {
				ToastUtils.showToast(R.string.link_calendar_dialog_warning_toast);
				return;
			}
			activity.dateTimeText = dateTime;
			activity.expireTime = activity.toSecondsTimestamp(dateTime);
			// Whole days from now, rounded up, so an expiry later today counts as one day.
			long days = (Long.parseLong(millis) - System.currentTimeMillis() + 86399999L) / 86400000L;
			activity.expireDays = String.valueOf(days);
			activity.expirationHint.setText(dateTime);
		}
	}

	/**
	 * Leaves the expiry as it was.
	 */
	private static class CalendarCancelListener implements android.content.DialogInterface.OnClickListener {
		private final LinkSettingActivity activity;

		CalendarCancelListener(LinkSettingActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(android.content.DialogInterface dialog, int which) {
			dialog.dismiss();
		}
	}

	/**
	 * Who can open the link: the chosen row becomes the permission sent with the request
	 * (0 anyone, 1 enterprise members, 2 chosen people). Restricting the link to chosen people
	 * shows the password row, whose password those people are given.
	 */
	private static class PermissionItemClickListener implements android.widget.AdapterView.OnItemClickListener {
		private final LinkSettingActivity activity;
		private final String[] items;
		private final Dialog dialog;

		PermissionItemClickListener(LinkSettingActivity activity, String[] items, Dialog dialog) {
			this.activity = activity;
			this.items = items;
			this.dialog = dialog;
		}

		@Override
		public void onItemClick(android.widget.AdapterView<?> parent, View view, int position, long id) {
			// The personal list has no enterprise row, so its second row means chosen people.
			int code = activity.entId > 0 ? position : (position == 0 ? 0 : 2);
			activity.permission = String.valueOf(code);
			activity.permissionsHint.setText(items[position]);
			if (code == 2) {
				activity.passwordLayout.setVisibility(View.VISIBLE);
			} else {
				activity.passwordLayout.setVisibility(View.GONE);
				activity.password = "";
				activity.passwordHint.setText("");
			}
			dialog.dismiss();
		}
	}

	/**
	 * How long the link lasts: never, 2, 7 or 30 days, or a chosen date on the expiry row.
	 */
	private static class TimeItemClickListener implements android.widget.AdapterView.OnItemClickListener {
		private static final int[] DAYS = {-1, 2, 7, 30};
		private final LinkSettingActivity activity;
		private final String[] items;
		private final Dialog dialog;

		TimeItemClickListener(LinkSettingActivity activity, String[] items, Dialog dialog) {
			this.activity = activity;
			this.items = items;
			this.dialog = dialog;
		}

		@Override
		public void onItemClick(android.widget.AdapterView<?> parent, View view, int position, long id) {
			activity.timeSettingHint.setText(items[position]);
			dialog.dismiss();
			if (position < DAYS.length) {
				activity.expirationLayout.setVisibility(View.GONE);
				activity.expireDays = String.valueOf(DAYS[position]);
				activity.expireTime = DAYS[position] < 0 ? "" : activity.expireTimeAfterDays(DAYS[position]);
			} else {
				activity.expirationLayout.setVisibility(View.VISIBLE);
				activity.showDateTimeDialog();
			}
		}
	}
}
