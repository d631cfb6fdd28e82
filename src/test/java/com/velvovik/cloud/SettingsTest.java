/*
 * Robolectric tests drive the settings tab and the screens it opens against the drive server at
 * DriveServer.host(), through the shared AppDriver and StartApp helpers. Most tests begin with
 * settingsOfAlice, which launches the launcher activity, points it at the server, signs in and
 * opens the settings tab. Helpers such as security, setNumberLock and typeCode then walk the
 * account-security and lock screens one step at a time, and each step follows the intent that the
 * previous screen started. Lifecycle moves that the system would make on its own (restart, new
 * intent, recreate) are called by hand through the instrumentation. Effects are checked by polling
 * with AppDriver.idleUntil, and server state is checked with signed HTTP requests.
 */
package com.velvovik.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;

import androidx.test.platform.app.InstrumentationRegistry;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.velvovik.cloud.activitys.ApkUpdateDialogActivity;
import com.velvovik.cloud.activitys.LockHandleActivity;
import com.velvovik.cloud.activitys.LockModeActivity;
import com.velvovik.cloud.activitys.LockNumberActivity;
import com.velvovik.cloud.activitys.LockPatternActivity;
import com.velvovik.cloud.activitys.MainViewActivity;
import com.velvovik.cloud.activitys.PassActivity;
import com.velvovik.cloud.activitys.StartActivity;
import com.velvovik.cloud.activitys.UserDeviceManageActivity;
import com.velvovik.cloud.activitys.UserPasswordModifyActivity;
import com.velvovik.cloud.activitys.UserSecurityActivity;
import com.velvovik.cloud.services.SyncService;
import com.velvovik.cloud.util.CacheStorage;
import com.velvovik.cloud.util.CloudApi;

import haibison.android.lockpattern.widget.LockPatternUtils;
import haibison.android.lockpattern.widget.LockPatternView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.List;
import java.util.Map;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Signs the alice account in from a fresh launch and opens tab index 3, the fourth tab
     * (Settings). It waits for the logout row first because the main view's pages appear only once
     * the session is in, so an earlier openTab would find no settings content.
     */
    private static MainViewActivity settingsOfAlice(Application app) throws Exception {
        Activity start = StartApp.launch(app);
        AppDriver.pointAtServer(start);
        MainViewActivity main = AppDriver.signIn(app, start, "alice", "alice123");
        AppDriver.idleUntil(() -> main.findViewById(R.id.setting_logout_rl) != null);
        AppDriver.openTab(main, 3);
        return main;
    }

    /**
     * Returns the bare HTTP status of the account-info endpoint for a token, so tests can see
     * whether the server still accepts it. The dateline is the current Unix time in seconds. The
     * sign is computed by AppDriver.sign over exactly the token and dateline pair, then
     * URL-encoded before it goes into the query.
     */
    private static int accountInfoStatus(String token) {
        try {
            String dateline = String.valueOf(System.currentTimeMillis() / 1000);
            String sign = AppDriver.sign(Map.of("token", token, "dateline", dateline));
            return ((HttpURLConnection) new URL("http://" + DriveServer.host() + "/1/account/info?token=" + token
                    + "&dateline=" + dateline + "&sign=" + URLEncoder.encode(sign, "UTF-8")).openConnection()).getResponseCode();
        } catch (Exception e) {
            // Any failure becomes an unchecked exception and fails the test, so an unreachable
            // server is never read as a status code.
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void theSettingsTabShowsItsLabelledRowsWithTheAccountVersionAndCacheSize() throws Exception {
        MainViewActivity main = settingsOfAlice(RuntimeEnvironment.getApplication());
        // The header's parent is taken as the tab's root, so the text dump covers the whole
        // settings page and not only the header.
        View tab = (View) main.findViewById(R.id.rl_setting_head).getParent();
        // In order, the page must show the email, the Name label and its value, then (after
        // anything in between) the security, system and cache rows, a size such as "12.3 kB" or "0
        // B", version 1.0, the bracketed update button and Sign out. (?s) lets .* span lines.
        AppDriver.idleUntil(() -> AppDriver.shownText(tab).matches("(?s).*alice@velvovik.test\nName\nAlice Admin\n.*"
                + "Account security\nSystem settings\nClear cache\n[0-9.,]+ [kMG]?B\n1.0\n\\[Check for updates]\nSign out\n"));
    }

    /**
     * The confirm box always gets the new password, so a refusal here can only come from the
     * old-password check.
     */
    private static void changePassword(UserPasswordModifyActivity screen, String old, String neu) {
        ((EditText) screen.findViewById(R.id.old_password_et)).setText(old);
        ((EditText) screen.findViewById(R.id.new_password_et)).setText(neu);
        ((EditText) screen.findViewById(R.id.confirm_password_et)).setText(neu);
        // Submitting is the menu item's tap, not a button in the layout.
        shadowOf(screen).clickMenuItem(R.id.btn_menu_lib);
    }

    @Test
    public void theForcedPasswordChangeTakesOnlyTheRightOldPasswordAndTheNewOneLogsIn() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Activity start = StartApp.launch(app);
        AppDriver.pointAtServer(start);
        MainViewActivity main = AppDriver.signIn(app, start, "dave", "dave123");
        // The dave account must change its password, so a dialog shows right after sign-in; its
        // positive button opens the password screen.
        AppDriver.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof MaterialDialog && ShadowDialog.getLatestDialog().isShowing());
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        UserPasswordModifyActivity screen = AppDriver.follow(main, UserPasswordModifyActivity.class);

        // A wrong old password is refused with a toast and the screen stays open; only the right
        // one lets it finish.
        changePassword(screen, "wrong-one", "dave456");
        AppDriver.idleUntil(() -> "the old password is wrong".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(screen.isFinishing());
        changePassword(screen, "dave123", "dave456");
        AppDriver.idleUntil(screen::isFinishing);

        // Logged out, dave logs in with the new password, and is not asked again.
        AppDriver.openTab(main, 3);
        // Sign out asks for confirmation first, and only the positive button starts the start
        // screen.
        main.findViewById(R.id.setting_logout_rl).performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        StartActivity again = AppDriver.follow(main, StartActivity.class);
        shadowOf(again).clearNextStartedActivities(); // the first main view's permission request
        AppDriver.signIn(app, again, "dave", "dave456");
        // No dialog showing after the new sign-in means the forced-change prompt did not come
        // back.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /** Types a code on the four digit boxes as a finger does: each digit moves the focus on. */
    private static void typeCode(Activity screen, String code) {
        // Four boxes, so code must have at least four characters or substring throws.
        int[] boxes = {R.id.pwd_et1, R.id.pwd_et2, R.id.pwd_et3, R.id.pwd_et4};
        // Focus starts on the first box so that each digit's move lands on the next box.
        screen.findViewById(boxes[0]).requestFocus();
        // One character goes in each box: "2580" puts 2, 5, 8 and 0 in boxes 1 to 4.
        for (int i = 0; i < boxes.length; i++) {
            ((EditText) screen.findViewById(boxes[i])).setText(code.substring(i, i + 1));
        }
    }

    /** The settings tab's Account security. */
    private static UserSecurityActivity security(MainViewActivity main) throws Exception {
        main.findViewById(R.id.rl_setting_security).performClick();
        return AppDriver.follow(main, UserSecurityActivity.class);
    }

    /** Screen lock on, number lock, the code twice: the lock's settings screen that follows. */
    private static LockHandleActivity setNumberLock(UserSecurityActivity security, String code) throws Exception {
        // Each follow takes the activity the previous screen started, so these steps only work in
        // this order.
        security.findViewById(R.id.screen_password_btn).performClick();
        LockModeActivity mode = AppDriver.follow(security, LockModeActivity.class);
        mode.findViewById(R.id.rl_lock_mode_number).performClick();
        LockNumberActivity number = AppDriver.follow(mode, LockNumberActivity.class);
        // The code is typed twice, as entry and then confirmation; matching codes lead on to the
        // lock's settings screen.
        typeCode(number, code);
        typeCode(number, code);
        return AppDriver.follow(number, LockHandleActivity.class);
    }

    /** The screen shows again: restarted, as on a return to it. */
    private static void restart(Activity screen) {
        // Restart, start and resume, in this order, are the calls a screen gets when it returns
        // from the background; the lock screen is started in response to them.
        InstrumentationRegistry.getInstrumentation().callActivityOnRestart(screen);
        InstrumentationRegistry.getInstrumentation().callActivityOnStart(screen);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(screen);
    }

    @Test
    public void aNumberLockSetInSecurityLocksTheAppWhenItComesBackUntilItsCodeTurnsItOff() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        UserSecurityActivity security = security(settingsOfAlice(app));
        LockHandleActivity handle = setNumberLock(security, "2580");

        // Home, then back to the app: the number lock comes first, and the code opens it.
        AppDriver.toBackground();
        restart(handle);
        PassActivity lock = AppDriver.follow(handle, PassActivity.class);
        typeCode(lock, "2580");
        // The right code finishes the lock at once, with no further confirmation.
        assertTrue(lock.isFinishing());

        // Turned off with the code: the security screen below (singleTop) takes the intent and shows the lock off.
        handle.findViewById(R.id.rl_lock_handle_close).performClick();
        LockNumberActivity number = AppDriver.follow(handle, LockNumberActivity.class);
        typeCode(number, "2580");
        // The intent back to the security screen is read from the shadow rather than run, because
        // the test delivers it itself.
        Intent back = shadowOf(number).getNextStartedActivity();
        // singleTop means the system would reuse the existing security screen and call its
        // onNewIntent instead of stacking a new one, which is what the next line imitates.
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TOP, app.getPackageManager().getActivityInfo(back.getComponent(), 0).launchMode);
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(security, back);
        assertFalse(((CompoundButton) security.findViewById(R.id.screen_password_btn)).isChecked());

        // The next return shows no lock.
        shadowOf(security).clearNextStartedActivities();
        AppDriver.toBackground();
        restart(security);
        // Nothing started on the return means no lock screen was asked for.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void aChatNotificationTappedWhileTheLockShowsBringsTheLockBackFirst() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MainViewActivity main = settingsOfAlice(app);
        setNumberLock(security(main), "2580");
        AppDriver.toBackground();
        restart(main);
        // The lock is followed through a controller so the test can recreate it below.
        ActivityController<PassActivity> lock = AppDriver.followController(main, PassActivity.class);
        // The main view is paused and stopped, as the system does when the lock covers it.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
        InstrumentationRegistry.getInstrumentation().callActivityOnStop(main);
        // The phone turns: the lock screen is made again.
        lock.recreate();

        // Bob's chat notification tapped (NotificationHelper's intent): the main view, singleTask,
        // clears the lock above it, takes the intent and shows again; the lock comes back first.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(lock.get());
        // The extras match the intent a chat notification carries; the dialog id is passed as is.
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(main, new Intent(app, MainViewActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtra("has_notify", true).putExtra("dialogId", "private:1&2&120"));
        restart(main);
        // main must start a PassActivity again once it shows, even though the lock above it was
        // cleared.
        AppDriver.follow(main, PassActivity.class);
    }

    @Test
    public void backFromTheLocksSettingsReturnsToTheSecurityScreen() throws Exception {
        UserSecurityActivity security = security(settingsOfAlice(RuntimeEnvironment.getApplication()));
        LockHandleActivity handle = setNumberLock(security, "2580");
        // Back on the lock's settings starts the security screen and does not only finish.
        handle.onBackPressed();
        // The security screen below (singleTop) takes the intent: the lock shows on, and its change row works.
        Intent back = shadowOf(handle).getNextStartedActivity();
        assertEquals(UserSecurityActivity.class.getName(), back.getComponent().getClassName());
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(security, back);
        // The switch shows on and the change row is enabled, both set from the intent the security
        // screen received.
        assertTrue(((CompoundButton) security.findViewById(R.id.screen_password_btn)).isChecked());
        assertTrue(security.findViewById(R.id.screen_password_change_rl).isEnabled());
    }

    /** The posted notification whose title is this text, once it is there. */
    private static Notification notificationTitled(String title) throws InterruptedException {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // A one-slot array lets the lambda store what it finds, because a lambda cannot assign a
        // local variable.
        Notification[] found = new Notification[1];
        // The predicate both searches and stores, so once idleUntil returns, found[0] holds the
        // match; contentEquals compares against the title as a CharSequence.
        AppDriver.idleUntil(() -> (found[0] = shadowOf(manager).getAllNotifications().stream()
                .filter(n -> title.contentEquals(shadowOf(n).getContentTitle())).findFirst().orElse(null)) != null);
        return found[0];
    }

    @Test
    public void anAppTooOldToLogInIsOfferedTheServersNewVersionWhichDownloads() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The server refuses 0.9 (deprecated_client); its update check offers 1.1 in a notification.
        updateOfferedToVersion(app, "0.9");
        // The offer's text is read before the positive click starts the download, so the checksum
        // it names can be compared with the file afterwards.
        String offer = AppDriver.shownText(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();

        // Downloaded from the server, the package is offered for install; the offer named its checksum.
        notificationTitled(app.getString(R.string.notification_download_succeed));
        // The package is saved under the app's files folder as apk/app_1.1.apk, named after the
        // offered version.
        byte[] apk = Files.readAllBytes(new File(app.getFilesDir(), "apk/app_1.1.apk").toPath());
        assertTrue(new String(apk, StandardCharsets.UTF_8).startsWith("Stand-in for the app's release APK"));
        // The offer must name the SHA-1 of the downloaded bytes as 40 lowercase hex digits.
        // BigInteger(1, …) keeps the digest positive, and %040x keeps the leading zeros that a
        // plain hex string would drop.
        assertTrue(offer, offer.contains("Checksum: " + String.format("%040x", new BigInteger(1, MessageDigest.getInstance("SHA-1").digest(apk)))));
    }

    @Test
    public void anAppWithMoreVersionPartsThanTheServersNewVersionIsStillOfferedIt() throws Exception {
        // 0.9.1 is older than the server's 1.1, though it has more parts: the update is offered.
        updateOfferedToVersion(RuntimeEnvironment.getApplication(), "0.9.1");
    }

    /**
     * Alice logs in from an app of this version; the update notification is tapped, and its
     * dialog comes to offer the server's 1.1.
     */
    private static void updateOfferedToVersion(Application app, String versionName) throws Exception {
        // The version name is changed in the shadow package manager before launch, so the app
        // reports this version when it logs in.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = versionName;
        Activity start = StartApp.launch(app);
        AppDriver.pointAtServer(start);
        ((EditText) start.findViewById(R.id.login_username_et)).setText("alice");
        ((EditText) start.findViewById(R.id.login_password_et)).setText("alice123");
        // The login button is pressed directly rather than through AppDriver.signIn, because the
        // test waits for an update notification and not for a main view.
        start.findViewById(R.id.login_loginbtn).performClick();
        // The notification titled with the app name is the update offer; sending its content
        // intent does what a tap does.
        notificationTitled(app.getString(R.string.app_name)).contentIntent.send();
        AppDriver.follow(start, ApkUpdateDialogActivity.class);
        // The dialog's text is filled in after it opens, so the test waits until it names 1.1.
        AppDriver.idleUntil(() -> AppDriver.shownText(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("1.1"));
    }

    @Test
    public void logOutReturnsToTheStartScreenAndEndsTheSession() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MainViewActivity main = settingsOfAlice(app);
        // The token is kept so the server can be asked about it again after sign-out.
        String token = CloudApi.getInstance().getToken();
        // A 200 first proves the token works, so the later 401 can only come from sign-out.
        assertEquals(200, accountInfoStatus(token));

        main.findViewById(R.id.setting_logout_rl).performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();

        Intent[] next = new Intent[1];
        // Started activities are drained one at a time until the start screen's intent appears,
        // skipping any started before it.
        AppDriver.idleUntil(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null
                && StartActivity.class.getName().equals(next[0].getComponent().getClassName()));
        assertTrue(main.isFinishing());
        // Sign-out also removes the account of the app's type from AccountManager.
        assertEquals(0, AccountManager.get(app).getAccountsByType("com.velvovik.cloud").length);
        // The server, told in the background, no longer takes the session's token.
        AppDriver.idleUntil(() -> accountInfoStatus(token) == 401);
    }

    @Test
    public void theDevicesListOfSecurityShowsThisDevice() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MainViewActivity main = settingsOfAlice(app);
        main.findViewById(R.id.rl_setting_security).performClick();
        UserSecurityActivity security = AppDriver.follow(main, UserSecurityActivity.class);
        security.findViewById(R.id.device_manage_rl).performClick();
        UserDeviceManageActivity devices = AppDriver.follow(security, UserDeviceManageActivity.class);
        View list = devices.findViewById(R.id.list);
        // The phone's model, marked as the device in hand.
        AppDriver.idleUntil(() -> AppDriver.shownText(list).matches("(?s)" + Build.MODEL + "\n.*This device\n"));
    }

    @Test
    public void theDevicesListOfSecurityShowsThisDeviceEvenWhenItsCachedListIsEmpty() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MainViewActivity main = settingsOfAlice(app);
        // A cached device list left empty, as by an interrupted write.
        File cached = new File(CacheStorage.getCachePath(), "device");
        // The cache folder may not exist yet in a fresh run, so it is made before the empty file
        // is written.
        cached.getParentFile().mkdirs();
        Files.write(cached.toPath(), new byte[0]);
        UserSecurityActivity security = security(main);
        security.findViewById(R.id.device_manage_rl).performClick();
        UserDeviceManageActivity devices = AppDriver.follow(security, UserDeviceManageActivity.class);
        // The empty cache must not stop the screen from showing the same model and mark that a
        // working list gives.
        AppDriver.idleUntil(() -> AppDriver.shownText(devices.findViewById(R.id.list)).matches("(?s)" + Build.MODEL + "\n.*This device\n"));
    }

    /** A finger drawing through the cells, given as ids 0 to 8 row by row, on the 3 by 3 grid. */
    private static void draw(LockPatternActivity screen, int... cells) {
        // Cell ids run row by row: 0–2 are the top row and 6–8 the bottom row.
        LockPatternView grid = screen.findViewById(R.id.alp_42447968_view_lock_pattern);
        // Measuring and laying out at 300 by 300 pixels gives each cell a 100-pixel square;
        // without a layout the view has no size and touches would hit no cell.
        grid.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 300, 300);
        for (int i = 0; i < cells.length; i++) {
            // The first point is DOWN, the last is UP and the rest are MOVE; a single cell gives
            // only DOWN, so the drawing is never completed.
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == cells.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            // Touches go to cell centres, x = column·100+50 and y = row·100+50; cell 7 (row 2,
            // column 1) is touched at (150, 250). Event time i keeps each event later than the one
            // before.
            grid.dispatchTouchEvent(MotionEvent.obtain(0, i, action, cells[i] % 3 * 100 + 50, cells[i] / 3 * 100 + 50, 0));
        }
    }

    @Test
    public void wrongPatternsStillCountAfterTheLockScreenIsMadeAgainAndTheRightOneClearsThem() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        settingsOfAlice(app);
        // The saved pattern is the top row, cells 0, 1 and 2, in the SHA-1 form that
        // ACTION_COMPARE_PATTERN compares against.
        char[] saved = LockPatternUtils.patternToSha1(List.of(LockPatternView.Cell.of(0), LockPatternView.Cell.of(1), LockPatternView.Cell.of(2))).toCharArray();
        ActivityController<LockPatternActivity> lock = Robolectric.buildActivity(LockPatternActivity.class,
                new Intent(LockPatternActivity.ACTION_COMPARE_PATTERN, null, app, LockPatternActivity.class)
                        .putExtra(LockPatternActivity.EXTRA_PATTERN, saved)).setup();

        // The bottom row, 6, 7, 8, does not match the saved top row.
        draw(lock.get(), 6, 7, 8);
        // The count is read through VelvovikConfig with the application context, outside the
        // activity, so the recreate below must not reset it.
        AppDriver.idleUntil(() -> VelvovikConfig.getErrorCount(app) == 1);
        // The phone turns: the screen is made again and the next miss is the second.
        lock.recreate();
        draw(lock.get(), 6, 7, 8);
        AppDriver.idleUntil(() -> VelvovikConfig.getErrorCount(app) == 2);
        // Drawing the top row matches, which finishes the screen and sets the count back to 0.
        draw(lock.get(), 0, 1, 2);
        AppDriver.idleUntil(() -> lock.get().isFinishing());
        assertEquals(0, VelvovikConfig.getErrorCount(app));
    }

    @Test
    public void theSyncServiceHearsTheBatteryRunLowAndRechargeAndItsLoopEndsWithIt() throws Exception {
        // Threads alive before the service is created are recorded, so the loop can be told apart
        // as the new one.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        ServiceController<SyncService> sync = Robolectric.buildService(SyncService.class).create();
        // Signed out, its loop waits for the app to be ready.
        shadowOf(Looper.getMainLooper()).idle();
        // The loop is the new thread whose class is nested in SyncService; get() throws if no such
        // thread started.
        Thread loop = Thread.getAllStackTraces().keySet().stream()
                .filter(thread -> thread.getClass().getEnclosingClass() == SyncService.class && !before.contains(thread))
                .findFirst().get();
        Application app = RuntimeEnvironment.getApplication();
        // Level 20 of scale 100 is 20 percent, which sets low power; 90 percent clears it.
        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 20).putExtra("scale", 100));
        AppDriver.idleUntil(() -> SyncService.isLowPower);
        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 90).putExtra("scale", 100));
        AppDriver.idleUntil(() -> !SyncService.isLowPower);
        // Waiting for the loop to park in WAITING before destroy shows that destroy wakes a
        // waiting loop, not one caught in mid-step.
        AppDriver.idleUntil(() -> loop.getState() == Thread.State.WAITING);
        sync.destroy();
        // The thread gets up to 10 seconds to end after destroy before isAlive is checked.
        loop.join(10000);
        assertFalse(loop.isAlive());
    }
}
