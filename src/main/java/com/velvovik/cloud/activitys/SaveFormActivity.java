/*
 * The shared part of the form screens ContactDepartmentAddActivity, ContactMemberAddEmailActivity,
 * CollectNameModifyActivity and CreateLibraryActivity: a Save action in the toolbar that calls
 * save, and saveTask, the request on its way, which is cancelled when the screen goes.
 */
package com.velvovik.cloud.activitys;

import android.os.AsyncTask;
import android.view.Menu;
import android.view.MenuItem;

import com.velvovik.cloud.R;
import com.velvovik.library.BaseHttpEngine;
import com.velvovik.library.activitys.ToolbarActivity;

abstract class SaveFormActivity extends ToolbarActivity implements BaseHttpEngine.ResponseCallback {

    private static final int MENU_SAVE = Menu.FIRST;

    AsyncTask saveTask;

    abstract void save();

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, MENU_SAVE, 0, R.string.text_save).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == MENU_SAVE) {
            save();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (saveTask != null) {
            saveTask.cancel(true);
        }
    }
}
