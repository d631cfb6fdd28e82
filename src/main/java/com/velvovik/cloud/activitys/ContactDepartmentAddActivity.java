/*
 * Creates a department in the enterprise of the "ent_id" extra, under the department of the
 * "group_id" extra, or at the top when it is absent. Saving sends CloudApi.addGroup; the reply,
 * task 144, refreshes the contacts and returns RESULT_OK.
 */
package com.velvovik.cloud.activitys;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.EditText;

import com.velvovik.cloud.R;
import com.velvovik.cloud.fragmentitem.ContactListFragment;
import com.velvovik.cloud.util.CloudApi;
import com.velvovik.library.data.ResponseData;
import com.velvovik.library.util.TextFormatter;
import com.velvovik.library.util.ToastUtils;

/**
 * save() sends at most one addGroup at a time: saveTask holds the pending request and onResult
 * clears it, so extra taps while it runs do nothing.
 */
public class ContactDepartmentAddActivity extends SaveFormActivity {

    private EditText nameInput;
    private int entId;
    private int parentGroupId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestProgressSpinner();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_department_add);
        setTitle(R.string.scr_title_department_add);

        entId = getIntent().getIntExtra("ent_id", 0);
        // An absent extra gives 0, which is passed to addGroup as the parent.
        parentGroupId = getIntent().getIntExtra("group_id", 0);
        nameInput = (EditText) findViewById(R.id.contact_department_add_name_et);
        TextFormatter.showSoftInput(this, nameInput);
    }

    @Override
    void save() {
        // The name is trimmed first, so a name of only spaces counts as empty and gets the field
        // error.
        String name = nameInput.getText().toString().trim();
        if (TextUtils.isEmpty(name)) {
            nameInput.setError(getString(R.string.scr_tip_name_empty));
        } else if (saveTask == null) {
            enableProgress(true);
            saveTask = CloudApi.getInstance().addGroup(entId, parentGroupId, name, this);
        }
    }

    @Override
    public void onResult(int requestId, Object result, int errorType) {
        // The progress and saveTask are reset on every reply, whatever its outcome, so a failed
        // save can be sent again.
        enableProgress(false);
        saveTask = null;
        // errorType 1 is the no-network case, and it is tested before the result is looked at.
        if (errorType == 1) {
            ToastUtils.show(R.string.tip_net_is_not_available);
        } else if (result == null) {
            ToastUtils.show(R.string.tip_connect_server_failed);
        } else if (requestId == 144) {
            ResponseData response = (ResponseData) result;
            if (response.getCode() == 200) {
                ToastUtils.show(R.string.scr_tip_department_created);
                ContactListFragment.sendRefreshBroadcast(this);
                setResult(RESULT_OK);
                finish();
            } else {
                // The server's error message is shown, and the screen stays open with the typed
                // name.
                ToastUtils.show(response.getErrorMsg());
            }
        }
    }
}
