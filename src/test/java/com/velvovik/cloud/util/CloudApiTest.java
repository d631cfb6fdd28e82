/*
 * Tests CloudApi against the DriveServer: password login and its refusal, token refresh on expiry,
 * an upload after refresh, the avatar URL of a private deployment, and parsing of library and file
 * lists. Most tests connect, sign in and call the CloudApi singleton, and the @After method clears
 * that singleton between tests. The tests on the second host sleep just over two seconds, so their
 * next call meets an expired token.
 */
package com.velvovik.cloud.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import android.content.Context;

import com.velvovik.cloud.DriveServer;
import com.velvovik.cloud.LoginStateHelper;
import com.velvovik.cloud.VelvovikConfig;
import com.velvovik.cloud.data.FileItem2;
import com.velvovik.cloud.data.FileListResponse;
import com.velvovik.cloud.data.LibraryMember;
import com.velvovik.cloud.data.OauthData;
import com.velvovik.library.data.ResponseData;
import com.velvovik.library.util.TextFormatter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CloudApiTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void dropClient() {
        CloudApi.clearInstance();
    }

    @Test
    public void theStartScreensLoginGivesATokenThatOpensTheAccount() throws Exception {
        DriveServer.connect(context, DriveServer.host());
        // The password is encoded with TextFormatter as the start screen sends it, and the result
        // that await returns is cast to OauthData.
        OauthData data = (OauthData) DriveServer.await(callback ->
                CloudApi.getInstance().loginAsync("alice", TextFormatter.encodePassword("alice123"), callback));

        assertEquals(200, data.getCode());
        // The token from this login opens the account of member 1.
        assertEquals(1, CloudApi.getInstance().fetchAccountInfoByToken(CloudApi.getInstance().getToken()).getMemberId());
    }

    @Test
    public void aWrongPasswordIsRefusedWithTheReasonTheStartScreenShows() throws Exception {
        DriveServer.connect(context, DriveServer.host());
        // The synchronous login returns the failure as data instead of throwing: code 400, OAuth
        // error "invalid_grant" and a non-empty description. No access token is kept.
        OauthData data = CloudApi.getInstance().login("alice", TextFormatter.encodePassword("alice124"));

        assertEquals(400, data.getCode());
        assertEquals("invalid_grant", data.getError());
        assertFalse(data.getErrorDesc().isEmpty());
        assertFalse(CloudApi.getInstance().hasAccessToken());
    }

    @Test
    public void anExpiredTokenIsRefreshedAndTheCallSentAgainWithTheNewOne() throws Exception {
        DriveServer.connect(context, DriveServer.host(2));
        DriveServer.signIn(context, "bob", "bob123");
        String token = CloudApi.getInstance().getToken();
        String refreshToken = VelvovikConfig.getRefreshToken(context);
        // 2100 ms outlasts the token on this host, so the listing below starts with an expired
        // token.
        Thread.sleep(2100);

        // The call succeeds after the refresh. The client's token and the stored auth token now
        // agree, and the stored refresh token has been replaced too.
        assertEquals(200, CloudApi.getInstance().listFilesPage(127, "").getCode());
        assertNotEquals(token, CloudApi.getInstance().getToken());
        assertEquals(CloudApi.getInstance().getToken(), VelvovikConfig.getAuthToken(context));
        assertNotEquals(refreshToken, VelvovikConfig.getRefreshToken(context));
    }

    @Test
    public void anAvatarUploadedWithAnExpiredTokenIsStoredAfterTheRefresh() throws Exception {
        DriveServer.connect(context, DriveServer.host(2));
        DriveServer.signIn(context, "bob", "bob123");
        int bob = CloudApi.getInstance().fetchAccountInfoByToken(CloudApi.getInstance().getToken()).getMemberId();
        byte[] picture = "a stand-in for bob's new avatar".getBytes("UTF-8");
        Thread.sleep(2100);

        ResponseData data = (ResponseData) DriveServer.await(callback ->
                CloudApi.getInstance().uploadAvatarAsync(callback, new ByteArrayInputStream(picture)));
        assertEquals(200, data.getCode());
        // The avatar is fetched back by member id from the same host, which shows the upload sent
        // after the refresh was stored.
        try (InputStream served = new URL("http://" + DriveServer.host(2) + "/avatar/" + bob).openStream()) {
            assertArrayEquals(picture, served.readAllBytes());
        }
    }

    @Test
    public void privateDeploymentWithNoAddressReachesTheChosenDomainOverHttps() {
        VelvovikConfig.setDeploy(context, true);
        VelvovikConfig.setIpHost(context, "");
        VelvovikConfig.setPassportHost(context, "ent.velvovik.test");
        LoginStateHelper.updateLoginState(context);
        // The placeholders are member id, enterprise id and size, so 2, 120 and 64 give this
        // address over https on the passport host.
        assertEquals("https://ent.velvovik.test/avatar/2?ent_id=120&size=64", String.format(VelvovikConfig.USER_FACE_URL, 2, 120, 64));

        // With the passport host cleared as well, the default domain takes its place.
        VelvovikConfig.setPassportHost(context, "");
        LoginStateHelper.updateLoginState(context);
        assertEquals("https://" + VelvovikConfig.defaultDomain + "/avatar/2?ent_id=120&size=64", String.format(VelvovikConfig.USER_FACE_URL, 2, 120, 64));
    }

    @Test
    public void theLibrariesAndAFoldersFilesParseIntoTheirItems() throws Exception {
        DriveServer.connect(context, DriveServer.host());
        DriveServer.signIn(context, "alice", "alice123");
        List<String> mounts = new ArrayList<>();
        for (LibraryMember m : CloudApi.getInstance().getMountInfo().getMembers()) {
            mounts.add(m.getMountId() + " " + m.getOrgId() + " " + m.getEntId() + " " + m.getLibraryName() + " " + m.getOrgType());
        }
        // Each string is mount id, org id, enterprise id, name and org type.
        assertEquals(List.of("104 103 0 Personal library 20", "125 124 120 Company Docs 0", "127 126 120 Engineering 0"), mounts);

        // Top-level items have an empty parent, hence the double space. Template.txt has parent
        // "Contracts/", and its full path joins the two.
        assertEquals(List.of("Contracts/ Contracts 1  0", "Designs/ Designs 1  0", "Welcome.txt Welcome.txt 0  90"),
                describe(CloudApi.getInstance().listFilesPage(125, "")));
        assertEquals(List.of("Contracts/Template.txt Template.txt 0 Contracts/ 47"),
                describe(CloudApi.getInstance().listFilesPage(125, "Contracts/")));
    }

    @Test
    public void aFolderThatIsGoneGivesTheServersErrorForTheFileScreen() throws Exception {
        DriveServer.connect(context, DriveServer.host());
        DriveServer.signIn(context, "alice", "alice123");
        FileListResponse list = CloudApi.getInstance().listFilesPage(125, "Gone/");

        // A missing folder gives HTTP 404 and the server's own error code 40402 with a message,
        // not an exception.
        assertEquals(404, list.getCode());
        assertEquals(40402, list.getErrorCode());
        assertFalse(list.getErrorMsg().isEmpty());
    }

    private static List<String> describe(FileListResponse list) {
        List<String> files = new ArrayList<>();
        for (FileItem2 f : list.getItems()) {
            files.add(f.getFullPath() + " " + f.getFileName() + " " + f.getDirFlag() + " " + f.getParentPathWithSlash() + " " + f.getFileSize());
        }
        return files;
    }
}
