/*
 * Adds a member to the enterprise of the "ent_id" extra by email. Saving first asks
 * CloudApi.checkMemberExist (task 195) whether the address already belongs to a member of the
 * enterprise; if not, CloudApi.addMember (task 145) adds it with the typed name and phone, at the
 * top of the department tree. Success refreshes the contacts and closes the screen.
 */
package com.velvovik.cloud.activitys;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.widget.EditText;

import com.velvovik.cloud.R;
import com.velvovik.cloud.data.MemberData;
import com.velvovik.cloud.fragmentitem.ContactListFragment;
import com.velvovik.cloud.util.CloudApi;
import com.velvovik.library.util.ToastUtils;

/**
 * Saving is a chain of two requests. saveTask holds whichever one is running, so save() starts
 * nothing new until the chain ends.
 */
public class ContactMemberAddEmailActivity extends SaveFormActivity {

    private EditText emailInput;
    private EditText nameInput;
    private EditText phoneInput;
    private int entId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestProgressSpinner();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_member_add_email);
        setTitle(R.string.scr_title_member_add);

        entId = getIntent().getIntExtra("ent_id", 0);
        emailInput = (EditText) findViewById(R.id.contact_member_add_email_et);
        nameInput = (EditText) findViewById(R.id.contact_member_add_name_et);
        phoneInput = (EditText) findViewById(R.id.contact_member_add_phone_et);
    }

    @Override
    void save() {
        String email = emailInput.getText().toString().trim();
        // The pattern is matched against the trimmed text, so an empty field fails here too; the
        // phone is not checked.
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            emailInput.setError(getString(R.string.tip_invalid_email));
        } else if (TextUtils.isEmpty(nameInput.getText().toString().trim())) {
            nameInput.setError(getString(R.string.scr_tip_name_empty));
        } else if (saveTask == null) {
            enableProgress(true);
            saveTask = CloudApi.getInstance().checkMemberExist(entId, email, this);
        }
    }

    @Override
    public void onResult(int requestId, Object result, int errorType) {
        // saveTask is cleared for every reply; the progress stays on only when the add request
        // follows the check.
        saveTask = null;
        if (errorType == 1) {
            enableProgress(false);
            ToastUtils.show(R.string.tip_net_is_not_available);
            return;
        }
        if (result == null) {
            enableProgress(false);
            ToastUtils.show(R.string.tip_connect_server_failed);
            return;
        }
        // Both replies, 195 and 145, are read as MemberData. A code other than 200 ends the chain
        // with the server's message.
        MemberData member = (MemberData) result;
        if (member.getCode() != 200) {
            enableProgress(false);
            ToastUtils.show(member.getErrorMsg());
            return;
        }
        // The address is read again from the field, for the message and for the add request.
        String email = emailInput.getText().toString().trim();
        if (requestId == 195) {
            // A member of the enterprise already has this address, so nothing is added and the
            // message names it.
            if (member.isEntMember()) {
                enableProgress(false);
                ToastUtils.show(getString(R.string.scr_tip_member_exists, email));
            } else {
                // The progress is left on because this request is still running; its reply comes
                // back here as 145.
                saveTask = CloudApi.getInstance().addMember(entId, nameInput.getText().toString().trim(), "0", email,
                        phoneInput.getText().toString().trim(), "", 0, 0, this);
            }
        } else if (requestId == 145) {
            // This is reached only after the check passed and the add returned code 200.
            enableProgress(false);
            ToastUtils.show(R.string.contact_add_successful_toast);
            ContactListFragment.sendRefreshBroadcast(this);
            setResult(RESULT_OK);
            finish();
        }
    }
}
