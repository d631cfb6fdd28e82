/*
 * Lists the lock settings through a LockSettingAdapter, with item clicks handled by a listener
 * that is given the same adapter. Every exit reports RESULT_OK to the caller.
 */
package com.velvovik.cloud;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;

import com.velvovik.cloud.adapter.LockSettingAdapter;
import com.velvovik.library.BaseActivity;

public class LockSettingActivity extends BaseActivity {
    /**
     * Overridden so every call to finish returns RESULT_OK with an empty intent.
     */
    @Override
    public void finish() {
        setResult(RESULT_OK, new Intent());
        super.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.listview);
        getTitleBar().showBackButton();
        setTitle(R.string.setting_lock_setting);
        ListView listView = (ListView) findViewById(R.id.list);
        LockSettingAdapter lockSettingAdapter = new LockSettingAdapter(this);
        listView.setAdapter(lockSettingAdapter);
        listView.setOnItemClickListener(new LockSettingItemClickListener(this, lockSettingAdapter));
    }
}
