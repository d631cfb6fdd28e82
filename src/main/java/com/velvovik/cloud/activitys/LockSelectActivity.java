/*
 * Slide-up chooser between a pattern lock and a number lock, driven by the int extra "lockmode".
 * With -1, the pattern option verifies the current pattern as request 3 and then opens create
 * mode. In the same mode the number option opens compare mode with "pattern_to_number", which
 * LockPatternActivity turns into LockNumberActivity after success. With 1, both options open
 * LockNumberActivity with number_pwd_status 3 or 1. Any other value leaves both options inert.
 */
package com.velvovik.cloud.activitys;

import android.content.Intent;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velvovik.cloud.R;
import com.velvovik.library.activitys.BaseActivity;

/**
 * 密码锁类型选择
 */

public class LockSelectActivity extends BaseActivity implements View.OnClickListener {

    private RelativeLayout patternOption;
    private RelativeLayout numberOption;
    private LinearLayout cancelOption;

    private TextView patternLabel;
    private TextView numberLabel;

    public void initViews() {
        // Stretches the window to the full display width so the transparent sheet spans the
        // screen. The view lookups then need setContentView to have run first.
        Display display = getWindowManager().getDefaultDisplay();
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.width = display.getWidth();
        getWindow().setAttributes(lp);

        patternOption = (RelativeLayout) findViewById(R.id.rl_lock_type_pattern);
        numberOption = (RelativeLayout) findViewById(R.id.rl_lock_type_number);
        cancelOption = (LinearLayout) findViewById(R.id.ll_lock_type_cancel);

        patternLabel = (TextView) findViewById(R.id.tv_lock_type_pattern);
        numberLabel = (TextView) findViewById(R.id.tv_lock_type_number);

        patternOption.setOnClickListener(this);
        numberOption.setOnClickListener(this);
        cancelOption.setOnClickListener(this);
    }

    public void updateLabelColors() {
        // Modes -1 and 1 swap the two label colours. Any other lockmode keeps the layout's
        // colours.
        if (getIntent().getIntExtra("lockmode", 0) == -1) {//改变密码锁
            patternLabel.setTextColor(getResources().getColor(R.color.bottom_item));
            numberLabel.setTextColor(getResources().getColor(R.color.color_2));
        } else if (getIntent().getIntExtra("lockmode", 0) == 1) {//设置密码锁
            patternLabel.setTextColor(getResources().getColor(R.color.color_2));
            numberLabel.setTextColor(getResources().getColor(R.color.bottom_item));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 3:
                switch (resultCode) {
                    case RESULT_OK:
                        startActivityForResult(new Intent(LockPatternActivity.ACTION_CREATE_PATTERN, null, this, LockPatternActivity.class), 4);
                        break;
                    case RESULT_CANCELED:
                        break;
                }
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rl_lock_type_pattern:
                if (getIntent().getIntExtra("lockmode", 0) == -1) {//解锁密码锁
                    // The extra is read again on each click, so the lockmode passed at launch
                    // decides every action.
                    startActivityForResult(new Intent(LockPatternActivity.ACTION_COMPARE_PATTERN, null, this, LockPatternActivity.class), 3);
                } else if (getIntent().getIntExtra("lockmode", 0) == 1) { //新建数字锁
                    Intent intent = new Intent(this, LockNumberActivity.class);
                    intent.putExtra("number_pwd_status", 3);
                    startActivity(intent);
                }
                break;
            case R.id.rl_lock_type_number:
                if (getIntent().getIntExtra("lockmode", 0) == -1) { //跳转到数字锁修改
                    // This is started without a request code, so its result never reaches
                    // onActivityResult. LockPatternActivity itself opens the number lock on
                    // success.
                    Intent intent = new Intent(LockPatternActivity.ACTION_COMPARE_PATTERN, null, this, LockPatternActivity.class);
                    intent.putExtra("pattern_to_number", true);
                    startActivity(intent);
                } else if (getIntent().getIntExtra("lockmode", 0) == 1) { //新建数字锁
                    Intent intent = new Intent(this, LockNumberActivity.class);
                    intent.putExtra("number_pwd_status", 1);
                    startActivity(intent);
                }
                break;
            case R.id.ll_lock_type_cancel:
                // Closes the sheet without starting anything.
                finish();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The animation and theme setters run before super.onCreate. After setContentView,
        // initViews must come before updateLabelColors, which uses the label fields it assigns.
        setTransitionAnimations(R.anim.slide_in_from_bottom, R.anim.hold, R.anim.hold, R.anim.slide_out_to_bottom);
        setTheme(R.style.Theme_Transparent);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lock_type);
        initViews();
        updateLabelColors();
    }
}
