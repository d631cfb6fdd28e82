/*
 * Shows a swipeable set of fragment pages in a CustomViewPager and refreshes the page the user
 * lands on. onCreate sets up the HomePagerAdapter, keeps up to four offscreen pages alive and
 * registers the activity as the page listener. onPageSelected then finds the current fragment by
 * the tag the fragment pager gave it and calls its refresh.
 */
package com.velvovik.cloud.activitys;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;

import com.velvovik.cloud.R;
import com.velvovik.cloud.adapter.CustomViewPager;
import com.velvovik.cloud.adapter.HomePagerAdapter;
import com.velvovik.cloud.fragmentitem.SettingBaseFragment;
import com.velvovik.library.util.AppLog;

public class YKLeaderActivity extends AppCompatActivity implements ViewPager.OnPageChangeListener {
    private CustomViewPager pager;
    private int exitAnimRes = R.anim.yk_app_leader_left_out;
    private int enterAnimRes = R.anim.yk_app_leader_left_in;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Called before super.onCreate so the transition pair applies when this screen opens.
        overridePendingTransition(enterAnimRes, exitAnimRes);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.yk_activity_app_leader);

        HomePagerAdapter adapter = new HomePagerAdapter(getSupportFragmentManager());
        pager = (CustomViewPager) findViewById(R.id.pager);
        pager.setAdapter(adapter);
        // Four pages on each side stay attached, so their fragments can still be found by tag in
        // onPageSelected.
        pager.setOffscreenPageLimit(4);
        pager.addOnPageChangeListener(this);
    }

    @Override
    public void onPageSelected(int value) {
        if (pager == null) {
            return;
        }
        // Uses the pager's current item rather than the argument. Every page fragment must be a
        // SettingBaseFragment for the cast below to succeed.
        Fragment fragment = getFragmentAt(pager.getCurrentItem());
        if (fragment != null) {
            SettingBaseFragment f = (SettingBaseFragment) fragment;
            f.refresh();
        }
    }

    @Override
    public void finish() {
        super.finish();
        // The same transition pair is applied again when the screen closes.
        overridePendingTransition(enterAnimRes, exitAnimRes);
    }

    public Fragment getFragmentAt(int id) {
        // Fragment pager adapters tag their pages as "android:switcher:<containerId>:<position>"
        String tag = "android:switcher:" + R.id.pager + ":" + id;
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(tag);
        if (fragment != null) {
            return fragment;
        }
        // Null is returned when that page has not been created or has been dropped, and the caller
        // then skips the refresh.
        AppLog.logTrace(YKLeaderActivity.class.getSimpleName() + "getCurrentFragment instance get null," + "page index" + id);

        return null;
    }

    @Override
    public void onPageScrollStateChanged(int value) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }
}
