/*
 * Shows the settings screen for an existing app lock, with rows to turn the lock off, change it,
 * or switch lock type. The "lockmode" extra from the launching intent picks the title and, on
 * every click, decides whether a row opens the pattern screen or the number screen. Pattern
 * actions use startActivityForResult with request codes 2 and 3, and onActivityResult chains a
 * confirmed compare (3) into a create-pattern request (4). Back navigation, from the toolbar home
 * button or the back key, always goes through navigateBack.
 */
package com.velvovik.cloud.activitys;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velvovik.cloud.R;
import com.velvovik.cloud.VelvovikConfig;
import com.velvovik.library.activitys.BaseActivity;

public class LockHandleActivity extends BaseActivity implements View.OnClickListener {

    private RelativeLayout closeLayout;
    private RelativeLayout changeLayout;
    private RelativeLayout typeLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setContentView(R.layout.activity_lock_handle);
        // lock mode -1 is the pattern lock, 1 the number lock
        if (getIntent().getIntExtra("lockmode", 0) == -1) {
            setTitle(R.string.lock_pattern_setting_title);
            ((TextView) findViewById(R.id.tv_lock_handle_change)).setText(R.string.scr_label_lock_change_pattern);
        } else {
            // Any other value, including a missing extra (default 0), lands here, so the number
            // title is the fallback.
            setTitle(R.string.lock_number_setting_title);
        }

        closeLayout = (RelativeLayout) findViewById(R.id.rl_lock_handle_close);
        changeLayout = (RelativeLayout) findViewById(R.id.rl_lock_handle_change);
        typeLayout = (RelativeLayout) findViewById(R.id.rl_lock_handle_type);

        // All three rows share this activity as listener; onClick tells them apart by view id.
        closeLayout.setOnClickListener(this);
        changeLayout.setOnClickListener(this);
        typeLayout.setOnClickListener(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                navigateBack();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * If VelvovikConfig reports either lock enabled, UserSecurityActivity is started with
     * FLAG_ACTIVITY_CLEAR_TOP, which drops the screens stacked above the UserSecurityActivity
     * in the task, with screen_psw_open so that the existing screen re-reads the lock; with no
     * lock enabled only this screen finishes.
     */
    public void navigateBack() {
        if (VelvovikConfig.hasPasswordLockWords(this) || VelvovikConfig.isLockPattern(this)) {
            Intent settings = new Intent(this, UserSecurityActivity.class);
            settings.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            settings.putExtra("screen_psw_open", true);
            startActivity(settings);
        } else {
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // Request 2 is the pattern compare started by the close row; only a cancelled compare
            // acts here, calling setLockEnabled(this, true), and other result codes change nothing.
            case 2:
                switch (resultCode) {
                    case RESULT_CANCELED:
                        VelvovikConfig.setLockEnabled(this, true);
                        break;
                }
                break;
            // Request 3 is the compare started by the change row; only after the old pattern is
            // confirmed (RESULT_OK) is the create-pattern screen opened, under request 4.
            case 3:
                switch (resultCode) {
                    case RESULT_OK:
                        startActivityForResult(new Intent(LockPatternActivity.ACTION_CREATE_PATTERN, null, this, LockPatternActivity.class), 4);
                        break;
                }
                break;
            case 4:
                switch (resultCode) {
                    case RESULT_OK:
                        break;
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.rl_lock_handle_close:
                // Mode -1 compares the pattern with the "lockclose" flag set, mode 1 opens the
                // number screen with status 0; any other mode value makes the row do nothing.
                if (getIntent().getIntExtra("lockmode", 0) == -1) {
                    Intent intent = new Intent(LockPatternActivity.ACTION_COMPARE_PATTERN, null, this, LockPatternActivity.class);
                    intent.putExtra("lockclose", true);
                    startActivityForResult(intent, 2);
                } else if (getIntent().getIntExtra("lockmode", 0) == 1) {
                    // Started without a result request, so the outcome of closing a number lock is
                    // handled inside LockNumberActivity.
                    Intent intent = new Intent(this, LockNumberActivity.class);
                    intent.putExtra("number_pwd_status", 0);
                    startActivity(intent);
                }
                break;
            case R.id.rl_lock_handle_change:
                if (getIntent().getIntExtra("lockmode", 0) == -1) {
                    // Status 1 in the number branch tells LockNumberActivity to run its
                    // change-password mode.
                    startActivityForResult(new Intent(LockPatternActivity.ACTION_COMPARE_PATTERN, null, this, LockPatternActivity.class), 3);
                } else if (getIntent().getIntExtra("lockmode", 0) == 1) {
                    Intent intent = new Intent(this, LockNumberActivity.class);
                    intent.putExtra("number_pwd_status", 1);
                    startActivity(intent);
                }
                break;
            case R.id.rl_lock_handle_type:
                // The current mode is passed on unchanged, so LockSelectActivity knows which lock
                // type is active.
                if (getIntent().getIntExtra("lockmode", 0) == -1) {
                    Intent intent = new Intent(this, LockSelectActivity.class);
                    intent.putExtra("lockmode", -1);
                    startActivity(intent);
                } else if (getIntent().getIntExtra("lockmode", 0) == 1) {
                    Intent intent = new Intent(this, LockSelectActivity.class);
                    intent.putExtra("lockmode", 1);
                    startActivity(intent);
                }
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Sends the back key through the same routing as the toolbar home button.
        navigateBack();
    }
}
