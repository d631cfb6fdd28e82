/*
 * Renames the favourites list of the "favorites_item" extra. Saving sends CloudApi.setFavorites
 * with the new name and the list's colour unchanged. The reply, task 211, refreshes the account's lists and
 * returns the new name under "collect_name" with RESULT_OK.
 */
package com.velvovik.cloud.activitys;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.EditText;

import com.velvovik.cloud.R;
import com.velvovik.cloud.data.Label;
import com.velvovik.cloud.fragmentitem.LibraryFragment;
import com.velvovik.cloud.util.CloudApi;
import com.velvovik.library.data.ResponseData;
import com.velvovik.library.util.ToastUtils;

/**
 * The save guard saveTask is inherited, not declared here. It is non-null while either the rename
 * request or the account refresh after it is running, and it is cleared on every reply, so one tap
 * sends at most one rename.
 */
public class CollectNameModifyActivity extends SaveFormActivity {

    private EditText nameInput;
    private Label favoritesItem;
    private String newName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestProgressSpinner();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_collect_name_modify);
        setTitle(R.string.scr_title_collect_name);

        // Without a favourites list there is nothing to rename, so the screen closes before any
        // view is looked up.
        favoritesItem = getIntent().getParcelableExtra("favorites_item");
        if (favoritesItem == null) {
            finish();
            return;
        }
        nameInput = (EditText) findViewById(R.id.collect_name_modify_et);
        String name = favoritesItem.getName();
        if (name != null) {
            nameInput.setText(name);
            nameInput.setSelection(name.length());
        }
    }

    @Override
    void save() {
        // Kept in a field because the name is only returned to the caller after the account
        // refresh in refreshAndFinish.
        newName = nameInput.getText().toString().trim();
        if (TextUtils.isEmpty(newName)) {
            nameInput.setError(getString(R.string.scr_tip_name_empty));
        } else if (newName.equals(favoritesItem.getName())) {
            finish();
        } else if (saveTask == null) {
            enableProgress(true);
            saveTask = CloudApi.getInstance().setFavorites(this, favoritesItem.getId(), newName, favoritesItem.getColor());
        }
    }

    @Override
    public void onResult(int requestId, Object result, int errorType) {
        // Cleared before anything else so that a failed attempt can be sent again.
        saveTask = null;
        if (errorType == 1) {
            enableProgress(false);
            ToastUtils.show(R.string.tip_net_is_not_available);
        } else if (result == null) {
            enableProgress(false);
            ToastUtils.show(R.string.tip_connect_server_failed);
        } else if (requestId == 211) {
            ResponseData response = (ResponseData) result;
            if (response.getCode() == 200) {
                // The spinner stays on during the refresh; it is turned off when the refresh ends.
                refreshAndFinish();
            } else {
                enableProgress(false);
                ToastUtils.show(response.getErrorMsg());
            }
        }
    }

    /**
     * The account info holds the favourites lists that the library page and the main view show,
     * so it is read again before the new name goes back to the caller.
     */
    private void refreshAndFinish() {
        // Assigning the refresh to saveTask keeps save() from sending another rename while the
        // account info is read.
        saveTask = new AsyncTask<Void, Void, Object>() {
            @Override
            protected Object doInBackground(Void... voids) {
                return CloudApi.getInstance().fetchAccountInfo(CollectNameModifyActivity.this);
            }

            @Override
            protected void onPostExecute(Object object) {
                enableProgress(false);
                saveTask = null;
                // The refresh broadcast goes out only when the account info came back, but the new
                // name is returned either way, because the rename itself already succeeded.
                if (object != null) {
                    LibraryFragment.sendRefreshBroadcast(CollectNameModifyActivity.this, true);
                }
                Intent intent = new Intent();
                intent.putExtra("collect_name", newName);
                setResult(RESULT_OK, intent);
                finish();
            }
        }.execute();
    }
}
