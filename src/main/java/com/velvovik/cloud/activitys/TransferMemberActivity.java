/*
 * Lets the user pick a second member and then calls CloudApi.removeMember for the member from the
 * launch intent, passing the picked member's id. The select row opens MemberSelectActivity, and
 * the pick comes back through onNewIntent into targetMember. The OK row refuses to go on without a
 * pick, asks for confirmation, sends the request behind a loading dialog and finishes with
 * RESULT_OK on a 200 reply of API type 146. transferTask is shared by the confirm callback and
 * onDestroy, which cancels it.
 */
package com.velvovik.cloud.activitys;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.velvovik.cloud.R;
import com.velvovik.cloud.data.MemberData;
import com.velvovik.cloud.util.CloudApi;
import com.velvovik.library.BaseHttpEngine;
import com.velvovik.library.activitys.ToolbarActivity;
import com.velvovik.library.dialog.DialogBuilder;
import com.velvovik.library.data.ResponseData;
import com.velvovik.library.util.ToastUtils;

import java.util.ArrayList;

public class TransferMemberActivity extends ToolbarActivity implements View.OnClickListener, BaseHttpEngine.ResponseCallback {

    private MemberData sourceMember;
    private MemberData targetMember;

    private int entId;

    private View selectRow;
    private View okRow;

    private TextView selectNameTv;

    private AsyncTask transferTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.yk_activity_transfer_member);
        setTitle(R.string.yk_transfer_member_title);

        sourceMember = getIntent().getParcelableExtra("member_data");
        // The launching intent must carry member_data; its enterprise id is read at once and
        // reused for the picker and the request.
        entId = sourceMember.getEntId();

        selectRow = findViewById(R.id.transfer_member_select_rl);
        okRow = findViewById(R.id.transfer_member_ok_rl);

        selectNameTv = (TextView) findViewById(R.id.transfer_member_select_name_tv);

        selectRow.setOnClickListener(this);
        okRow.setOnClickListener(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // A new pick replaces any earlier one; the intent must carry member_data, since getName is
        // called on it right away.
        targetMember = intent.getParcelableExtra("member_data");
        selectNameTv.setText(targetMember.getName());
        super.onNewIntent(intent);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.transfer_member_select_rl: {
                ArrayList<MemberData> disabledMember = new ArrayList<>();
                // The source member is the only entry of disabledMember; startActivity is used
                // with no request code, so the pick is read back in onNewIntent, not
                // onActivityResult.
                disabledMember.add(sourceMember);

                Intent intent = new Intent(this, MemberSelectActivity.class);
                intent.putExtra("ent_id", entId);
                intent.putExtra("member_in_dialog", disabledMember);
                intent.putExtra("check_mode", 15);
                startActivity(intent);
                break;
            }
            case R.id.transfer_member_ok_rl:
                // Without a pick only a tip dialog is shown and no request is made.
                if (targetMember == null) {
                    DialogBuilder.create(this).setMessage(R.string.yk_transfer_member_tip).setPositiveButton(null).build().show();
                    return;
                }

                DialogBuilder.create(this)
                        .setMessage((CharSequence) String.format(getString(R.string.yk_transfer_member_warn), sourceMember.getName()))
                        .setNegativeButton(null)
                        .setPositiveButton(new DialogBuilder.ButtonCallback() {
                            @Override
                            public void onClick(DialogInterface dialog) {
                                // The loading dialog is given transferTask after the new request
                                // is assigned, so cancelling it cancels this request.
                                transferTask = CloudApi.getInstance().removeMember(entId, "" + sourceMember.getMemberId(), targetMember
                                        .getMemberId(), TransferMemberActivity.this);
                                // A null task gets no loading dialog.
                                if (transferTask != null) {
                                    ToastUtils.showLoading(TransferMemberActivity.this, getString(R.string.tip_is_loading), transferTask);
                                }
                            }
                        }).build().show();

                break;
        }
    }

    @Override
    public void onResult(int type, Object result, int errorCode) {
        // The loading dialog is dismissed before any check, so it closes on every reply, including
        // errors and other API types.
        ToastUtils.dismissLoading(TransferMemberActivity.this);
        if (errorCode == 1) {
            ToastUtils.showToast(R.string.tip_net_is_not_available);
            return;
        }

        // Only API type 146 is handled; a 200 code returns RESULT_OK to the caller and closes the
        // screen, while other codes show the server's message and leave the screen open for
        // another try.
        if (type == 146) {
            if (result != null) {
                ResponseData responseData = (ResponseData) result;
                if (responseData.getCode() == 200) {
                    setResult(RESULT_OK);
                    ToastUtils.showToast(R.string.contact_del_successful_toast);
                    finish();
                } else {
                    ToastUtils.showToast(responseData.getErrorMsg());
                }
            } else {
                ToastUtils.showToast(R.string.tip_connect_server_failed);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The last request task, if any, is cancelled when the screen is destroyed.
        if (transferTask != null) {
            transferTask.cancel(true);
        }
    }
}
