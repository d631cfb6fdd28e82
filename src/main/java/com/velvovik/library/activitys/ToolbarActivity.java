/*
 * Base activity that wraps a subclass's layout in a holder layout with a toolbar, and adds
 * optional swipe-back, a progress spinner, cached image loaders, touch forwarding and search-view
 * wiring. Flags set by setOverlay, setNoSwipeBack and requestProgressSpinner are read in onCreate,
 * so they must be called before super.onCreate. After that, the overridden setContentView puts
 * content inside the holder's view_holder frame instead of replacing the whole window. Loaders are
 * created on demand, paused and resumed with the activity, and released on destroy.
 */
package com.velvovik.library.activitys;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.velvovik.library.AppController;
import com.velvovik.library.R;
import com.velvovik.library.image.ImageLoader;
import com.velvovik.library.interfaces.SearchCapable;
import com.velvovik.library.util.ActionBarTinter;
import com.velvovik.library.util.AppLog;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import me.imid.swipebacklayout.lib.SwipeBackLayout;

public class ToolbarActivity extends BaseActivity {
    private me.imid.swipebacklayout.lib.app.SwipeBackActivityHelper swipeHelper;
    private boolean noSwipeBack;
    private ProgressBar progressSpinner;
    private boolean progressEnabled;
    private boolean isTransparency;
    /**
     * Loaders cached by tag; the map is created on first request and set back to null on destroy.
     */
    private HashMap<String, ImageLoader> loaders;

    /**
     * Cleared in onDestroy so no more touch messages are sent after teardown.
     */
    private boolean touchEventsEnabled = true;

    /**
     * Set by subclasses to receive touch positions: what 0 for down and 1 for up, with x in arg1
     * and y in arg2.
     */
    protected Handler touchHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Swipe-back is set up before the holder layout is installed and only when not turned off.
        if (!noSwipeBack) {
            swipeHelper = new me.imid.swipebacklayout.lib.app.SwipeBackActivityHelper(this);
            swipeHelper.onActivityCreate();
        }
        // super.setContentView installs the holder itself; the overrides below would instead look
        // for view_holder, which does not exist yet.
        super.setContentView(isTransparency ? R.layout.toolbar_acitvity_overlay_holder : R.layout.toolbar_acitvity_holder);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // The spinner field is set only if requested before this point; otherwise it stays null.
        if (progressEnabled) {
            progressSpinner = (ProgressBar) findViewById(R.id.progress_spinner);
        }

        setupActionBar();
    }

    protected void requestProgressSpinner() {
        progressEnabled = true;
    }

    /**
     * Clears the holder frame first, so each call replaces the previous content instead of
     * stacking it.
     */
    @Override
    public void setContentView(int layoutId) {
        ((FrameLayout) findViewById(R.id.view_holder)).removeAllViews();
        LayoutInflater.from(this).inflate(layoutId, (FrameLayout) findViewById(R.id.view_holder));
    }

    @Override
    public void setContentView(View view) {
        ((FrameLayout) findViewById(R.id.view_holder)).removeAllViews();
        ((FrameLayout) findViewById(R.id.view_holder)).addView(view);
    }

    /**
     * Showing the spinner without having requested it throws, while hiding it without a request
     * still hides any spinner view the layout has.
     */
    public void enableProgress(boolean enabled) {
        if (progressSpinner != null) {
            progressSpinner.setVisibility(enabled ? View.VISIBLE : View.GONE);
        } else {
            if (enabled) {
                throw new IllegalArgumentException("may not execute enableProgress() ");
            } else {
                View progressView = findViewById(R.id.progress_spinner);
                if (progressView != null) {
                    progressView.setVisibility(View.GONE);
                }
            }
        }
    }

    private void setupActionBar() {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The app-wide pause and loader pause run after the framework's onPause, and resume
        // mirrors this order.
        AppController.getInstance().pauseAll();
        setLoadersPaused(true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppController.getInstance().resumeAll();
        setLoadersPaused(false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        releaseLoaders();
        if (touchHandler != null) {
            touchHandler.removeMessages(0);
            touchHandler.removeMessages(1);
            touchEventsEnabled = false;
        }
    }

    public ImageLoader getThumbnailLoader() {
        return getOrCreateLoader("loader", R.dimen.list_item_image_size);
    }

    /**
     * The size resource is used only when a tag is first seen; later calls with the same tag
     * return the cached loader at its original size.
     */
    public ImageLoader getOrCreateLoader(String tag, int sizeResId) {
        // An existing loader with the same tag is reused; otherwise a new one is created and kept.
        if (loaders == null) {
            loaders = new HashMap<>();
        }
        ImageLoader existing = loaders.get(tag);
        if (existing != null) {
            return existing;
        }
        ImageLoader loader = new ImageLoader(ToolbarActivity.this, getResources().getDimensionPixelSize(sizeResId));
        loader.init(ToolbarActivity.this, ".thumbnail/");
        loaders.put(tag, loader);
        return loader;
    }


    /**
     * Each loader is released and removed through the iterator, then the map is dropped, so a
     * later request builds a fresh map and loader.
     */
    private void releaseLoaders() {
        if (loaders != null) {
            Iterator<Map.Entry<String, ImageLoader>> iter = loaders.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry<String, ImageLoader> entry = iter.next();
                entry.getValue().release();
                iter.remove();
            }
            loaders = null;
        }
    }

    private void setLoadersPaused(boolean paused) {
        if (loaders != null) {
            for (Map.Entry<String, ImageLoader> stringImageLoaderEntry : loaders.entrySet())
                stringImageLoaderEntry.getValue().setPaused(paused);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        ActionBarTinter.tintMenu(this, menu, R.color.theme_main_color);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Forwarding happens before normal dispatch and does not change it; the event is always passed
     * on to super.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Forward touch down/up positions to the handler a subclass has set
        if (touchEventsEnabled && touchHandler != null) {
            if (ev.getAction() == MotionEvent.ACTION_DOWN) {
                Message message = new Message();
                message.arg1 = (int) ev.getX();
                message.arg2 = (int) ev.getY();
                message.what = 0;
                touchHandler.sendMessage(message);
            } else if (ev.getAction() == MotionEvent.ACTION_UP) {
                Message message = new Message();
                message.arg1 = (int) ev.getX();
                message.arg2 = (int) ev.getY();
                message.what = 1;
                touchHandler.sendMessage(message);
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (swipeHelper != null) {
            swipeHelper.onPostCreate();
        }
    }

    @Override
    public View findViewById(int id) {
        View v = super.findViewById(id);
        // Falls back to the swipe-back helper for views that are not in the activity's own view
        // tree.
        if (v == null && swipeHelper != null) {
            return swipeHelper.findViewById(id);
        }
        return v;
    }

    /**
     * Returns null when swipe-back was turned off, so setSwipeGestureEnabled then throws
     * NullPointerException.
     */
    public SwipeBackLayout getSwipeBackLayout() {
        if (swipeHelper != null) {
            return swipeHelper.getSwipeBackLayout();
        }
        return null;
    }

    public void setSwipeGestureEnabled(boolean enabled) {
        getSwipeBackLayout().setEnableGesture(enabled);
    }

    public void setOverlay(boolean overlay) {
        this.isTransparency = overlay;
    }

    public void setNoSwipeBack(boolean notSwipeBack) {
        this.noSwipeBack = notSwipeBack;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    protected void setOtherItemsVisible(Menu menu, MenuItem notThis, boolean visible) {
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item != notThis) {
                item.setVisible(visible);
            }
        }
    }

    public Fragment getCurrentFragment(int page) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        // This tag follows the name FragmentPagerAdapter gives its fragments for the view with id
        // R.id.pager, so a fragment is found only if that pager has created it.
        String tag = "android:switcher:" + R.id.pager + ":" + page;
        Fragment fragment = fragmentManager.findFragmentByTag(tag);
        if (fragment != null)
            return fragment;
        AppLog.logTrace(ToolbarActivity.class.getSimpleName() + "getCurrentFragment instance get null,page index" + page);
        return null;
    }

    public interface SearchListener {
        void onSearchVisibilityChanged(boolean show);

        void onSearchReady();
    }

    /**
     * Wires a collapsible search view: expanding hides the other menu items, and collapsing
     * restores them, hides the progress spinner and resets the search.
     */
    protected void setupSearchView(MenuItem searchItem, final Menu menu, String queryHint,
                                   SearchView.OnQueryTextListener listener, final SearchListener searchListener) {
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        if (searchView != null) {
            searchView.setOnQueryTextListener(listener);
            searchView.setQueryHint(queryHint);

            searchView.setOnSearchClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    setOtherItemsVisible(menu, searchItem, false);
                    onSearchToggled(true);
                }
            });

            View searchEditFrame = searchView.findViewById(R.id.search_edit_frame);
            searchEditFrame.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                // Starts at -1 so the first layout pass always reports the initial visibility; a
                // frame hidden at start runs the collapse path once.
                int previousVisibility = -1;

                @Override
                public void onGlobalLayout() {
                    int vis = searchEditFrame.getVisibility();
                    if (vis != previousVisibility) {
                        if (vis == View.VISIBLE) {
                            if (searchListener != null) {
                                searchListener.onSearchVisibilityChanged(true);
                            }
                        } else {
                            // Passing false never throws, even when no spinner was requested.
                            enableProgress(false);
                            setOtherItemsVisible(menu, searchItem, true);
                            onSearchToggled(false);
                            if (searchListener != null) {
                                searchListener.onSearchVisibilityChanged(false);
                            }
                        }
                        // Only changes are acted on, so repeated layout passes with the same
                        // visibility do nothing.
                        previousVisibility = vis;
                    }
                }
            });

            // Called once, after both listeners are attached.
            if (searchListener != null) {
                searchListener.onSearchReady();
            }
        }
    }

    /**
     * Resets the search only on collapse, and only for activities that implement SearchCapable.
     */
    protected void onSearchToggled(boolean visible) {
        if (this instanceof SearchCapable && !visible) {
            ((SearchCapable) this).resetSearch();
        }
    }

    /**
     * Either divider may be missing from the holder layout, so each is looked up and changed only
     * if present.
     */
    public void setDivideLineVisible(boolean isVisible) {
        if (findViewById(R.id.toolbar_divide_line_normal) != null) {
            findViewById(R.id.toolbar_divide_line_normal).setVisibility(isVisible ? View.VISIBLE : View.GONE);
        }
        if (findViewById(R.id.toolbar_divide_line_dark) != null) {
            findViewById(R.id.toolbar_divide_line_dark).setVisibility(isVisible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Shows or hides the line under the toolbar.
     */
    public void setShadowVisible(boolean visible) {
        setDivideLineVisible(visible);
    }

    /**
     * Does nothing if the holder view is missing.
     */
    protected void setToolbarBackground(int resId) {
        View view = findViewById(R.id.base_toolbar_activity_holder);
        if (view != null) {
            view.setBackgroundResource(resId);
        }
    }
}
