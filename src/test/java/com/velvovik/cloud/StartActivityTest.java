/*
 * Checks a first run from end to end. The launcher activity must be the start screen with a
 * visible sign-in form. After pointing it at the server and signing in as alice, the main view's
 * tab indicator must read the four tab names in order.
 */
package com.velvovik.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.widget.EditText;
import android.widget.TextView;

import com.velvovik.cloud.activitys.MainViewActivity;
import com.velvovik.cloud.activitys.StartActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {

    @Test
    public void launcherShowsTheLoginFormAndAliceReachesTheFourTabs() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Activity start = StartApp.launch(app);
        // launch resolves whichever activity the manifest marks as the launcher, so this checks
        // that it is the start screen.
        assertEquals(StartActivity.class, start.getClass());
        EditText username = start.findViewById(R.id.login_username_et);
        EditText password = start.findViewById(R.id.login_password_et);
        TextView login = start.findViewById(R.id.login_loginbtn);
        assertTrue(username.isShown() && password.isShown() && login.isShown());
        assertEquals("Sign in", login.getText().toString());

        // The logo's long press: the server's address, private deployment, OK; then alice logs in.
        AppDriver.pointAtServer(start);
        MainViewActivity main = AppDriver.signIn(app, start, "alice", "alice123");

        // The main view's pages come when the session is in.
        AppDriver.idleUntil(() -> main.findViewById(R.id.indicator) != null);
        StringBuilder shown = new StringBuilder();
        // StartApp.texts writes each shown text on its own line, so the tab labels come out in
        // display order.
        StartApp.texts(main.findViewById(R.id.indicator), shown);
        assertEquals("Messages\nLibraries\nContacts\nSettings\n", shown.toString());
    }
}
