package com.velvovik.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.velvovik.cloud.activitys.MainViewActivity;
import com.velvovik.cloud.authenticator.AuthenticatorActivity;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.BooleanSupplier;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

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

    /** Clicks the main view's tab (0 messages, 1 libraries, 2 contacts, 3 settings) on its indicator. */
    public static void openTab(MainViewActivity main, int tab) {
        ViewGroup tabs = (ViewGroup) ((ViewGroup) main.findViewById(R.id.indicator)).getChildAt(0);
        tabs.getChildAt(tab).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The texts a view shows, one a line (StartApp.texts). */
    public static String shownText(View view) {
        StringBuilder out = new StringBuilder();
        StartApp.texts(view, out);
        return out.toString();
    }

    /**
     * Waits for a shown text view under root with this text and taps it as a finger does: the
     * nearest clickable holder, or the list row it sits in.
     */
    public static void tap(View root, String text) throws InterruptedException {
        View[] found = new View[1];
        idleUntil(() -> (found[0] = find(root, text)) != null);
        for (View v = found[0]; v.getParent() instanceof View; v = (View) v.getParent()) {
            if (v.hasOnClickListeners()) {
                v.performClick();
                return;
            }
            if (v.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) v.getParent();
                int position = list.getPositionForView(v);
                list.performItemClick(v, position, list.getItemIdAtPosition(position));
                return;
            }
        }
        fail("nothing to tap at " + text);
    }

    private static View find(View view, String text) {
        if (!view.isShown()) {
            return null;
        }
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The screen of this class the activity starts (past others it started), built and shown. */
    public static <T extends Activity> T follow(Activity from, Class<T> next) throws InterruptedException {
        return followController(from, next).get();
    }

    /** As follow, keeping the screen's controller to take it through more of its lifecycle. */
    public static <T extends Activity> ActivityController<T> followController(Activity from, Class<T> next)
            throws InterruptedException {
        Intent[] started = new Intent[1];
        idleUntil(() -> (started[0] = shadowOf(from).getNextStartedActivity()) != null
                && started[0].getComponent() != null && started[0].getComponent().getClassName().equals(next.getName()));
        return Robolectric.buildActivity(next, started[0]).setup();
    }

    /** The server's sign over the values of params (README: keys in order, joined by new lines). */
    public static String sign(Map<String, String> params) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec("stub-secret-7f3a9c2e41d84b06".getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
        return Base64.getEncoder().encodeToString(mac.doFinal(
                String.join("\n", new TreeMap<>(params).values()).getBytes(StandardCharsets.UTF_8)));
    }

    /** Another client's access token for an account, from the server's token endpoint. */
    public static String serverToken(String user, String password) throws Exception {
        Map<String, String> params = new TreeMap<>(Map.of("client_id", "velvovik-android", "grant_type", "password",
                "username", user, "password", password));
        params.put("sign", sign(params));
        StringBuilder body = new StringBuilder();
        for (Map.Entry<String, String> e : params.entrySet()) {
            body.append(body.length() > 0 ? "&" : "").append(e.getKey()).append('=')
                    .append(URLEncoder.encode(e.getValue(), "UTF-8"));
        }
        HttpURLConnection http = (HttpURLConnection) new URL("http://" + DriveServer.host() + "/oauth2/token2").openConnection();
        http.setDoOutput(true);
        http.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
        try (InputStream in = http.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getString("access_token");
        }
    }

    /** As the Home key does: every screen of the app that shows pauses and stops. */
    public static void toBackground() {
        for (Stage stage : new Stage[]{Stage.RESUMED, Stage.PAUSED, Stage.STARTED, Stage.RESTARTED}) {
            for (Activity shown : new ArrayList<>(ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(stage))) {
                if (stage == Stage.RESUMED) {
                    InstrumentationRegistry.getInstrumentation().callActivityOnPause(shown);
                }
                InstrumentationRegistry.getInstrumentation().callActivityOnStop(shown);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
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
