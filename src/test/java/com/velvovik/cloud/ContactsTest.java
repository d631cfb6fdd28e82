package com.velvovik.cloud;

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

    @Test
    public void theContactsTabListsTheEnterprisesDepartmentsAndMembersAndOpensAMember() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Activity start = StartApp.launch(app);
        AppDriver.pointAtServer(start);
        MainViewActivity main = AppDriver.signIn(app, start, "alice", "alice123");
        AppDriver.idleUntil(() -> main.findViewById(R.id.indicator) != null);
        AppDriver.openTab(main, 2);
        View page = main.findViewById(R.id.pager);
        AppDriver.idleUntil(() -> AppDriver.shownText(page).contains("Engineering\n2 members\nSales\n1 members\nAlice Admin\nalice@velvovik.test\n"));

        AppDriver.tap(page, "Alice Admin");
        MemberDetailActivity member = AppDriver.follow(main, MemberDetailActivity.class);
        View detail = member.getWindow().getDecorView();
        // Her profile, with the department the server says she is in.
        AppDriver.idleUntil(() -> AppDriver.shownText(detail).contains("Alice Admin\nalice@velvovik.test\nEngineering\n"));
    }
}
