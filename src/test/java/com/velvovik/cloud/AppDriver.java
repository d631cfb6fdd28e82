package com.velvovik.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.velvovik.cloud.activitys.MainViewActivity;
import com.velvovik.cloud.authenticator.AuthenticatorActivity;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Drives the app as its user does, for the tests: the start screen's address dialog, the login,
 * the screens it starts and the services the system would run.
 */
public final class AppDriver {

    private AppDriver() {
    }

    /** Runs the main looper, its clock keeping up with real time, until done holds. */
    public static void idleUntil(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 30_000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }

    /** The logo's long press on the start screen: the replacement server's address, private deployment, OK. */
    public static void pointAtServer(Activity start) throws Exception {
        start.findViewById(R.id.start_logo_ll).performLongClick();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.alert_dialog_custom_host_et)).setText(DriveServer.host());
        ((CheckBox) dialog.findViewById(R.id.alert_dialog_deploy_setting_cb)).setChecked(true);
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
    }

    /** Types the account on the start screen, logs in and follows the app to its main view. */
    public static MainViewActivity signIn(Application app, Activity start, String user, String password) throws Exception {
        ((EditText) start.findViewById(R.id.login_username_et)).setText(user);
        ((EditText) start.findViewById(R.id.login_password_et)).setText(password);
        start.findViewById(R.id.login_loginbtn).performClick();
        idleUntil(() -> shadowOf(start).peekNextStartedActivity() != null);
        Intent next = shadowOf(start).getNextStartedActivity();
        assertEquals(AuthenticatorActivity.class.getName(), next.getComponent().getClassName());
        Activity auth = Robolectric.buildActivity(AuthenticatorActivity.class, next).setup().get();
        next = shadowOf(auth).getNextStartedActivity();
        assertEquals(MainViewActivity.class.getName(), next.getComponent().getClassName());
        MainViewActivity main = Robolectric.buildActivity(MainViewActivity.class, next).setup().get();
        runStartedServices(app);
        return main;
    }

    /** As the system does: the services the app started run. */
    public static void runStartedServices(Application app) throws Exception {
        Intent service;
        while ((service = shadowOf(app).getNextStartedService()) != null) {
            Class<?> type = Class.forName(service.getComponent().getClassName());
            Robolectric.buildService(type.asSubclass(Service.class), service).create().startCommand(0, 1);
        }
    }
}
