package com.velvovik.cloud;

import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.app.Application;
import android.view.View;

import com.velvovik.cloud.activitys.MainViewActivity;
import com.velvovik.cloud.activitys.MemberDetailActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ContactsTest {

    /** The contacts tab of an account signed in from the start screen. */
    private static MainViewActivity contactsOf(String user, String password) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Activity start = StartApp.launch(app);
        AppDriver.pointAtServer(start);
        MainViewActivity main = AppDriver.signIn(app, start, user, password);
        AppDriver.idleUntil(() -> main.findViewById(R.id.indicator) != null);
        AppDriver.openTab(main, 2);
        return main;
    }

    @Test
    public void theContactsTabListsTheEnterprisesDepartmentsAndMembersAndOpensAMember() throws Exception {
        MainViewActivity main = contactsOf("alice", "alice123");
        View page = main.findViewById(R.id.pager);
        AppDriver.idleUntil(() -> AppDriver.shownText(page).contains("Engineering\n2 members\nSales\n1 members\nAlice Admin\nalice@velvovik.test\n"));

        AppDriver.tap(page, "Alice Admin");
        MemberDetailActivity member = AppDriver.follow(main, MemberDetailActivity.class);
        View detail = member.getWindow().getDecorView();
        // Her profile, with the department the server says she is in.
        AppDriver.idleUntil(() -> AppDriver.shownText(detail).contains("Alice Admin\nalice@velvovik.test\nEngineering\n"));
    }

    @Test
    public void choosingAnotherEnterpriseInTheTitleShowsItsContacts() throws Exception {
        MainViewActivity main = contactsOf("carol", "carol123");
        View page = main.findViewById(R.id.pager);
        AppDriver.idleUntil(() -> AppDriver.shownText(page).contains("Engineering\n2 members\n"));

        // The title's popup lists carol's two enterprises; the other one's departments and members show.
        main.getSupportActionBar().getCustomView().findViewById(R.id.action_bar_ll).performClick();
        View[] popup = new View[1];
        AppDriver.idleUntil(() -> (popup[0] = LibraryFilesTest.popupWith(main, "Sales Partners Ltd.")) != null);
        AppDriver.tap(popup[0], "Sales Partners Ltd.");
        AppDriver.idleUntil(() -> AppDriver.shownText(page).contains("Partners\n1 members\nCarol Sales\n"));
        assertFalse(AppDriver.shownText(page).contains("Engineering"));
    }
}
