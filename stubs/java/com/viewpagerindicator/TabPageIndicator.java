/*
 * Stand-in for TabPageIndicator of ViewPagerIndicator (com.viewpagerindicator), with the app's
 * additions (page switch without animation, an unread badge per tab): a row of tabs, one per page
 * of a ViewPager, each with its title and, for an IconPagerAdapter, its icon. A tap on a tab shows
 * its page; the page shown marks its tab selected; the pager's page changes are passed on to the
 * listener set here.
 * Written for this project from its callers; only the members the app uses.
 */
package com.viewpagerindicator;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class TabPageIndicator extends HorizontalScrollView implements PageIndicator {

    private static final int COLOR_SELECTED = 0xFF1E88E5;
    private static final int COLOR_NORMAL = 0xFF757575;

    private final LinearLayout tabLayout;
    private ViewPager viewPager;
    private ViewPager.OnPageChangeListener listener;
    private int selectedIndex;
    private boolean withAnimation = true;
    private final android.util.SparseIntArray badges = new android.util.SparseIntArray();

    public TabPageIndicator(Context context) {
        this(context, null);
    }

    /**
     * Tab text colours and sizes are fixed here and the attrs reach only HorizontalScrollView,
     * whereas the public library styles its tabs through its vpiTabPageIndicatorStyle theme
     * attribute.
     */
    public TabPageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        setFillViewport(true);
        tabLayout = new LinearLayout(context);
        tabLayout.setOrientation(LinearLayout.HORIZONTAL);
        addView(tabLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /** Whether tabs show the IconPagerAdapter icons (the text-only indicator says no). */
    protected boolean showsIcons() {
        return true;
    }

    @Override
    public void setViewPager(ViewPager view) {
        if (viewPager == view) {
            return;
        }
        if (viewPager != null) {
            viewPager.removeOnPageChangeListener(this);
        }
        if (view.getAdapter() == null) {
            throw new IllegalStateException("ViewPager does not have adapter instance.");
        }
        viewPager = view;
        view.addOnPageChangeListener(this);
        notifyDataSetChanged();
    }

    @Override
    public void notifyDataSetChanged() {
        tabLayout.removeAllViews();
        PagerAdapter adapter = viewPager.getAdapter();
        IconPagerAdapter iconAdapter = showsIcons() && adapter instanceof IconPagerAdapter
                ? (IconPagerAdapter) adapter : null;
        int count = adapter.getCount();
        for (int i = 0; i < count; i++) {
            CharSequence title = adapter.getPageTitle(i);
            addTab(i, title == null ? "" : title, iconAdapter == null ? 0 : iconAdapter.getIconResId(i));
        }
        if (selectedIndex >= count) {
            selectedIndex = count - 1;
        }
        if (selectedIndex < 0) {
            selectedIndex = 0;
        }
        // Here the tabs follow the pager's current item and the pager is not moved, whereas the
        // public library's notifyDataSetChanged calls setCurrentItem with its kept selected index,
        // which also moves the pager to that page.
        selectTab(viewPager.getCurrentItem());
        requestLayout();
    }

    private void addTab(final int index, CharSequence title, int iconResId) {
        Context context = getContext();
        float density = getResources().getDisplayMetrics().density;

        FrameLayout tab = new FrameLayout(context);
        tab.setFocusable(true);
        tab.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setCurrentItem(index);
            }
        });

        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setGravity(Gravity.CENTER);
        int pad = (int) (6 * density);
        content.setPadding(pad, pad, pad, pad);
        if (iconResId != 0) {
            ImageView icon = new ImageView(context);
            icon.setImageResource(iconResId);
            content.addView(icon, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        TextView text = new TextView(context);
        text.setText(title);
        text.setGravity(Gravity.CENTER);
        text.setSingleLine(true);
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, iconResId != 0 ? 12 : 15);
        text.setTextColor(new ColorStateList(
                new int[][]{new int[]{android.R.attr.state_selected}, new int[0]},
                new int[]{COLOR_SELECTED, COLOR_NORMAL}));
        content.addView(text, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        tab.addView(content, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));

        TextView badge = new TextView(context);
        GradientDrawable round = new GradientDrawable();
        round.setColor(0xFFF44336);
        round.setCornerRadius(9 * density);
        badge.setBackground(round);
        badge.setTextColor(0xFFFFFFFF);
        badge.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        badge.setGravity(Gravity.CENTER);
        badge.setMinWidth((int) (18 * density));
        badge.setPadding((int) (4 * density), 0, (int) (4 * density), 0);
        FrameLayout.LayoutParams badgeParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, (int) (18 * density), Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        badgeParams.leftMargin = (int) (20 * density);
        badgeParams.topMargin = (int) (2 * density);
        tab.addView(badge, badgeParams);
        tab.setTag(badge);
        showBadge(badge, badges.get(index));

        tabLayout.addView(tab, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));
    }

    private static void showBadge(TextView badge, int count) {
        if (count <= 0) {
            badge.setVisibility(View.GONE);
        } else {
            badge.setText(count > 99 ? "99+" : String.valueOf(count));
            badge.setVisibility(View.VISIBLE);
        }
    }

    /** Shows {@code count} on the badge of the tab (hidden for 0 or less). */
    public void setBadgeCount(int tab, int count) {
        badges.put(tab, count);
        if (tab >= 0 && tab < tabLayout.getChildCount()) {
            Object badge = tabLayout.getChildAt(tab).getTag();
            if (badge instanceof TextView) {
                showBadge((TextView) badge, count);
            }
        }
    }

    /** Whether a tab tap scrolls the pager smoothly to its page (true) or jumps (false). */
    public void setWithAnimation(boolean withAnimation) {
        this.withAnimation = withAnimation;
    }

    @Override
    public void setCurrentItem(int item) {
        if (viewPager == null) {
            throw new IllegalStateException("ViewPager has not been bound.");
        }
        // This stub passes the withAnimation flag to the pager, whereas the public library's
        // setCurrentItem calls ViewPager.setCurrentItem(item) with no animation argument.
        viewPager.setCurrentItem(item, withAnimation);
        selectTab(item);
    }

    private void selectTab(int item) {
        selectedIndex = item;
        int count = tabLayout.getChildCount();
        for (int i = 0; i < count; i++) {
            tabLayout.getChildAt(i).setSelected(i == item);
        }
        if (item >= 0 && item < count) {
            final View tab = tabLayout.getChildAt(item);
            post(new Runnable() {
                @Override
                public void run() {
                    smoothScrollTo(tab.getLeft() - (getWidth() - tab.getWidth()) / 2, 0);
                }
            });
        }
        invalidate();
    }

    /** The index of the selected tab. */
    protected int getSelectedIndex() {
        return selectedIndex;
    }

    /** The tab view of a page, or null. */
    protected View getTabAt(int index) {
        return index >= 0 && index < tabLayout.getChildCount() ? tabLayout.getChildAt(index) : null;
    }

    @Override
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (listener != null) {
            listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public void onPageSelected(int position) {
        selectTab(position);
        if (listener != null) {
            listener.onPageSelected(position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (listener != null) {
            listener.onPageScrollStateChanged(state);
        }
    }
}
