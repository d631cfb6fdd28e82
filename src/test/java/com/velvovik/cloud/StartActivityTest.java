package com.velvovik.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.velvovik.cloud.activitys.MainViewActivity;
import com.velvovik.cloud.activitys.StartActivity;
import com.velvovik.cloud.authenticator.AuthenticatorActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {

    @Test
    public void launcherShowsTheLoginFormAndAliceReachesTheFourTabs() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Activity start = StartApp.launch(app);
        assertEquals(StartActivity.class, start.getClass());
        EditText username = start.findViewById(R.id.login_username_et);
        EditText password = start.findViewById(R.id.login_password_et);
        TextView login = start.findViewById(R.id.login_loginbtn);
        assertTrue(username.isShown() && password.isShown() && login.isShown());
        assertEquals("Sign in", login.getText().toString());

        // The logo's long press: the server's address, private deployment, OK.
        assertTrue(start.findViewById(R.id.start_logo_ll).performLongClick());
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.alert_dialog_custom_host_et)).setText(DriveServer.host());
        ((CheckBox) dialog.findViewById(R.id.alert_dialog_deploy_setting_cb)).setChecked(true);
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        assertFalse(dialog.isShowing());

        username.setText("alice");
        password.setText("alice123");
        login.performClick();
        idleUntil(() -> shadowOf(start).peekNextStartedActivity() != null);
        Intent next = shadowOf(start).getNextStartedActivity();
        assertEquals(AuthenticatorActivity.class.getName(), next.getComponent().getClassName());
        Activity auth = Robolectric.buildActivity(AuthenticatorActivity.class, next).setup().get();
        next = shadowOf(auth).getNextStartedActivity();
        assertEquals(MainViewActivity.class.getName(), next.getComponent().getClassName());
        MainViewActivity main = Robolectric.buildActivity(MainViewActivity.class, next).setup().get();

        // As the system does: the services the main view started run; its pages come when the
        // session is in.
        Intent service;
        while ((service = shadowOf(app).getNextStartedService()) != null) {
            Class<?> type = Class.forName(service.getComponent().getClassName());
            Robolectric.buildService(type.asSubclass(Service.class), service).create().startCommand(0, 1);
        }
        idleUntil(() -> main.findViewById(R.id.indicator) != null);
        StringBuilder shown = new StringBuilder();
        StartApp.texts(main.findViewById(R.id.indicator), shown);
        assertEquals("Messages\nLibraries\nContacts\nSettings\n", shown.toString());
    }

    /** Runs the main looper, its clock keeping up with real time, until done holds. */
    private static void idleUntil(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 30_000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }
}
