/*
 * Robolectric tests drive the Contacts tab of the main screen against the replacement server,
 * signing in through the real start screen with openContacts and then tapping shown text and
 * following the activities each tap starts. Every check polls with AppDriver.idleUntil, which
 * idles the main looper until the rendered text of a view contains the expected lines, so the
 * strings are newline-joined runs of consecutive labels in screen order. Server state is read back
 * through the CloudApi singleton, and one test sets the chosen enterprise in VelvovikConfig and
 * sends the tab's refresh broadcast, so the shared app state decides what the tab shows.
 */
package com.velvovik.cloud;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import com.velvovik.cloud.activitys.ContactDepartmentAddActivity;
import com.velvovik.cloud.activitys.EntDepartmentActivity;
import com.velvovik.cloud.activitys.MainViewActivity;
import com.velvovik.cloud.activitys.MemberDetailActivity;
import com.velvovik.cloud.activitys.SearchActivity;
import com.velvovik.cloud.data.GroupData;
import com.velvovik.cloud.fragmentitem.ContactListFragment;
import com.velvovik.cloud.util.CloudApi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ContactsTest {
    /**
     * Enterprise id passed to getGroupList when the server's departments are read back; the
     * refresh test derives an unlisted id from it.
     */
    static final int ENTERPRISE = 120;

    @Test
    public void theContactsTabListsTheEnterprisesDepartmentsAndMembersAndOpensAMember() throws Exception {
        MainViewActivity main = openContacts("alice", "alice123");
        View page = main.findViewById(R.id.pager);
        // Departments with their member counts come before the members, so the wait fails if the
        // order or the count line changes, not only if an entry is missing.
        AppDriver.idleUntil(() -> AppDriver.shownText(page).contains("Engineering\n2 members\nSales\n1 members\nAlice Admin\nalice@velvovik.test\n"));

        AppDriver.tap(page, "Alice Admin");
        // follow gives back the activity the tap started, so the detail screen's own window is
        // searched next, not the main screen.
        MemberDetailActivity member = AppDriver.follow(main, MemberDetailActivity.class);
        View detail = member.getWindow().getDecorView();
        // Her profile, with the department the server says she is in.
        AppDriver.idleUntil(() -> AppDriver.shownText(detail).contains("Alice Admin\nalice@velvovik.test\nEngineering\n"));
    }

    @Test
    public void theAdminAddsADepartmentFromTheContactsTabsAddMenu() throws Exception {
        MainViewActivity main = openContacts("alice", "alice123");
        Menu menu = ((Toolbar) main.findViewById(R.id.toolbar)).getMenu();
        // The add item is only searched once it exists and is visible; performing the department
        // action on a menu that is not yet filled would do nothing.
        AppDriver.idleUntil(() -> {
            MenuItem add = menu.findItem(R.id.btn_menu_add);
            return add != null && add.isVisible();
        });
        menu.performIdentifierAction(R.id.btn_menu_add_department, 0);
        ContactDepartmentAddActivity form = AppDriver.follow(main, ContactDepartmentAddActivity.class);
        ((EditText) form.findViewById(R.id.contact_department_add_name_et)).setText("Marketing");
        // Menu.FIRST is the form's menu item id, and the wait below treats the form finishing as
        // the end of the save.
        shadowOf(form).clickMenuItem(Menu.FIRST);
        AppDriver.idleUntil(form::isFinishing);

        boolean added = false;
        // The server is asked directly, so the assertion holds whatever the tab shows; the OR
        // keeps the flag true once any group's code matches.
        for (GroupData group : CloudApi.getInstance().getGroupList(ENTERPRISE, 0).getItems()) {
            added |= "Marketing".equals(group.getGroupCode());
        }
        assertTrue(added);
        // The Contacts tab shows it without a new sign-in.
        AppDriver.idleUntil(() -> AppDriver.shownText(main.findViewById(R.id.pager)).contains("Marketing\n"));
    }

    @Test
    public void aMemberTappedInADepartmentOpensHerDetail() throws Exception {
        MainViewActivity main = openContacts("bob", "bob123");
        // A department row opens its own screen, and the member is then tapped inside that
        // screen's window.
        AppDriver.tap(main.findViewById(R.id.pager), "Engineering");
        EntDepartmentActivity department = AppDriver.follow(main, EntDepartmentActivity.class);
        AppDriver.tap(department.getWindow().getDecorView(), "Alice Admin");
        MemberDetailActivity member = AppDriver.follow(department, MemberDetailActivity.class);
        View detail = member.getWindow().getDecorView();
        AppDriver.idleUntil(() -> AppDriver.shownText(detail).contains("Alice Admin\nalice@velvovik.test\nEngineering\n"));
    }

    @Test
    public void choosingAnotherEnterpriseInTheTitleShowsItsContacts() throws Exception {
        MainViewActivity main = openContacts("carol", "carol123");
        View page = main.findViewById(R.id.pager);
        AppDriver.idleUntil(() -> AppDriver.shownText(page).contains("Engineering\n2 members\n"));

        // The title's popup lists carol's two enterprises; the other one's departments and members show.
        main.getSupportActionBar().getCustomView().findViewById(R.id.action_bar_ll).performClick();
        // One-element array so the lambda can hand out the popup it found; the wait both finds and
        // stores it.
        View[] popup = new View[1];
        AppDriver.idleUntil(() -> (popup[0] = LibraryFilesTest.popupWith(main, "Sales Partners Ltd.")) != null);
        AppDriver.tap(popup[0], "Sales Partners Ltd.");
        AppDriver.idleUntil(() -> AppDriver.shownText(page).contains("Partners\n1 members\nCarol Sales\n"));
        // Checked after the wait, so the old enterprise's departments must be gone once the new
        // ones show, not merely pushed down.
        assertFalse(AppDriver.shownText(page).contains("Engineering"));

        // Her name in the search, without the letters it is matched on.
        ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.btn_contacts_search, 0);
        SearchActivity search = AppDriver.follow(main, SearchActivity.class);
        ((EditText) search.getSupportActionBar().getCustomView().findViewById(R.id.search_stick_edit)).setText("Carol");
        // The leading newline makes the name start a line, so a match inside a longer label does
        // not count.
        AppDriver.idleUntil(() -> AppDriver.shownText(search.getWindow().getDecorView()).contains("\nCarol Sales\n"));
    }

    @Test
    public void aRefreshAfterTheChosenEnterpriseIsNoLongerMountedShowsAMountedOnesContacts() throws Exception {
        MainViewActivity main = openContacts("alice", "alice123");
        View page = main.findViewById(R.id.pager);
        AppDriver.idleUntil(() -> AppDriver.shownText(page).contains("Engineering\n2 members\n"));
        // The enterprise chosen earlier has gone from her list when the contacts are refreshed.
        VelvovikConfig.setEntId(main, ENTERPRISE + 1000);
        ContactListFragment.sendRefreshBroadcast(main);
        // The refresh's load is posted back before a later task on the same executor runs.
        shadowOf(Looper.getMainLooper()).idle();
        CountDownLatch loaded = new CountDownLatch(1);
        // AsyncTask.SERIAL_EXECUTOR runs tasks one at a time in order, so this countdown runs only
        // after the queued load has finished.
        AsyncTask.SERIAL_EXECUTOR.execute(loaded::countDown);
        assertTrue(loaded.await(60, TimeUnit.SECONDS));
        // The finished load posts its result to the main looper; this idle delivers it before the
        // check.
        shadowOf(Looper.getMainLooper()).idle();
        // A plain assert rather than a wait: after the load has been delivered the tab must
        // already show a mounted enterprise's departments.
        assertTrue(AppDriver.shownText(page).contains("Engineering\n2 members\n"));
    }

    /** Signs the account in from the start screen and opens the Contacts tab. */
    static MainViewActivity openContacts(String user, String password) throws Exception {
        // Each call launches a fresh start screen on the test application, so a test's sign-in
        // does not reuse an earlier activity.
        Application app = RuntimeEnvironment.getApplication();
        Activity start = StartApp.launch(app);
        AppDriver.pointAtServer(start);
        MainViewActivity main = AppDriver.signIn(app, start, user, password);
        // The tab indicator exists only once the main screen has laid out its tabs; opening a tab
        // before that would fail.
        AppDriver.idleUntil(() -> main.findViewById(R.id.indicator) != null);
        // Tab index 2 is the Contacts tab here.
        AppDriver.openTab(main, 2);
        return main;
    }
}
