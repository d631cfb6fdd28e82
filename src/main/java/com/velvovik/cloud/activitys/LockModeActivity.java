/*
 * Lets the user pick a pattern lock or a number lock when setting one up. Choosing pattern calls
 * setLockEnabled(this, false) and opens the create-pattern screen for request 1; if that creation
 * is cancelled, onActivityResult calls setLockEnabled(this, false). Choosing number opens
 * LockNumberActivity with status 2, its new-password flow.
 */
package com.velvovik.cloud.activitys;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import com.velvovik.cloud.R;
import com.velvovik.cloud.VelvovikConfig;
import com.velvovik.library.activitys.BaseActivity;

public class LockModeActivity extends BaseActivity implements View.OnClickListener {
    private RelativeLayout patternLayout;
    private RelativeLayout numberLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setContentView(R.layout.activity_lock_mode);
        setTitle(R.string.lock_setting_title);
        haibison.android.lockpattern.utils.AlpSettings.Security.setAutoSavePattern(this, true);
        haibison.android.lockpattern.utils.AlpSettings.Display.setStealthMode(this, false);

        patternLayout = (RelativeLayout) findViewById(R.id.rl_lock_mode_pattern);
        numberLayout = (RelativeLayout) findViewById(R.id.rl_lock_mode_number);

        patternLayout.setOnClickListener(this);
        numberLayout.setOnClickListener(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request 1 is handled, and only its RESULT_CANCELED outcome; a successful creation
        // leaves the state as the pattern screen set it.
        switch (requestCode) {
            case 1:
                switch (resultCode) {
                    case RESULT_CANCELED:
                        VelvovikConfig.setLockEnabled(this, false);
                        break;
                }
                break;
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.rl_lock_mode_pattern:
                VelvovikConfig.setLockEnabled(this, false);
                startActivityForResult(new Intent(LockPatternActivity.ACTION_CREATE_PATTERN, null, this, LockPatternActivity.class), 1);

                break;
            case R.id.rl_lock_mode_number:
                // Started without a result request, so LockNumberActivity carries the rest of the
                // number setup on its own.
                Intent intent = new Intent(this, LockNumberActivity.class);
                intent.putExtra("number_pwd_status", 2);
                startActivity(intent);
                break;
        }
    }
}
