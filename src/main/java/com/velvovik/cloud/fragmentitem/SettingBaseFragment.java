package com.velvovik.cloud.fragmentitem;

import android.app.Activity;
import android.widget.TextView;

import com.velvovik.cloud.R;
import com.velvovik.library.fragment.LibraryBaseFragment;

import java.util.Calendar;

public abstract class SettingBaseFragment extends LibraryBaseFragment
{
    public abstract void refresh();

    protected void finishWithResult(Activity activity)
    {
        activity.setResult(Activity.RESULT_OK);
        activity.finish();
    }

    protected void setCopyrightText(TextView copyRightTv)
    {
        int year = Calendar.getInstance().get(Calendar.YEAR);
        // The resource string is a format pattern that takes the current year as its only
        // argument.
        copyRightTv.setText(String.format(getString(R.string.yk_app_leader_copyright), year));
    }
}
