/*
 * Runs the side navigation drawer: once inflated it binds its header and list views, then the host
 * calls setUp to attach the DrawerLayout, toolbar toggle and callback activity, and setupAdapter
 * to fill the pinned-header list from LibraryStore's library groups and teams. Taps on list rows
 * go through selectItem, which notifies the callbacks and moves the adapter's selection. The other
 * select methods do the same for fixed positions. Refresh methods re-read LibraryStore or the
 * account, and clicks on the message flag and settings row go to the host MainViewActivity.
 */
package com.velvovik.cloud.fragmentitem;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velvovik.cloud.R;
import com.velvovik.cloud.account.CloudClient;
import com.velvovik.cloud.activitys.MainViewActivity;
import com.velvovik.cloud.adapter.NavigationAdapter;
import com.velvovik.cloud.views.LoadingAvatarView;
import com.velvovik.cloud.views.MessageFlagView;
import com.velvovik.cloud.data.AccountInfoData;
import com.velvovik.library.data.LibraryData;
import com.velvovik.library.data.TeamData;
import com.velvovik.library.net.LibraryStore;

import java.util.ArrayList;

import za.co.immedia.pinnedheaderlistview.PinnedHeaderListView;

public class NavigationDrawerLayout extends LinearLayout implements View.OnClickListener {
    private View drawerView;
    private DrawerLayout drawerLayout;
    /**
     * Taken from the activity in setUp; while null, selections still change the adapter but nobody
     * is notified.
     */
    NavigationDrawerCallbacks callbacks;

    PinnedHeaderListView listView;
    private MessageFlagView messageFlag;

    ActionBarDrawerToggle drawerToggle;
    private TextView usernameView;
    protected LoadingAvatarView avatarView;
    private NavigationAdapter adapter;

    boolean drawerEnabled;
    /**
     * Changed only through setIsInited and read back through isInitialized.
     */
    private boolean initialized;
    /**
     * Kept for forwarding clicks; onClick does nothing until setUp has stored it.
     */
    private Activity activity;

    public NavigationDrawerLayout(Context context) {
        super(context);
    }

    public NavigationDrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NavigationDrawerLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Passes the group and child positions of a tapped row straight to selectItem.
     */
    private PinnedHeaderListView.OnItemClickListener itemClickListener = new PinnedHeaderListView.OnItemClickListener() {
        @Override
        public void onItemClick(android.widget.AdapterView<?> parent, View view, int groupPosition, int childPosition, long id) {
            selectItem(groupPosition, childPosition);
        }

        @Override
        public void onSectionClick(android.widget.AdapterView<?> parent, View view, int groupPosition, long id) {
        }
    };

    /**
     * Returns false and leaves the selection alone when setupAdapter has not run yet or the
     * position holds no LibraryData. Otherwise it notifies the callbacks, then marks that row in
     * the adapter; e.g. selectFirstItem selects group 0, child 0.
     */
    final boolean selectItem(int groupPosition, int childPosition) {
        if (adapter != null) {
            LibraryData library = (LibraryData) adapter.getItem(groupPosition, childPosition);
            if (library != null) {
                if (callbacks != null) {
                    // This path passes 0 as the second argument, while selectGroupItem and
                    // selectItemInColumn pass -1.
                    callbacks.onNavigationDrawerItemSelected(library, 0);
                }
                adapter.setSelection(groupPosition, childPosition);
                return true;
            }
        }
        return false;
    }

    private void initViews() {
        // Relies on the inflated layout ids, so it runs only from onFinishInflate.
        listView = (PinnedHeaderListView) findViewById(R.id.sliding_menu_list);
        listView.setOnItemClickListener(itemClickListener);

        View empty = findViewById(R.id.empty_ll);
        listView.setEmptyView(empty);
        // Single choice keeps at most one row checked in the list.
        listView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);

        avatarView = (LoadingAvatarView) findViewById(R.id.sliding_menu_avatar_rl);
        messageFlag = (MessageFlagView) findViewById(R.id.sliding_menu_message_flag);
        messageFlag.setOnClickListener(this);

        usernameView = (TextView) findViewById(R.id.sliding_menu_username_tv);

        findViewById(R.id.sliding_menu_setting_rl).setOnClickListener(this);

        // Fills the header as soon as views exist; setupAdapter repeats it once the account data
        // may have loaded.
        updateUserInfo();
    }

    public void setupAdapter(Context context) {
        // Builds a new adapter on each call, replacing any earlier one; listView must already be
        // bound by inflation.
        SparseArray<ArrayList<LibraryData>> array = LibraryStore.getLibraryGroups();
        ArrayList<TeamData> teams = LibraryStore.getTeams(true);

        adapter = new NavigationAdapter(context, array, teams);
        listView.setAdapter(adapter);
        updateUserInfo();
        updateMessageFlag();
    }

    /**
     * Sets up the navigation drawer interactions.
     *
     * @param drawerLayout The DrawerLayout containing this view.
     * @param activity     The host activity; it must implement NavigationDrawerCallbacks.
     */
    public void setUp(DrawerLayout drawerLayout, final Activity activity, Toolbar toolbar) {
        // Must be called before openDrawer, closeDrawer, isDrawerOpen or setDrawableEnable take
        // effect, and before any configuration change reaches onConfigurationChanged.
        this.activity = activity;
        drawerView = findViewById(R.id.navigation_drawer);
        this.drawerLayout = drawerLayout;
        // Returning false leaves touches unconsumed, so they go on to normal DrawerLayout
        // handling.
        this.drawerLayout.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return false;
            }
        });
        try {
            // A host that does not implement the interface fails here with a clearer message than
            // the bare cast.
            callbacks = (NavigationDrawerCallbacks) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement NavigationDrawerCallbacks.");
        }

        // set a custom shadow that overlays the main content when the drawer
        // opens
        this.drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);

        // ActionBarDrawerToggle ties together the the proper interactions
        // between the navigation drawer and the action bar app icon.
        drawerToggle = new ActionBarDrawerToggle(
                activity,                    /* host Activity */
                this.drawerLayout,                    /* DrawerLayout object */
                toolbar,
                R.string.navigation_drawer_open,	/* "open drawer" description */
                R.string.navigation_drawer_close	/* "close drawer" description */
        ) {

            /**
             * Called when a drawer has settled in a completely closed state.
             */
            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                // Rebuilds the options menu after the drawer fully closes, so menu items can
                // depend on drawer state.
                activity.invalidateOptionsMenu(); // calls onPrepareOptionsMenu()
            }

            /**
             * Called when a drawer has settled in a completely open state.
             */
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                activity.invalidateOptionsMenu(); // calls onPrepareOptionsMenu()
            }

        };

        this.drawerLayout.closeDrawer(drawerView);
        // Posted so syncState runs later on the UI thread rather than inside setUp.
        this.drawerLayout.post(new Runnable() {
            @Override
            public void run() {
                drawerToggle.syncState();
            }
        });
        // Registering the toggle as listener is what makes its onDrawerOpened and onDrawerClosed
        // overrides run.
        this.drawerLayout.setDrawerListener(drawerToggle);
    }

    public boolean isDrawerOpen() {
        // Reports false before setUp, because drawerLayout is still null then.
        return drawerLayout != null && drawerLayout.isDrawerOpen(drawerView);
    }

    /**
     * Selects the item corresponding to the provided GROUP position, within the ListView of the navigation drawer
     * */
    public boolean selectGroupItem(int groupPosition) {
        if (adapter != null) {
            // Asks the adapter to select child 0 of the group and returns the library there; true
            // only if one was found and callbacks exist.
            LibraryData library = adapter.selectItem(groupPosition, 0, true);
            if (library != null && callbacks != null) {
                callbacks.onNavigationDrawerItemSelected(library, -1);
                return true;
            }
        }
        return false;
    }

    /**
     * Selects the first item within the ListView of the navigation drawer
     * */
    public boolean selectFirstItem() {
        return selectItem(0, 0);
    }

    /**
     * Selects the item corresponding to the provided CHILD position of the first group, within the ListView of the navigation drawer
     * */
    public boolean selectItemInColumn(int childPosition) {
        if (adapter != null) {
            // Like selectGroupItem but the group is fixed at 0 and the child varies.
            LibraryData library = adapter.selectItem(0, childPosition, true);
            if (library != null && callbacks != null) {
                callbacks.onNavigationDrawerItemSelected(library, -1);
                return true;
            }
        }
        return false;
    }

    public void resetSelection() {
        // Same target as selectFirstItem, with the result ignored.
        selectItem(0, 0);
    }

    public void openDrawer() {
        // Ignored until setUp has supplied the DrawerLayout.
        if (drawerLayout != null) {
            drawerLayout.openDrawer(drawerView);
        }
    }

    public void closeDrawer() {
        if (drawerLayout != null) {
            drawerLayout.closeDrawer(drawerView);
        }
    }

    public void updateUserInfo() {
        // Nothing changes when there is no account info or its photo URL is empty; the username is
        // set only together with the avatar.
        AccountInfoData info = CloudClient.getInstance().getAccountInfo();

        if (info != null) {
            try {
                String avatarUrl = info.getPhotourl();
                if (!TextUtils.isEmpty(avatarUrl)) {
                    avatarView.loadAvatar(avatarUrl);
                    usernameView.setText(info.getMemberName());
                }
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }
    }

    public void updateMessageFlag() {
        // Null until inflation binds the views, so early calls are skipped.
        if (messageFlag != null) {
            messageFlag.refresh();
        }
    }

    /**
     * Refreshes the teams/libraries for the current account
     * */
    public void refreshAdapterData() {
        // Always reads LibraryStore, but only updates the list once setupAdapter has created the
        // adapter.
        SparseArray<ArrayList<LibraryData>> array = LibraryStore.getLibraryGroups();
        ArrayList<TeamData> teams = LibraryStore.getTeams(true);

        if (adapter != null) {
            adapter.setData(array, teams);
            adapter.notifyDataSetChanged();
        }
    }

    public void refreshData() {
        if (avatarView != null) {
            // Turns on the avatar's loading state before starting the account refresh task.
            avatarView.setLoading(true);
        }

        new RefreshAccountTask(this).execute(new Void[0]);
    }

    public void syncFromServer() {
        new ServerSyncTask(this).execute(new Void[0]);
    }

    public boolean isInitialized() {
        return initialized;
    }

    public boolean isDrawerEnabled() {
        return drawerEnabled;
    }

    @Override
    public void onClick(View v) {
        // The host must be a MainViewActivity, since the click is handed to it by cast.
        if (activity != null) {
            ((MainViewActivity) activity).onClick(v);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Depends on setUp having created drawerToggle.
        drawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Views are bound here, when the children exist, so setupAdapter can use listView right
        // after inflation.
        initViews();
    }

    public void setDrawableEnable(boolean enable) {
        if (drawerLayout != null) {
            // true unlocks the drawer; false locks it closed so it cannot be swiped open. Before
            // setUp the call has no effect.
            drawerLayout.setDrawerLockMode(enable ? DrawerLayout.LOCK_MODE_UNLOCKED : DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            drawerEnabled = enable;
        }
    }

    public void setIsInited(boolean isInited) {
        if (initialized != isInited) {
            initialized = isInited;
        }
    }

    /**
     * Implemented by the host activity, which shows the library picked in the drawer. position is
     * 0 for a tapped row and -1 for a selection made in code.
     */
    public interface NavigationDrawerCallbacks {
        void onNavigationDrawerItemSelected(LibraryData library, int position);
    }

    /**
     * Reads the account again off the main thread, then refreshes the header and ends the
     * avatar's loading state.
     */
    private static class RefreshAccountTask extends android.os.AsyncTask<Void, Void, Object> {
        private final NavigationDrawerLayout layout;

        RefreshAccountTask(NavigationDrawerLayout layout) {
            this.layout = layout;
        }

        @Override
        protected Object doInBackground(Void... voids) {
            return com.velvovik.cloud.util.CloudApi.getInstance().fetchAccountInfo(layout.getContext());
        }

        @Override
        protected void onPostExecute(Object result) {
            if (layout.avatarView != null) {
                layout.avatarView.setLoading(false);
            }
            layout.updateUserInfo();
        }
    }

    /**
     * Syncs the account's enterprises and libraries from the server off the main thread, then
     * refreshes the drawer's list.
     */
    private static class ServerSyncTask extends android.os.AsyncTask<Void, Void, Boolean> {
        private final NavigationDrawerLayout layout;

        ServerSyncTask(NavigationDrawerLayout layout) {
            this.layout = layout;
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            return com.velvovik.cloud.util.CloudApi.getInstance().initAccount();
        }

        @Override
        protected void onPostExecute(Boolean synced) {
            if (synced != null && synced) {
                layout.refreshAdapterData();
            }
            layout.updateMessageFlag();
        }
    }
}
