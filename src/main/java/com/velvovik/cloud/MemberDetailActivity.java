/*
 * Shows a member's profile taken from intent extras. onCreate reads the extras, finds the views
 * and then binds them, and bindData needs both earlier steps. The phone and email rows become
 * clickable, with bottom slide menus, only when that value is non-empty; otherwise they show the
 * empty-info text in a muted color.
 */
package com.velvovik.cloud;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.b.a.ae;
import com.velvovik.library.BaseActivity;
import com.velvovik.library.widget.AvatarTransformation;
import com.velvovik.library.widget.BottomSlideMenu;
import com.velvovik.library.widget.BottomSlideMenuItem;

public class MemberDetailActivity extends BaseActivity {
	private String userName;
	private String avatarUrl;
	private ImageView avatarView;
	private TextView nameView;
	private TextView vipDescView;
	private ImageView vipFlagView;
	private TextView accountView;
	private LinearLayout phoneLayout;
	private TextView phoneView;
	private LinearLayout emailLayout;
	private TextView emailView;
	private Button actionButton;
	private BottomSlideMenu phoneMenu;
	private BottomSlideMenu emailMenu;
	/**
	 * Null or empty means the row shows the empty-info text and gets no click listener.
	 */
	String phone;
	String email;
	
	private void readIntentExtras() {
		Intent intent = getIntent();
		userName = intent.getStringExtra("key_username");
		avatarUrl = intent.getStringExtra("log_url");
		email = intent.getStringExtra("email");
		phone = intent.getStringExtra("phone");
	}
	
	private void bindData() {
		setTitle(userName);
		nameView.setText(userName);
		
		// The click listener is set only in the non-empty branch, so onClick never reaches a null
		// emailMenu.
		if (TextUtils.isEmpty(email)) {
			emailView.setText(R.string.empty_info);
			emailView.setTextColor(getResources().getColor(R.color.color_c));
		} else {
			emailLayout.setOnClickListener(this);
			emailMenu = new BottomSlideMenu(this, R.layout.bottom_slide_menu);
	        // The menu holds the email entry (id 0, type 1) and a cancel entry (id 1).
	        BottomSlideMenuItem item = new BottomSlideMenuItem(0, getString(R.string.email) + ":" + email, R.layout.bottom_sliding_btn);
	        BottomSlideMenuItem cancel = new BottomSlideMenuItem(1, getString(R.string.cancel), R.layout.bottom_sliding_btn);
	        item.setType(1);
	        emailMenu.addItem(item);
	        emailMenu.addItem(cancel);
	        emailMenu.setCancelable(true);
	        emailMenu.setListener(new EmailMenuItemListener(this));
	        emailMenu.setListener(new EmailMenuCancelListener(this));
			emailView.setText(email);
		}
		
		if (TextUtils.isEmpty(phone)) {
			phoneView.setText(R.string.empty_info);
			phoneView.setTextColor(getResources().getColor(R.color.color_c));
		} else {
			// The phone menu offers call (type 2) and message (type 4) entries plus cancel; each
			// menu is cancelable.
			phoneLayout.setOnClickListener(this);
			phoneMenu = new BottomSlideMenu(this, R.layout.bottom_slide_menu);
	        BottomSlideMenuItem callItem = new BottomSlideMenuItem(0, getString(R.string.call) + ":" + phone, R.layout.bottom_sliding_btn);
	        BottomSlideMenuItem messageItem = new BottomSlideMenuItem(1, getString(R.string.message) + ":" + phone, R.layout.bottom_sliding_btn);
	        BottomSlideMenuItem cancel = new BottomSlideMenuItem(1, getString(R.string.cancel), R.layout.bottom_sliding_btn);
	        callItem.setType(2);
	        messageItem.setType(4);
	        phoneMenu.addItem(callItem);
	        phoneMenu.addItem(messageItem);
	        phoneMenu.addItem(cancel);
	        phoneMenu.setCancelable(true);
	        
	        phoneMenu.setListener(new PhoneMenuItemListener(this));
	        phoneMenu.setListener(new PhoneMenuCancelListener(this));
			phoneView.setText(phone);
		}
		
		// With no avatar URL, only the person drawable is passed for the avatar view.
		if (TextUtils.isEmpty(avatarUrl)) {
			ae.a(this).a(R.drawable.person).a(avatarView);
		} else {
			ae.a(this).a(avatarUrl).a(R.drawable.person).b(R.drawable.person).a(new AvatarTransformation(this)).a(avatarView);
		}
	}
	
	/**
	 * The VIP, account and action-button widgets of the shared layout are hidden because this
	 * screen never fills them.
	 */
	private void initViews() {
		setContentView(R.layout.invite_detail_layout);
		getTitleBar().showBackButton();
		
		avatarView = (ImageView)findViewById(R.id.invite_detail_pic_iv);
		
		nameView = (TextView)findViewById(R.id.invite_detail_username_tv);
		
		vipDescView = (TextView)findViewById(R.id.invite_detail_vip_desc_tv);
		vipFlagView = (ImageView)findViewById(R.id.invite_detail_vip_flag_iv);
		accountView = (TextView)findViewById(R.id.invite_detail_accout_tv);
		
		phoneLayout = (LinearLayout)findViewById(R.id.invite_detail_phone_ll);
		phoneView = (TextView)findViewById(R.id.invite_detail_phone_tv);
		
		emailLayout = (LinearLayout)findViewById(R.id.invite_detail_email_ll);
		emailView = (TextView)findViewById(R.id.invite_detail_email_tv);
		
		actionButton = (Button)findViewById(R.id.button_layout_button);
		actionButton.setVisibility(View.GONE);
		
		vipDescView.setVisibility(View.GONE);
		vipFlagView.setVisibility(View.GONE);
		accountView.setVisibility(View.GONE);
	}
	
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.invite_detail_phone_ll:
			phoneMenu.show(getWindow().getDecorView().findViewById(android.R.id.content), null);
			break;
		case R.id.invite_detail_email_ll:
			emailMenu.show(getWindow().getDecorView().findViewById(android.R.id.content), null);
			break;
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		readIntentExtras();
		initViews();
		bindData();
	}
}
