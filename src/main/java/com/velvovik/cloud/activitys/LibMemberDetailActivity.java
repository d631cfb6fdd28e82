/*
 * One member of a library, from the "member_data" and "mount_id" extras: name, email and role in
 * the library. The role row opens RoleSelectedActivity with the enterprise's roles and sends the
 * chosen one with CloudApi.updateLibraryMember (task 151); the remove button asks first and sends
 * CloudApi.removeLibraryMember (task 149). Either change returns RESULT_OK, so the members tab
 * reloads.
 */
package com.velvovik.cloud.activitys;

import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.TextView;

import com.velvovik.cloud.R;
import com.velvovik.cloud.data.MemberData;
import com.velvovik.cloud.manager.AvatarLoader;
import com.velvovik.cloud.util.CloudApi;
import com.velvovik.library.data.ImageSource;

public class LibMemberDetailActivity extends LibItemDetailActivity {

    private MemberData memberData;

    public LibMemberDetailActivity() {
        super(151, 149);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestProgressSpinner();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lib_member_detail);
        setTitle(R.string.scr_title_lib_member_detail);

        memberData = getIntent().getParcelableExtra("member_data");
        if (!loadMount(memberData != null)) {
            return;
        }

        AvatarLoader.getInstance().loadAvatar(this, (ImageSource) memberData, findViewById(R.id.lib_member_detail_avatar_iv));
        ((TextView) findViewById(R.id.lib_member_detail_name_tv)).setText(memberData.getName());
        ((TextView) findViewById(R.id.lib_member_detail_email_tv)).setText(getString(R.string.scr_format_email, memberData.getEmail()));
        bindRoleViews(R.id.lib_member_detail_role_tv, R.id.lib_member_detail_role_ll,
                R.id.lib_member_detail_remove_btn, memberData.getLibraryRoleId());
    }

    @Override
    String itemName() {
        return memberData.getName();
    }

    @Override
    AsyncTask sendRole(int roleId) {
        return CloudApi.getInstance().updateLibraryMember(mount.getOrgId(), String.valueOf(memberData.getMemberId()), roleId, this);
    }

    @Override
    AsyncTask sendRemove() {
        return CloudApi.getInstance().removeLibraryMember(mount.getOrgId(), String.valueOf(memberData.getMemberId()), this);
    }
}
