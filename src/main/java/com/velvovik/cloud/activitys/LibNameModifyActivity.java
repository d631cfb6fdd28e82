/*
 * Lets the user rename a library and sends the new name to the server. The name from the "name"
 * extra fills the input, and a TextWatcher checks every edit, showing an error and enabling the
 * save item only for a valid name. Saving trims the text and starts CloudApi.updateLibraryName.
 * The reply arrives in onResult as task 95; on code 200 it updates the local record, broadcasts a
 * library refresh and returns the new name with RESULT_OK.
 */
package com.velvovik.cloud.activitys;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

import com.velvovik.cloud.R;
import com.velvovik.cloud.data.LibraryMember;
import com.velvovik.cloud.fragmentitem.LibraryFragment;
import com.velvovik.cloud.manager.MountDataBaseManager;
import com.velvovik.cloud.util.CloudApi;
import com.velvovik.library.BaseHttpEngine;
import com.velvovik.library.activitys.ToolbarActivity;
import com.velvovik.library.dialog.DialogBuilder;
import com.velvovik.library.util.TextFormatter;
import com.velvovik.library.util.ToastUtils;

public class LibNameModifyActivity extends ToolbarActivity implements BaseHttpEngine.ResponseCallback {
    private EditText nameInput;
    /**
     * Assigned in onCreateOptionsMenu; the text listener writes to it, so the menu must exist
     * before the first edit.
     */
    private MenuItem saveItem;
    private String originalName;
    private int orgId;
    private AsyncTask saveTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_libname_modify);
        setTitle(R.string.lib_setting_name_modify);
        orgId = getIntent().getIntExtra("org_id", 0);
        originalName = getIntent().getStringExtra("name");
        nameInput = (EditText) findViewById(R.id.et_libname);
        nameInput.setText(originalName);
        // Puts the cursor after the last character of the prefilled name.
        nameInput.setSelection(originalName.length());
        // Attached after setText so the prefilled name does not trigger validation; save therefore
        // stays disabled until the user edits.
        nameInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                boolean patternName = TextFormatter.isValidName(s.toString());
                boolean nameLength = s.length() <= 20;
                boolean isEmpty = TextUtils.isEmpty(s.toString().trim());
                boolean isZero = s.toString().equals("0");
                //匹配名字
                if (!isEmpty) {
                    if (!patternName) {
                        nameInput.setError(getString(R.string.create_lib_name_error_one));
                    } else if (!nameLength) {
                        nameInput.setError(getString(R.string.create_lib_name_error_two));
                    } else if (isZero) {
                        nameInput.setError(getString(R.string.create_lib_name_error_three));
                    }
                } else {
                    // Blank or whitespace-only input clears any error, but save is still disabled
                    // below.
                    nameInput.setError(null);
                }
                // Save is enabled only when every check passes, using the same conditions that
                // drive the errors above.
                saveItem.setEnabled(!(isEmpty || s.length() <= 0 || !patternName || !nameLength || isZero));
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_lib_btn, menu);
        saveItem = menu.findItem(R.id.btn_menu_lib);
        saveItem.setEnabled(false);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.btn_menu_lib) {
            // Trimmed, so the name sent never has leading or trailing spaces.
            String name = nameInput.getText().toString().trim();
            if (TextUtils.isEmpty(name)) {
                DialogBuilder.from(this)
                        .setTitle((CharSequence) getString(R.string.tip))
                        .setMessage(R.string.lib_setting_name_modify_dialog)
                        .setConfirmListener((DialogBuilder.OnDialogClickListener) null)
                        .create()
                        .show();
            } else {
                saveTask = CloudApi.getInstance().updateLibraryName(this, orgId, name);
                if (saveTask != null) {
                    ToastUtils.showLoadingDialog(this, getString(R.string.lib_setting_dialog_loading), saveTask);
                }
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResult(int taskId, Object result, int errorCode) {
        ToastUtils.dismissLoadingDialog(this);
        // errorCode 1 means the network is unavailable, and the result is not inspected in that
        // case.
        if (errorCode == 1) {
            ToastUtils.showToast(R.string.tip_net_is_not_available);
        } else {
            if (taskId == 95) {
                if (result != null) {
                    LibraryMember data = (LibraryMember) result;
                    // On code 200 the mount database and the library list are updated before
                    // finishing, so the caller receives the name the server returned rather than
                    // the typed one.
                    if (data.getCode() == 200) {
                        MountDataBaseManager.getInstance().updateOrgName(orgId, data.getLibraryName());
                        LibraryFragment.sendRefreshBroadcast(this, true);
                        Intent intent = new Intent();
                        intent.putExtra("name", data.getLibraryName());
                        setResult(RESULT_OK, intent);
                        finish();
                    } else {
                        // Any other code shows the server's message and keeps the screen open for
                        // another attempt.
                        ToastUtils.showToastMessage(data.getErrorMsg());
                    }

                } else {
                    ToastUtils.showToast(R.string.tip_connect_server_failed);
                }
            }
        }
    }
}
