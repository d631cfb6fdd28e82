package com.velvovik.cloud.activitys;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.velvovik.cloud.GKApplication;
import com.velvovik.cloud.VelvovikConfig;
import com.velvovik.cloud.R;
import com.velvovik.cloud.adapter.CustomViewPager;
import com.velvovik.cloud.adapter.MainPagerAdapter;
import com.velvovik.cloud.broadcast.AppBroadcastReceiver;
import com.velvovik.cloud.data.AccountInfoData;
import com.velvovik.cloud.data.Dialog2;
import com.velvovik.cloud.data.EnterpriseInfo;
import com.velvovik.cloud.data.Label;
import com.velvovik.cloud.data.LabelList;
import com.velvovik.cloud.fragmentitem.BaseDepartmentFragment;
import com.velvovik.cloud.fragmentitem.ContactListFragment;
import com.velvovik.cloud.fragmentitem.DialogFragment;
import com.velvovik.cloud.fragmentitem.LibraryFragment;
import com.velvovik.cloud.fragmentitem.SettingFragment;
import com.velvovik.cloud.manager.BroadcastActions;
import com.velvovik.cloud.manager.ChatDataBaseManager;
import com.velvovik.cloud.manager.MountDataBaseManager;
import com.velvovik.cloud.notification.NotificationHelper;
import com.velvovik.cloud.progress.ColorPalette;
import com.velvovik.cloud.services.CompareService;
import com.velvovik.cloud.services.DownloadService;
import com.velvovik.cloud.services.SyncService;
import com.velvovik.cloud.auth.SocketIOManager;
import com.velvovik.cloud.util.CacheStorage;
import com.velvovik.cloud.util.CloudApi;
import com.velvovik.cloud.util.CloudUtils;
import com.velvovik.cloud.util.DialogHelper;
import com.velvovik.library.BaseHttpEngine;
import com.velvovik.library.activitys.BaseActivity;
import com.velvovik.library.dialog.DialogBuilder;
import com.velvovik.library.popup.ItemPopupWindow;
import com.velvovik.library.popup.PopupItem;
import com.velvovik.library.util.AppLog;
import com.velvovik.library.util.TextFormatter;
import com.velvovik.library.util.ToastUtils;
import com.viewpagerindicator.TabPageIndicator;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class MainViewActivity extends BaseActivity implements
        ViewPager.OnPageChangeListener, View.OnClickListener {

    private static final String LOG_TAG = "MainViewActivity";
    private static MainViewActivity instance;
    private final Handler handler = new MainHandler(this);
    private CustomViewPager viewPager;
    private ItemPopupWindow lastVisitPopup;
    private ItemPopupWindow repoPopup;
    boolean backPressedOnce;
    private PopupWindow contactTipPopup;
    private AppBroadcastReceiver networkReceiver;
    private ArrayList<Label> favoriteItems;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setTheme(R.style.IconTabStyledIndicators);
        // Null is passed instead of savedInstanceState, so fragments are never restored from a
        // previous state. The pager builds them fresh once reloadPages runs.
        super.onCreate(null);

        // Services start before any layout is set. The full page layout is built later, only when
        // ACTION_RELOAD_MAIN arrives or the handler gets message 1.
        startBackgroundServices();

        setContentView(R.layout.activity_main_view_progress);

        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        // The receiver is registered here so that ACTION_RELOAD_MAIN, which triggers reloadPages,
        // can be heard. It stays registered until onDestroy.
        registerNetworkReceiver();
        startCompareService();
    }

    @Override
    public void setTitle(CharSequence title) {
        ((TextView) getSupportActionBar().getCustomView().findViewById(R.id.action_bar_title_tv)).setText(title);
    }

    /**
     * Rebuilds the whole page set. The order matters: a default enterprise is chosen before the
     * views read it for the contact title, and pending uploads are handed off once the views
     * exist.
     */
    private void reloadPages() {
        ensureDefaultRepo();
        initViews();
        handleUploadUris();
        // The notification intent is handled 200 ms later, after initViews has replaced the
        // content view and the pager has had a chance to start.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                handleNotifyIntent(getIntent());
            }
        }, 200);

        requestStoragePermission();
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void requestStoragePermission() {
        String[] permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_COARSE_LOCATION};
        CloudUtils.checkPermissions(this, permissions, 1219);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);


        // Forwards the result to the visible page's fragment as well, so a fragment can react to
        // its own requests.
        Fragment fragment = getFragmentAt(getCurrentPage());
        if (fragment != null) {
            fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // Request code 1219 matches the code used in requestStoragePermission. A denied storage
        // permission shows a tip, and a granted one starts loading favorites. The location result
        // is ignored here.
        if (requestCode == 1219) {
            for (int i = 0; i < permissions.length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    if (permissions[i].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        DialogHelper.showTip(R.string.yk_tip_deny_permission_for_externalstorage);
                    }
                }
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    if (permissions[i].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        fetchFavorites();
                    }
                }
            }
        }
    }

    private AsyncTask fetchTask;

    private void fetchFavorites() {
        fetchTask = CloudApi.getInstance().getFavorites(new BaseHttpEngine.ResponseCallback() {
            @Override
            public void onResult(int requestId, Object response, int errorCode) {
                // An error code of 1 in this callback is treated as no network. The favorites list
                // is cached only for the one success code checked below, and only when a body is
                // present.
                if (errorCode == 1) {
                    ToastUtils.showToast(R.string.tip_net_is_not_available);
                } else if (requestId == 214) {
                    if (response != null) {
                        CacheStorage.saveFavorites((LabelList) response);
                    }
                }
            }
        }, -3);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Set in onStart and cleared in onDestroy, so getInstance returns null before the first
        // start and after destruction.
        instance = this;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
            handleBackPress();
            return true;
        } else {
            return super.onKeyUp(keyCode, event);
        }
    }

    /**
     * The first back press only arms exit and shows a toast. Message 0, sent 2 seconds later,
     * disarms it, so only a second press within that window finishes the activity.
     */
    public void handleBackPress() {
        if (!backPressedOnce) {
            backPressedOnce = true;
            ToastUtils.showToast(R.string.exit_with_twice_clicking_back_btn);
            handler.sendEmptyMessageDelayed(0, 2000L);
        } else {
            finish();
        }
    }

    @Override
    public void finish() {
        // Also finishes StartActivity when it is still alive, so backing out of the main view does
        // not return to it.
        if (null != StartActivity.getInstance()) {
            StartActivity.getInstance().finish();
        }
        super.finish();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Popups are dismissed on pause so they do not outlive the window they are anchored to.
        if (null != lastVisitPopup) {
            lastVisitPopup.dismiss();
        }

        if (null != repoPopup) {
            repoPopup.dismiss();
        }

        GKApplication.getInstance().activityPaused();
    }

    @Override
    protected void onResume() {
        super.onResume();
        GKApplication.getInstance().activityResumed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        GKApplication.onMainExit();
        NotificationHelper.cancelUpdateNotifications();
        if (instance != null) {
            instance = null;
        }
        unregisterNetworkReceiver();

        // Cancels an unfinished favorites request so its callback does not run after destruction.
        if (fetchTask != null) {
            fetchTask.cancel(true);
            fetchTask = null;
        }
    }

    private void handleUploadUris() {
        // Runs only when another entry point has stored upload URIs. They are cleared after the
        // hand-off, so each batch goes to FolderActivity once.
        if (null == GKApplication.getInstance().getUploadUris()) return;

        ArrayList<Uri> uploadUris = GKApplication.getInstance().getUploadUris();
        String packageName = getPackageName();

        for (Uri uri : uploadUris) {
            // Read permission is granted to this package for each URI before the URIs are passed
            // to FolderActivity in the intent.
            grantUriPermission(packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }

        Intent intent = new Intent(this, FolderActivity.class);
        intent.putExtra("folder_action", "upload_file");
        intent.putExtra("upload_uris", uploadUris);
        startActivity(intent);

        GKApplication.getInstance().clearUploadUris();
    }

    public static MainViewActivity getInstance() {
        return instance;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        AppLog.logWarn(LOG_TAG, "new intent:" + intent);
        // Files shared from another app while the main view was already open.
        handleUploadUris();
        // Returns to the messages tab, reloads its dialog list and lets database changes refresh
        // it again, then requests an unread badge update.
        if (intent.getBooleanExtra("back_message_view", false)) {
            selectPage(0, false);
            Fragment fragment = getFragmentAt(0);
            if (fragment != null) {
                DialogFragment dialogFragment = (DialogFragment) fragment;
                dialogFragment.refreshList();
                dialogFragment.setPendingReload(false);
            }

            refreshUnreadCount();
        }

        handleNotifyIntent(intent);
        super.onNewIntent(intent);
    }

    /**
     * Opens the chat for a tapped notification. Dialog ids that start with "remind:" open the
     * reminder screen, and all others open the message screen. Nothing opens when the stored
     * dialog has an empty id.
     */
    protected void handleNotifyIntent(Intent intent) {
        if (intent.getBooleanExtra("has_notify", false)) {
            String dialogId = intent.getStringExtra("dialogId");
            Dialog2 dialog2 = ChatDataBaseManager.getInstance().getDialog(dialogId);
            if (dialog2 != null && !TextUtils.isEmpty(dialog2.getId())) {
                Intent dialogIntent = new Intent();
                if (dialogId.startsWith("remind:")) {
                    dialogIntent.setClass(this, FileRemindActivity.class);
                    dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    dialogIntent.putExtra("dialog_data", dialog2);
                } else {
                    dialogIntent.setClass(this, DialogMessageActivity.class);
                    dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    dialogIntent.putExtra("dialog_data", dialog2);
                }
                startActivity(dialogIntent);
            }
        }
    }

    private void startBackgroundServices() {
        startService(new Intent(this, DownloadService.class));
        if (VelvovikConfig.isSynced(this)) {
            startService(new Intent(this, SyncService.class));
        }
    }

    public void selectPage(int position, boolean smoothScroll) {
        if (viewPager != null) {
            // Re-selecting the page that is already current does not fire the pager's listener.
            // Passing smoothScroll here calls onPageSelected directly to refresh that page.
            // Despite its name, the flag never animates the scroll.
            if (position == getCurrentPage()) {
                if (smoothScroll) {
                    onPageSelected(position);
                }
            }
            viewPager.setCurrentItem(position, false);
        }
    }

    private void refreshTitle() {
        if (viewPager != null) {
            updateTitle(viewPager.getCurrentItem());
        }
    }

    private int getCurrentPage() {
        if (viewPager != null) {
            return viewPager.getCurrentItem();
        }
        return 0;
    }

    /**
     * Page 2 shows the current enterprise name. If no enterprise is stored for the id, it falls
     * back to the first listed enterprise, then to the generic contact title. Page 0 shows the
     * socket connection state. Other pages use the tab label at their index.
     */
    private void updateTitle(int page) {
        if (page == 2) {
            if (VelvovikConfig.getEntId(this) > 0) {
                EnterpriseInfo enterpriseInfo = MountDataBaseManager.getInstance().getEntById(VelvovikConfig.getEntId(this));
                if (enterpriseInfo != null) {
                    setTitle(enterpriseInfo.getEntName());
                } else {
                    String enterpriseName = "";
                    ArrayList<EnterpriseInfo> enterpriseList = MountDataBaseManager.getInstance().queryEnts(false);

                    if (enterpriseList.size() > 0) {
                        enterpriseName = enterpriseList.get(0).getEntName();
                    }
                    if (TextUtils.isEmpty(enterpriseName)) {
                        setTitle(R.string.title_contact);
                    } else {
                        setTitle(enterpriseName);
                    }
                }
            } else {
                setTitle(R.string.title_contact);
            }
        } else if (page == 0) {
            // States 0, 1 and 2 each show a progress or disconnect text. Any other value shows the
            // plain message title.
            switch (SocketIOManager.getInstance().getConnectionState()) {
                case 0:
                    setTitle(R.string.yk_dialog_title_socket_connect_tip);
                    break;
                case 1:
                    setTitle(R.string.yk_dialog_title_data_obtain_tip);
                    break;
                case 2:
                    setTitle(R.string.yk_dialog_title_socket_disconnect_tip);
                    break;
                default:
                    setTitle(R.string.title_message);
                    break;
            }
        } else {
            setTitle(getResources().getStringArray(R.array.main_view_page_tab_items)[page]);
        }
    }

    private void initViews() {
        // Replaces the progress layout from onCreate, so the toolbar must be set up again here.
        setContentView(R.layout.activity_main);

        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setCustomView(R.layout.action_title_layout);
        getSupportActionBar().getCustomView().findViewById(R.id.action_bar_ll).setOnClickListener(this);
        final String[] tabs = getResources().getStringArray(R.array.main_view_page_tab_items);
        MainPagerAdapter adapter = new MainPagerAdapter(getSupportFragmentManager(), tabs, new int[]{R.drawable.tab_message_selector, R.drawable.tab_lib_selector, R.drawable.tab_contact_selector, R.drawable.tab_setting_selector});

        viewPager = (CustomViewPager) findViewById(R.id.pager);
        viewPager.setAdapter(adapter);
        // A limit of 4 keeps all four tabs alive. This lets getFragmentAt reach pages that are not
        // visible, for example when broadcasts refresh them.
        viewPager.setOffscreenPageLimit(4);
        // Swiping is turned off, so pages change only through the tab indicator or selectPage.
        viewPager.setHorizontalScrollEnable(false);

        TabPageIndicator indicator = (TabPageIndicator) findViewById(R.id.indicator);
        indicator.setViewPager(viewPager);

        // The switch to page 1 is posted so it runs after the indicator is bound and laid out. The
        // pager therefore starts on the library tab even though refreshTitle below runs while the
        // pager still reports item 0.
        viewPager.post(new Runnable() {
            @Override
            public void run() {
                viewPager.setCurrentItem(1, false);
            }
        });

        indicator.setOnPageChangeListener(this);
        indicator.setWithAnimation(false);
        // Shows the unread count badge on tab 0 as soon as the tabs exist.
        indicator.setBadgeCount(0, ChatDataBaseManager.getInstance().getTotalUnreadCount());

        refreshTitle();

        supportInvalidateOptionsMenu();
        showEditPasswordTip();
    }

    /**
     * Only when no enterprise has been chosen yet (id 0), the first listed enterprise becomes the
     * current one. An empty or null list leaves the id at 0.
     */
    private void ensureDefaultRepo() {
        ArrayList<EnterpriseInfo> enterpriseList = MountDataBaseManager.getInstance().queryEnts(false);
        if (VelvovikConfig.getEntId(this) == 0) {
            if (enterpriseList != null && enterpriseList.size() > 0) {
                VelvovikConfig.setEntId(this, enterpriseList.get(0).getEntId());
            }
        }
    }

    /**
     * 检测是否需要跳转修改密码
     */
    private void showEditPasswordTip() {
        AccountInfoData accountInfoData = CloudApi.getInstance().getAccountInfo();
        // The dialog cannot be cancelled, and the key listener consumes back presses, so the user
        // can only leave it by going to the password screen.
        if (accountInfoData != null && accountInfoData.isEditPassword()) {
            DialogBuilder dialogBuilder = DialogBuilder.create(this);
            dialogBuilder.setTitle(R.string.yk_edit_password_tip_title).setMessage(R.string.yk_edit_password_tip_content)
                    .setCancelable(false).setPositiveText(getString(R.string.yk_edit_password_tip_ok_string))
                    .setPositiveCallback(new DialogBuilder.ButtonCallback() {
                        @Override
                        public void onClick(DialogInterface dialog) {
                            Intent passwordIntent = new Intent(MainViewActivity.this, UserPasswordModifyActivity.class);
                            passwordIntent.putExtra("frist_login_edit_passworg",true);
                            startActivity(passwordIntent);
                        }
                    })
                    .setOnKeyListener(new DialogInterface.OnKeyListener() {
                        @Override
                        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                            return keyCode == KeyEvent.KEYCODE_BACK;
                        }
                    });
            dialogBuilder.build().show();
        }
    }

    /**
     * The arrow on the contacts page appears only when there is more than one enterprise to switch
     * between.
     */
    private boolean shouldShowRepoDrop(int position) {
        // 仅全局通讯录且存在企业库时显示下拉箭头
        return (MountDataBaseManager.getInstance()
                .queryEnts(false).size() > 1)
                && position == 2;
    }

    /**
     * The arrow on the library page needs at least one mount and loaded account info.
     */
    private boolean shouldShowLibraryDrop(int position) {
        return (MountDataBaseManager.getInstance().queryMounts(null, null).size() > 0) &&
                CloudApi.getInstance().getAccountInfo() != null && position == 1;
    }

    private void showLastVisitPopup(final View anchor) {
        // A full-screen cover is shown behind the item popup. It is dismissed together with the
        // popup in the dismiss listener below.
        View maskView = LayoutInflater.from(this).inflate(R.layout.cover_page, null);
        final PopupWindow popupWindow = new PopupWindow(maskView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        popupWindow.showAtLocation(anchor, Gravity.CENTER, 0, 0);

        lastVisitPopup = new ItemPopupWindow(this, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 2);
        lastVisitPopup.setListener(popupItemListener);
        ArrayList<String> allColorIds = ColorPalette.getColorNames(this);
        ArrayList<Integer> allColors = ColorPalette.getColorDrawables();

        LabelList favoriteItemsData = CacheStorage.loadFavorites();
        ArrayList<Label> tmpfavoriteItemsData = new ArrayList<>();
        if (null != favoriteItemsData)
            tmpfavoriteItemsData = favoriteItemsData.getLabels();
        ArrayList<Integer> favoriteLogo = new ArrayList<>();

        //附加 最近一次列表项
        Label item = new Label();
        item.setName(getString(R.string.file_last_visit));
        // The two fixed entries always occupy positions 0 and 1. favoriteLogo is filled in the
        // same order, so an icon index lines up with favoriteItems for the adding loop and for the
        // click handler.
        item.setId(-10);
        item.setType(1);
        item.setColor(getResources().getString(R.string.fav_color_star));

        //附加 我的收藏
        Label starItem = new Label();
        starItem.setName(getResources().getString(R.string.star_file));
        starItem.setId(-1);
        starItem.setType(-1);
        starItem.setColor(getResources().getString(R.string.fav_color_star));

        //文件夹颜色项
        favoriteLogo.add(R.drawable.ic_file_lastvisit);
        favoriteLogo.add(R.drawable.ic_my_favorites);

        //文件夹列表项
        favoriteItems = new ArrayList<>();
        favoriteItems.add(item);
        favoriteItems.add(starItem);

        if (null != tmpfavoriteItemsData && tmpfavoriteItemsData.size() > 0) {
            favoriteItems.addAll(tmpfavoriteItemsData);
            for (Label favoriteItem : tmpfavoriteItemsData) {
                // A favorite whose color name is not in the palette gets the first palette icon.
                // This keeps exactly one icon per item.
                int index = allColorIds.indexOf(favoriteItem.getColor());
                if (index != -1) {
                    favoriteLogo.add(allColors.get(index));
                } else {
                    favoriteLogo.add(allColors.get(0));
                }
            }
        }

        for (int i = 0; i < favoriteItems.size(); i++) {
            lastVisitPopup.addItem(new PopupItem(this, favoriteItems.get(i).getName(), favoriteLogo.get(i)));
        }
        lastVisitPopup.showAt(anchor);
        anchor.setSelected(true);
        lastVisitPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                anchor.setSelected(false);
                popupWindow.dismiss();
            }
        });
    }

    private ItemPopupWindow.OnItemSelectedListener popupItemListener = new ItemPopupWindow.OnItemSelectedListener() {
        @Override
        public void onItemSelected(PopupItem item, int position, int type) {
            // The type tells the popups apart: 2 is the favorites popup, where the position
            // indexes favoriteItems, and 3 is the enterprise popup.
            if (type == 2) {
                Label favoriteItem = favoriteItems.get(position);
                Intent intent = new Intent(MainViewActivity.this, FileCollectActivity.class);
                intent.putExtra("favorites_item", favoriteItem);
                startActivity(intent);
            } else if (type == 3) {
                String repoName = String.valueOf(item.label);
                // The enterprise is resolved by its displayed name, so two enterprises with the
                // same name map to whatever getEntIdByName returns for that name.
                int entId = MountDataBaseManager.getInstance().getEntIdByName(repoName);
                VelvovikConfig.setEntId(MainViewActivity.this, entId);
                refreshTitle();
                ContactListFragment contactListFragment = (ContactListFragment) getFragmentAt(2);
                if (contactListFragment != null) {
                    // onPageVisible returns once a list is loaded; refresh loads the chosen one.
                    contactListFragment.refresh();
                }

            }
        }
    };

    private void showRepoPopup(final View anchor) {
        View maskView = LayoutInflater.from(this).inflate(R.layout.cover_page, null);
        final PopupWindow popupWindow = new PopupWindow(maskView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        popupWindow.showAtLocation(anchor, Gravity.CENTER, 0, 0);

        repoPopup = new ItemPopupWindow(this, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 3);
        repoPopup.setListener(popupItemListener);
        ArrayList<EnterpriseInfo> entList = MountDataBaseManager.getInstance().queryEnts(false);
        for (int i = 0; i < entList.size(); i++) {
            repoPopup.addItem(new PopupItem(this, entList.get(i).getEntName()));
        }
        repoPopup.showAt(anchor);
        anchor.setSelected(true);
        repoPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                anchor.setSelected(false);
                popupWindow.dismiss();
            }
        });
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.action_bar_ll) {
            // The action bar tap opens the favorites popup on the library page when mounts exist,
            // and the enterprise picker on the contacts page when there are two or more
            // enterprises.
            if (getCurrentPage() == 1) {
                if (MountDataBaseManager.getInstance().queryMounts(null, null).size() > 0) {
                    showLastVisitPopup(v.findViewById(R.id.action_bar_drop_download_iv));
                }
            } else if (getCurrentPage() == 2) {
                if (MountDataBaseManager.getInstance().queryEnts(false).size() > 1) {
                    showRepoPopup(v.findViewById(R.id.action_bar_drop_download_iv));
                }
            }
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {

    }

    @Override
    public void onPageSelected(int position) {
        updateTitle(position);

        // Looks up the fragment for the current item by the tag the pager adapter gives it. The
        // tag text must match the one built in getFragmentAt, or the visible/invisible callbacks
        // below are skipped without any error.
        String name = "android:switcher:" + R.id.pager + ":" + viewPager.getCurrentItem();
        Fragment f = getSupportFragmentManager().findFragmentByTag(name);

        if (f != null) {
            // Only the contacts page connects the socket, and only when the network is up and the
            // socket is not already connected. Every other page gets onPageInvisible. Because the
            // fragment comes from the current item, the casts assume every page fragment is a
            // BaseDepartmentFragment.
            if (position == 2) {
                if (TextFormatter.isNetworkAvailable() && !SocketIOManager.getInstance().isConnected()) {
                    SocketIOManager.getInstance().tryConnect();
                }

                ((BaseDepartmentFragment) f).onPageVisible();
            } else {
                ((BaseDepartmentFragment) f).onPageInvisible();
            }
        }

        getSupportActionBar().getCustomView().findViewById(R.id.action_bar_drop_download_iv).setVisibility(shouldShowLibraryDrop(position) || shouldShowRepoDrop(position) ? View.VISIBLE : View.GONE);
        supportInvalidateOptionsMenu();
        if (position == 2) {
            showContactTip();
        }
    }

    /**
     * The tip shows only with more than one enterprise and while the saved flag allows it. Tapping
     * it clears the flag, so it is not shown again.
     */
    private void showContactTip() {
        if (MountDataBaseManager.getInstance()
                .queryEnts(false).size() > 1
                && VelvovikConfig.isFirstViewContact(this)) {

            View popupView = getLayoutInflater().inflate(R.layout.yk_ent_contact_tip_pop, null);
            contactTipPopup = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            View toolBar = findViewById(R.id.toolbar);
            int location[] = new int[2];
            toolBar.getLocationInWindow(location);
            // The y offset top minus height places the full-screen tip so that it overlaps the
            // toolbar instead of starting below it.
            contactTipPopup.showAsDropDown(toolBar, 0, toolBar.getTop() - toolBar.getHeight());
            contactTipPopup.setAnimationStyle(R.style.Animations_PopDownMenu_Fade);
            popupView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    contactTipPopup.dismiss();
                    VelvovikConfig.setFirstViewContact(MainViewActivity.this, false);
                }
            });
        }
    }

    public Fragment getFragmentAt(int position) {
        // Fragments are found by tag rather than kept in fields, because the fragment manager may
        // recreate them. Returns null when that page has not been created yet, so every caller
        // checks for null before casting.
        String name = "android:switcher:" + R.id.pager + ":" + position;
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(name);
        if (fragment != null) {
            return fragment;
        } else {
            AppLog.logTrace(MainViewActivity.class.getSimpleName() + "getCurrentFragment instance get null,page index" + position);
        }
        return null;
    }

    private void startCompareService() {
        boolean isFirst = getIntent().getBooleanExtra("is_login", false);
        Intent intent = new Intent(this, CompareService.class);
        intent.putExtra("is_login", isFirst);
        startService(intent);
    }

    private void registerNetworkReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

        filter.addAction(BroadcastActions.ACTION_RELOAD_MAIN);
        filter.addAction(BroadcastActions.ACTION_DIALOG_UPDATE);
        filter.addAction(BroadcastActions.ACTION_LIBRARY_REFRESH);
        filter.addAction(BroadcastActions.ACTION_SETTING_REFRESH);
        filter.addAction(BroadcastActions.ACTION_CONTACT_REFRESH);
        filter.addAction(BroadcastActions.ACTION_SOCKET_STATE_CHANGED);

        networkReceiver = new AppBroadcastReceiver() {

            @Override
            public void onNetworkChanged(Intent intent) {
                // When connectivity returns, the app-wide net broadcast is re-sent. Lost
                // connectivity sends nothing.
                if (TextFormatter.isNetworkAvailable()) {
                    sendBroadcast(new Intent("com.velvovik.cloud.action_net"));
                }
            }

            @Override
            public void onReceive(Context context, Intent intent) {
                super.onReceive(context, intent);
                if (intent.getAction().equals(BroadcastActions.ACTION_RELOAD_MAIN)) {
                    reloadPages();
                } else if (intent.getAction().equals(BroadcastActions.ACTION_DIALOG_UPDATE)) {
                    Fragment fragment = getFragmentAt(0);
                    if (fragment != null) {
                        ((DialogFragment) fragment).refreshList();
                    }
                    refreshUnreadCount();
                } else if (intent.getAction().equals(BroadcastActions.ACTION_LIBRARY_REFRESH)) {
                    Fragment fragment = getFragmentAt(1);
                    if (fragment != null) {
                        if (intent.getBooleanExtra("extra_local_page_refresh", false)) {
                            ((LibraryFragment) fragment).refreshWhenResumed();
                        } else {
                            ((LibraryFragment) fragment).syncLibraryCache();
                        }
                    }

                } else if (intent.getAction().equals(BroadcastActions.ACTION_SETTING_REFRESH)) {
                    int currentPage = getCurrentPage();
                    Fragment fragment = getFragmentAt(3);
                    if (fragment != null) {
                        // The settings page refreshes at once when it is visible. Otherwise it
                        // takes the refreshSettingsPage path instead.
                        if (currentPage == 3) {
                            ((SettingFragment) fragment).refreshAll();
                        } else {
                            ((SettingFragment) fragment).reload();
                        }
                    }
                } else if (intent.getAction().equals(BroadcastActions.ACTION_CONTACT_REFRESH)) {
                    Fragment fragment = getFragmentAt(2);
                    if (fragment != null) {
                        ((ContactListFragment) fragment).refresh();
                    }
                } else if (intent.getAction().equals(BroadcastActions.ACTION_SOCKET_STATE_CHANGED)) {
                    // The socket state is shown only in the messages title, so other pages ignore
                    // this change.
                    if (viewPager != null && viewPager.getCurrentItem() == 0) {
                        updateTitle(0);
                    }
                }
            }
        };
        registerReceiver(networkReceiver, filter);
    }

    private void unregisterNetworkReceiver() {
        if (networkReceiver != null) {
            unregisterReceiver(networkReceiver);
            networkReceiver = null;
        }
    }

    /**
     * The handler holds the activity weakly and runs on the main looper, so delayed messages
     * neither keep a finished activity alive nor touch views off the main thread.
     */
    private static class MainHandler extends Handler {
        private final WeakReference<MainViewActivity> activityRef;

        public MainHandler(MainViewActivity activity) {
            super(Looper.getMainLooper());
            activityRef = new WeakReference<MainViewActivity>(activity);

        }

        @Override
        public void handleMessage(Message message) {
            MainViewActivity activity = activityRef.get();
            if (activity != null) {
                switch (message.what) {
                    case 0:
                        activity.backPressedOnce = false;
                        break;
                    case 1:
                        activity.reloadPages();
                        break;
                    // Looks the indicator up again each time because initViews may have replaced
                    // the layout. Before initViews it is not found and the update is skipped.
                    case 5: {
                        TabPageIndicator indicator = (TabPageIndicator) activity.findViewById(R.id.indicator);
                        if (indicator != null) {
                            indicator.setBadgeCount(0, ChatDataBaseManager.getInstance().getTotalUnreadCount());
                        }
                    }
                }
            }
        }
    }

    public void refreshUnreadCount() {
        // Pending badge updates are dropped first, so a burst of calls causes one unread count
        // query.
        handler.removeMessages(5);
        handler.sendEmptyMessage(5);
    }
}
