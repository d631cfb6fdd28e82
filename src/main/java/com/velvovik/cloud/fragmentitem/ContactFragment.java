/*
 * Hosts the contact tabs in a ViewPager and passes the check mode and enterprise id from the
 * arguments to the pages through DetailPagerAdapter. Each page loads its data only when selected,
 * through a call to its lazyLoad. Activity results are passed on to the pages, so they can handle
 * requests such as 1019.
 */
package com.velvovik.cloud.fragmentitem;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velvovik.cloud.R;
import com.velvovik.cloud.adapter.CustomViewPager;
import com.velvovik.cloud.adapter.DetailPagerAdapter;
import com.viewpagerindicator.TabPageTextIndicator;

/**
 * 联系人页面，包含多个标签页
 */
public class ContactFragment extends BaseFragment implements ViewPager.OnPageChangeListener {

    private CustomViewPager viewPager;

    private int checkMode=0;
    private int entId=-1;

    /**
     * 根据是否传入了Checkable的参数，判断是否在选择模式，如果在选择模式，不显示
     * 添加按钮。
     *
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                  Bundle savedInstanceState) {
        ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(getActivity(),R.style.StyledIndicators);
        Bundle bundle = getArguments();
        if(bundle!=null){
            // Without arguments the defaults are mode 0 and enterprise -1.
            checkMode = bundle.getInt("check_mode",0);
            entId =bundle.getInt("ent_id",-1);
        }
        setHasOptionsMenu(checkMode == 0);
        // The cloned inflater applies the StyledIndicators theme to the tab indicator in this
        // layout.
        LayoutInflater localLayoutInflater = inflater.cloneInContext(contextThemeWrapper);
        View view = localLayoutInflater.inflate(R.layout.contact_fragment,null);
        initViews(view);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    private void initViews(View view){
        String[] titles = getResources().getStringArray(R.array.contact_page_tab_items);
        DetailPagerAdapter adapter = new DetailPagerAdapter(getChildFragmentManager(),titles,checkMode,entId);
        viewPager = (CustomViewPager) view.findViewById(R.id.pager);
        viewPager.setAdapter(adapter);
        // Keeps up to three pages on each side alive, so switching tabs does not discard loaded
        // pages.
        viewPager.setOffscreenPageLimit(3);
        TabPageTextIndicator indicator =  (TabPageTextIndicator)view.findViewById(R.id.indicator_top_text);
        indicator.setViewPager(viewPager);
        indicator.setOnPageChangeListener(this);
    }

    /**
     * Left empty because each page loads itself when onPageSelected calls its lazyLoad.
     */
    @Override
    public void lazyLoad() {

    }

    @Override
    public void reload() {

    }

    @Override
    public void onPageScrolled(int i, float v, int i1) {
    }

    @Override
    public void onPageSelected(int position) {
        if (viewPager == null) {
            return;
        }
        // Pages are found by the "android:switcher:" tag built from the pager id and position; a
        // page not found under that tag is skipped.
        BaseFragment fragment = (BaseFragment) getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + position);    // tag 写死
        if (fragment != null) {
            fragment.lazyLoad();// 显示某一页时判断是否需要加载数据
        }
    }

    @Override
    public void onPageScrollStateChanged(int i) {
    }

    /**
     * viewPager is set in onCreateView, so this must not be called before the view exists.
     */
    public int getCurrentPage() {
        return viewPager.getCurrentItem();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The loop runs over the pager's attached child views rather than the adapter count, so
        // only pages currently kept alive receive the result.
        for (int i = 0; i < viewPager.getChildCount(); i++) {
            Fragment fragment = getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + i);    // tag 写死
            if (fragment != null) {
                fragment.onActivityResult(requestCode, resultCode, data);
            }
        }
    }
}
