/*
 * Shows a tabbed message screen whose pages come from MessagePagerAdapter. The activity is passed
 * to the adapter twice, once as context and once as its MessageTabCallback. Through that callback
 * the adapter picks the starting page and switches the loading indicator when a tab is chosen.
 * Swiping is turned off, so pages change only through code, and the adapter is released in
 * onDestroy.
 */
package com.velvovik.cloud;

import android.os.Bundle;

import com.velvovik.cloud.adapter.CustomViewPager;
import com.velvovik.cloud.adapter.MessagePagerAdapter;
import com.velvovik.cloud.adapter.MessageTabCallback;
import com.velvovik.library.BaseActivity;

public class MessageActivity extends BaseActivity implements MessageTabCallback {
    private MessagePagerAdapter pagerAdapter;
    private CustomViewPager viewPager;

    @Override
    public void onInitialPage() {
        // The page index comes from the "message_index" intent extra and falls back to 0, the
        // first page, when the extra is absent.
        selectPage(getIntent().getIntExtra("message_index", 0));
    }

    @Override
    public void onFirstTabSelected() {
        setLoading(true);
    }

    @Override
    public void onSecondTabSelected() {
        setLoading(false);
    }

    private void selectPage(int index) {
        if (viewPager != null) {
            // Passing false jumps straight to the page without the smooth-scroll animation.
            viewPager.setCurrentItem(index, false);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(R.string.notice);
        setContentView(R.layout.customer_pager);
        getTitleBar().showBack();

        setTabMode(4);
        setTabTitles(this.getResources().getStringArray(
                R.array.message_sort_items));
        initTabs();

        setBarListener(new MessageBarListener(this));
        GKApplication.getInstance().init();

        viewPager = (CustomViewPager) findViewById(R.id.pager);

        pagerAdapter = new MessagePagerAdapter(this, this);
        viewPager.setAdapter(pagerAdapter);

        // With horizontal swiping disabled, only selectPage moves between pages.
        viewPager.setHorizontalScrollEnable(false);
    }

    @Override
    protected void onDestroy() {
        if (pagerAdapter != null) {
            pagerAdapter.release();
        }
        super.onDestroy();
    }
}
