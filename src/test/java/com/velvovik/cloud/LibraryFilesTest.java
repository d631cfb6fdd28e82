/*
 * Robolectric tests drive the library file list end to end against the replacement server: a test
 * signs in through the start screen, taps a library on the Libraries tab and builds the started
 * FileListActivity from the recorded intent, then works row drop-downs, dialogs and pickers
 * through the helpers at the end. Outcomes are checked on the server itself through CloudApi and
 * plain HTTP (serverNames, serverBytes, serverRemarks), not only on screen. Network faults are
 * staged with throughProxy, which replaces the JVM's default ProxySelector with an in-process
 * HttpServer until the returned handle is closed, so each use sits in a try-with-resources block.
 * Waiting is done by idling the main looper until a condition holds, and every started activity is
 * built by the test from its intent.
 */
package com.velvovik.cloud;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.Parcel;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.velvovik.cloud.activitys.CollectNameModifyActivity;
import com.velvovik.cloud.activitys.CollectSettingActivity;
import com.velvovik.cloud.activitys.FileCollectActivity;
import com.velvovik.cloud.activitys.FileDownloadNetworkChangeDialogActivity;
import com.velvovik.cloud.activitys.FileListActivity;
import com.velvovik.cloud.activitys.FileRecycleActivity;
import com.velvovik.cloud.activitys.FileRemarkActivity;
import com.velvovik.cloud.activitys.FileUploadActivity;
import com.velvovik.cloud.activitys.FolderActivity;
import com.velvovik.cloud.activitys.FolderPermissionsActivity;
import com.velvovik.cloud.activitys.LinkSettingActivity;
import com.velvovik.cloud.activitys.MainViewActivity;
import com.velvovik.cloud.activitys.PermissionSelectActivity;
import com.velvovik.cloud.activitys.RemindMemberListActivity;
import com.velvovik.cloud.activitys.ShareReceiveActivity;
import com.velvovik.cloud.activitys.StartActivity;
import com.velvovik.cloud.data.FileItem2;
import com.velvovik.cloud.data.Label;
import com.velvovik.cloud.data.MemberData;
import com.velvovik.cloud.data.PermissionListData;
import com.velvovik.cloud.fragmentitem.LibraryFragment;
import com.velvovik.cloud.manager.FilePreviewer;
import com.velvovik.cloud.manager.MountDataBaseManager;
import com.velvovik.cloud.manager.TransferDao;
import com.velvovik.cloud.util.CacheStorage;
import com.velvovik.cloud.util.CloudApi;
import com.velvovik.library.util.TextFormatter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.LockSupport;
import java.util.function.Supplier;

/** Libraries tab → a library's file list, and what the list lets alice do to its files and folders. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp") // a tall phone: the tests' folders and files all fit on the root list
public class LibraryFilesTest {
    /**
     * Mount id of the Company Docs library, used wherever the tests list, read or upload its files
     * on the server.
     */
    static final int COMPANY_DOCS = 125;

    @Test
    public void aLibraryFromTheLibrariesTabListsItsRootOpensAFolderAndBackWalksUp() throws Exception {
        Activity list = openLibrary("Company Docs");
        View screen = list.getWindow().getDecorView();
        await(() -> shown(screen, "Contracts"));
        assertNotNull(shown(screen, "Designs"));
        assertNotNull(shown(screen, "Welcome.txt"));

        tap(screen, "Contracts");
        await(() -> shown(screen, "Template.txt"));
        // The root's own file must disappear, so the list was replaced by the folder's contents
        // rather than extended.
        assertNull(shown(screen, "Welcome.txt"));

        // Back inside a folder walks up to the root list; the screen must stay open instead of
        // finishing.
        list.onBackPressed();
        await(() -> shown(screen, "Welcome.txt"));
        assertFalse(list.isFinishing());
    }

    @Test
    public void aSavedLibraryOrderThatNamesNoneOfTheEnterprisesLibrariesLeavesThemListed() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MainViewActivity main = signIn();
        View list = await(() -> main.findViewById(R.id.library_list_view));
        await(() -> shown(list, "Company Docs"));
        // An order kept from before the company's libraries were all made again, then the tab's local refresh.
        VelvovikConfig.saveSortList(app, 120, "{\"orgIds\":[999]}");
        LibraryFragment.sendRefreshBroadcast(app, true);
        // Delivers the refresh broadcast so the list is rebuilt with the stale order before the
        // library is tapped.
        shadowOf(Looper.getMainLooper()).idle();
        // openLibrary asserts that the tap started FileListActivity, so this fails if the stale
        // order hid the library row.
        assertNotNull(openLibrary(main, "Company Docs"));
    }

    @Test
    public void aPullToRefreshOfTheLibrariesThatCannotReachTheServerStopsItsSpinner() throws Exception {
        MainViewActivity main = signIn();
        View list = await(() -> main.findViewById(R.id.library_list_view));
        await(() -> shown(list, "Company Docs"));
        // The pull-to-refresh layout is taken as the list's direct parent; a changed layout makes
        // this cast fail.
        SwipeRefreshLayout pull = (SwipeRefreshLayout) list.getParent();
        // The first LibraryFragment among the main screen's fragments; get throws if the tab holds
        // none.
        LibraryFragment libraries = (LibraryFragment) main.getSupportFragmentManager().getFragments().stream()
                .filter(fragment -> fragment instanceof LibraryFragment).findFirst().get();
        // The handler closes every exchange without answering, so each http request the refresh
        // makes fails.
        try (AutoCloseable proxy = throughProxy(HttpExchange::close)) {
            // The finger's pull: the spinner shows and the fragment is told.
            pull.setRefreshing(true);
            // Setting the spinner by hand and calling onRefresh stands in for the swipe gesture,
            // which this test does not dispatch.
            libraries.onRefresh();
            AppDriver.idleUntil(() -> !pull.isRefreshing());
        }
    }

    @Test
    public void librariesThatFinishSyncingAfterTheirPageLeftTheScreenLeaveItAlone() throws Exception {
        MainViewActivity main = signIn();
        View list = await(() -> main.findViewById(R.id.library_list_view));
        await(() -> shown(list, "Company Docs"));
        LibraryFragment libraries = (LibraryFragment) main.getSupportFragmentManager().getFragments().stream()
                .filter(fragment -> fragment instanceof LibraryFragment).findFirst().get();
        CountDownLatch left = new CountDownLatch(1);
        // The server's answers wait until the page is gone.
        try (AutoCloseable proxy = throughProxy(exchange -> {
            try {
                left.await();
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            forwardWithoutRange(exchange);
        })) {
            libraries.onRefresh();
            // commitNow removes the fragment synchronously, so it is gone before any answer is let
            // through.
            main.getSupportFragmentManager().beginTransaction().remove(libraries).commitNow();
            left.countDown();
            // The sync's onPostExecute is posted before a later task on the same executor runs.
            CountDownLatch synced = new CountDownLatch(1);
            // The sync task runs on AsyncTask.SERIAL_EXECUTOR before this marker, so the countdown
            // proves the sync's background work has ended.
            AsyncTask.SERIAL_EXECUTOR.execute(synced::countDown);
            assertTrue(synced.await(60, TimeUnit.SECONDS));
            // Runs the posted onPostExecute against the removed fragment; the test passes if this
            // throws nothing.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void theAddButtonsFolderEntryCreatesAFolderOnTheServer() throws Exception {
        Activity list = openLibrary("Company Docs");
        View screen = list.getWindow().getDecorView();
        await(() -> shown(screen, "Welcome.txt"));

        // The add button is pressed through touch events; its menu dialog then lists the folder
        // entry.
        pressAddButton(list);
        tap(dialogView(), list.getString(R.string.menu_title_folder));
        typeAndConfirm("Minutes");
        await(() -> shown(screen, "Minutes"));
        // The server's own root listing is checked, so a folder shown only locally would not pass.
        assertTrue(serverNames(COMPANY_DOCS, "").contains("Minutes"));
    }

    @Test
    public void renameFromTheItemMenuRenamesTheFolderOnTheServer() throws Exception {
        MainViewActivity main = signIn();
        // Created through the API with a trailing slash; the list and the server then name it
        // without one.
        assertEquals(200, CloudApi.getInstance().createFileOrFolder(COMPANY_DOCS, "Drafts/", "", 0, 0, null, 0).getCode());
        Activity list = openLibrary(main, "Company Docs");
        View screen = list.getWindow().getDecorView();

        rowControl(screen, "Drafts", R.id.file_item_drop_down_control_more);
        tap(dialogView(), list.getString(R.string.rename));
        typeAndConfirm("Drafts 2025");
        await(() -> shown(screen, "Drafts 2025"));
        List<String> names = serverNames(COMPANY_DOCS, "");
        assertTrue(names.contains("Drafts 2025"));
        // A rename must not leave the old name behind, so both names are checked on the server.
        assertFalse(names.contains("Drafts"));
    }

    @Test
    public void deleteSendsAFolderToTheRecycleBinWhichRestoresIt() throws Exception {
        MainViewActivity main = signIn();
        assertEquals(200, CloudApi.getInstance().createFileOrFolder(COMPANY_DOCS, "Old notes/", "", 0, 0, null, 0).getCode());
        Activity list = openLibrary(main, "Company Docs");
        View screen = list.getWindow().getDecorView();

        rowControl(screen, "Old notes", R.id.file_item_drop_down_control_more);
        tap(dialogView(), list.getString(R.string.delete));
        ((MaterialDialog) await(() -> ShadowDialog.getLatestDialog())).getActionButton(DialogAction.POSITIVE).performClick();
        AppDriver.idleUntil(() -> shown(screen, "Old notes") == null);
        assertFalse(serverNames(COMPANY_DOCS, "").contains("Old notes"));

        // The recycle bin is opened from the list's menu and built from the intent the click
        // recorded.
        shadowOf(list).clickMenuItem(R.id.btn_menu_library_recycle);
        Intent next = shadowOf(list).getNextStartedActivity();
        Activity bin = Robolectric.buildActivity(FileRecycleActivity.class, next).setup().get();
        View binScreen = bin.getWindow().getDecorView();
        // The recycle bin rows have their own recover control in the same drop-down layout as the
        // file list.
        rowControl(binScreen, "Old notes", R.id.file_item_drop_down_recover);
        ((MaterialDialog) await(() -> ShadowDialog.getLatestDialog())).getActionButton(DialogAction.POSITIVE).performClick();
        AppDriver.idleUntil(() -> shown(binScreen, "Old notes") == null);
        // Recovering puts the folder back at the library's root on the server.
        assertTrue(serverNames(COMPANY_DOCS, "").contains("Old notes"));
    }

    /** Company Docs' add button, File, phone files: the upload screen, with the phone's files readable. */
    private static Activity openPhoneFileUpload() throws Exception {
        // Granted before the upload screen is built, so it can list the phone's files.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        Activity list = openLibrary("Company Docs");
        await(() -> shown(list.getWindow().getDecorView(), "Welcome.txt"));

        pressAddButton(list);
        tap(dialogView(), list.getString(R.string.menu_title_file));
        // Index 2 of the upload type array is the entry for files on the phone.
        tap(dialogView(), list.getResources().getStringArray(R.array.upload_file_type)[2]);
        // The recorded intent is built into the upload screen here; the file list does not show it
        // itself.
        return Robolectric.buildActivity(FileUploadActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
    }

    @Test
    public void theAddButtonsFileEntryUploadsTwoPhoneFilesOfOneTypeWhoseBytesTheServerThenServes() throws Exception {
        // 18 bytes repeated 500 times gives 9000 bytes, large enough that a cut-short upload would
        // differ.
        byte[] bytes = "quarterly figures\n".repeat(500).getBytes(StandardCharsets.UTF_8);
        // 15 bytes repeated 300 times gives 4500 bytes, shared by the picked 2024 file and the
        // unpicked 2023 one.
        byte[] other = "yearly figures\n".repeat(300).getBytes(StandardCharsets.UTF_8);
        new File(VelvovikConfig.EXTERNAL_DIR).mkdirs();
        Files.write(new File(VelvovikConfig.EXTERNAL_DIR, "report-2025.txt").toPath(), bytes);
        Files.write(new File(VelvovikConfig.EXTERNAL_DIR, "report-2024.txt").toPath(), other);
        Files.write(new File(VelvovikConfig.EXTERNAL_DIR, "report-2023.txt").toPath(), other); // not picked
        Activity upload = openPhoneFileUpload();
        tap(upload.getWindow().getDecorView(), "report-2025.txt");
        tap(upload.getWindow().getDecorView(), "report-2024.txt");
        shadowOf(upload).clickMenuItem(R.id.btn_menu_ok);

        // The queued toast is formatted with the count of picked files, here 2.
        String queued = String.format(upload.getString(R.string.tip_upload_selected_file_list), 2);
        AppDriver.idleUntil(() -> queued.equals(ShadowToast.getTextOfLatestToast()));
        // Both names must appear before the size and byte checks, since the uploads finish in the
        // background.
        AppDriver.idleUntil(() -> serverNames(COMPANY_DOCS, "").containsAll(List.of("report-2025.txt", "report-2024.txt")));
        assertFalse(serverNames(COMPANY_DOCS, "").contains("report-2023.txt"));
        FileItem2 uploaded = CloudApi.getInstance().getFileInfo("report-2025.txt", COMPANY_DOCS, null);
        // The server's recorded size must equal the 9000 bytes written on the phone.
        assertEquals(bytes.length, uploaded.getFileSize());
        assertArrayEquals(bytes, serverBytes("report-2025.txt"));
        assertArrayEquals(other, serverBytes("report-2024.txt"));
    }

    @Test
    public void aPictureUploadedWithTheDefaultSettingOnAFreshInstallReachesTheServerAsTheSmallerCopy() throws Exception {
        // With the temp folder gone the app has to create it before it can write the smaller copy.
        TextFormatter.deletePath(CacheStorage.getTempPath()); // a fresh install: no temp folder yet
        // A 400 by 300 solid blue picture saved as PNG, so a JPEG arriving on the server can only
        // be the app's copy.
        Bitmap picture = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.BLUE);
        new File(VelvovikConfig.EXTERNAL_DIR).mkdirs();
        try (OutputStream out = new FileOutputStream(new File(VelvovikConfig.EXTERNAL_DIR, "holiday.png"))) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Activity upload = openPhoneFileUpload();
        // The include-original box starts unchecked, which is the default setting under test.
        assertFalse(((CompoundButton) upload.findViewById(R.id.include_original_check_cb)).isChecked());
        tap(upload.getWindow().getDecorView(), "holiday.png");
        shadowOf(upload).clickMenuItem(R.id.btn_menu_ok);

        // The name appears once the upload has reached the server; the bytes are read only after
        // that.
        AppDriver.idleUntil(() -> serverNames(COMPANY_DOCS, "").contains("holiday.png"));
        byte[] sent = serverBytes("holiday.png");
        // The app's smaller copy went up: a JPEG, where the phone's picture is a PNG.
        assertArrayEquals(new byte[]{(byte) 0xFF, (byte) 0xD8}, Arrays.copyOf(sent, 2));
    }

    @Test
    public void aDownloadPausedBySwitchingToMobileDataGoesOnFromItsPartialAfterThePromptsOk() throws Exception {
        MainViewActivity main = signIn();
        AppDriver.idleUntil(() -> AppDriver.shownText(main.getWindow().getDecorView()).contains("Company Docs"));
        // 6 << 20 is 6,291,456 bytes, all the letter b.
        byte[] bytes = new byte[6 << 20]; // over the 5 MiB that asks before going on over mobile data
        Arrays.fill(bytes, (byte) 'b');
        // Uploaded straight to the server with the session's token, not through the app.
        DriveServer.upload(COMPANY_DOCS, "Backup.bin", bytes, CloudApi.getInstance().getToken());
        String hash = CloudApi.getInstance().getFileInfo("Backup.bin", COMPANY_DOCS, null).getFileHash();
        ConnectivityManager network = (ConnectivityManager) main.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The phone starts on Wi-Fi, so the download begins without asking.
        shadowOf(network).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        Activity list = openLibrary(main, "Company Docs");
        // The download address (/dl/) sends slowly, and from the asked byte on for a Range.
        List<String> ranges = new CopyOnWriteArrayList<>();
        try (AutoCloseable proxy = throughProxy(exchange -> {
            if (!exchange.getRequestURI().getPath().startsWith("/dl/")) {
                forwardWithoutRange(exchange);
                return;
            }
            String range = exchange.getRequestHeaders().getFirst("Range");
            // String.valueOf records a missing header as the text null, so every /dl/ request
            // leaves an entry.
            ranges.add(String.valueOf(range));
            // Strips every non-digit, so bytes=12345- becomes 12345; only open-ended ranges parse
            // this way.
            int from = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
            // 206 for a ranged request, 200 otherwise, with the length of what is left from the
            // asked byte.
            exchange.sendResponseHeaders(range == null ? 200 : 206, bytes.length - from);
            try (OutputStream out = exchange.getResponseBody()) {
                for (int at = from; at < bytes.length; at += 4096) {
                    out.write(bytes, at, Math.min(4096, bytes.length - at));
                    // 10 ms per 4096-byte chunk without a Range: 1536 chunks take about 15 s, time
                    // enough to switch networks mid-download; a resumed request runs at full
                    // speed.
                    LockSupport.parkNanos(range == null ? 10_000_000 : 0);
                }
            }
        })) {
            rowControl(list.getWindow().getDecorView(), "Backup.bin", R.id.file_item_drop_down_control_more);
            tap(dialogView(), list.getString(R.string.menu_title_send_to_other_app));
            // Some bytes reached the temp file, so the download is under way before the network
            // changes.
            AppDriver.idleUntil(() -> new File(VelvovikConfig.getTempCacheDir(hash)).length() > 0);

            // The phone switches to mobile data: the download pauses and the prompt's notification shows.
            shadowOf(network).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                    ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
            // The connectivity broadcast is sent by hand, since setting the shadow's network alone
            // does not announce it.
            main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            NotificationManager notifications = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
            // The prompt activity is rebuilt from the notification's content intent, as a tap on
            // the notification would start it.
            Intent prompt = shadowOf(await(() -> shadowOf(notifications).getNotification(-8)).contentIntent).getSavedIntent();
            Robolectric.buildActivity(FileDownloadNetworkChangeDialogActivity.class, prompt).setup();
            ((MaterialDialog) await(() -> ShadowDialog.getLatestDialog())).getActionButton(DialogAction.POSITIVE).performClick();

            // The chooser intent shows that the download finished and the file was handed on.
            await(() -> {
                Intent started = shadowOf(main.getApplication()).getNextStartedActivity();
                return started != null && Intent.ACTION_CHOOSER.equals(started.getAction()) ? started : null;
            });
        }
        // At least one request asked from a byte above zero; bytes=0- and the recorded null both
        // fail this pattern.
        assertTrue(ranges.stream().anyMatch(range -> range.matches("bytes=[1-9][0-9]*-")));
        // The file on the phone must equal the whole upload, so the resumed part joined its
        // partial without gaps or overlap.
        assertArrayEquals(bytes, Files.readAllBytes(new File(VelvovikConfig.getLibraryFilePath(hash, "Backup.bin")).toPath()));
    }

    @Test
    public void sendToAnotherAppResumesAPartialDownloadFromItsLengthOn206() throws Exception {
        MainViewActivity main = signIn();
        byte[] bytes = serverBytes("Welcome.txt");
        byte[] sent = sendWelcomeAfterAnInterruptedDownload(main);
        // The server answered the Range from byte 40 with 206: its bytes follow the kept ones.
        byte[] expected = Arrays.copyOf(KEPT, bytes.length);
        System.arraycopy(bytes, 40, expected, 40, bytes.length - 40);
        assertArrayEquals(expected, sent);
    }

    @Test
    public void aPartialDownloadStartsOverWhenTheServerAnswersTheRangeWith200() throws Exception {
        MainViewActivity main = signIn();
        byte[] bytes = serverBytes("Welcome.txt");
        // From here the app reaches the server through a proxy that drops the Range header of
        // the download addresses (/dl/): they answer with the whole file, 200.
        try (AutoCloseable proxy = throughProxy(LibraryFilesTest::forwardWithoutRange)) {
            // With the whole file answered as 200, the marked bytes must be thrown away and the
            // file written from the start.
            assertArrayEquals(bytes, sendWelcomeAfterAnInterruptedDownload(main));
        }
    }

    @Test
    public void anotherFilesDownloadEndingWhileTheSendDialogWaitsLeavesTheDialogWaiting() throws Exception {
        MainViewActivity main = signIn();
        String hash = CloudApi.getInstance().getFileInfo("Welcome.txt", COMPANY_DOCS, null).getFileHash();
        // Removes the cached copies so the send has to download Welcome.txt again.
        new File(VelvovikConfig.getCacheSubdir(hash)).delete();
        new File(VelvovikConfig.getLibraryFilePath(hash, "Welcome.txt")).delete();
        FileItem2 other = CloudApi.getInstance().getFileInfo("Contracts/Template.txt", COMPANY_DOCS, null);
        Activity list = openLibrary(main, "Company Docs");
        // Latches keyed by file hash; each /dl/ request for one of these files waits on its own
        // latch.
        Map<String, CountDownLatch> held = Map.of(hash, new CountDownLatch(1), other.getFileHash(), new CountDownLatch(1));
        // Each file's bytes are held back until its latch opens.
        try (AutoCloseable proxy = throughProxy(exchange -> {
            // A path of /dl/HASH/... splits into an empty first element, dl, then the hash, hence
            // the length check and indexes 1 and 2.
            String[] path = exchange.getRequestURI().getPath().split("/");
            if (path.length > 2 && "dl".equals(path[1]) && held.containsKey(path[2])) {
                try {
                    held.get(path[2]).await();
                } catch (InterruptedException e) {
                    // The interrupt flag is restored and the request is forwarded anyway, so the
                    // download is not left hanging.
                    Thread.currentThread().interrupt();
                }
            }
            forwardWithoutRange(exchange);
        })) {
            // Template.txt is being cached, as the file screen's cache does, when Welcome.txt is sent.
            FilePreviewer.getInstance().cacheFile(main, other);
            rowControl(list.getWindow().getDecorView(), "Welcome.txt", R.id.file_item_drop_down_control_more);
            tap(dialogView(), list.getString(R.string.menu_title_send_to_other_app));
            Dialog progress = await(() -> ShadowDialog.getLatestDialog());
            // Template.txt's download ends while Welcome.txt's bytes are still on their way.
            held.get(other.getFileHash()).countDown();
            AppDriver.idleUntil(() -> {
                // Polls the transfer record of Template.txt until its sixth column (index 5) reads
                // 4; the cursor is closed on each poll.
                try (Cursor row = TransferDao.getInstance().queryByUriAndType(main, "Contracts/Template.txt", AppConstants.TaskIds.get(0))) {
                    return row.moveToFirst() && row.getInt(5) == 4;
                }
            });
            // Half a second of idling gives a wrongly shared download-finished signal time to
            // close the dialog before the check.
            long settled = System.currentTimeMillis() + 500;
            AppDriver.idleUntil(() -> System.currentTimeMillis() > settled);
            assertTrue(progress.isShowing());
            // Its own download then ends it, before the next test.
            held.get(hash).countDown();
            AppDriver.idleUntil(() -> !progress.isShowing());
        }
    }

    @Test
    public void aDownloadCutOffByTheNetworkResumesWhenTheNetworkReturns() throws Exception {
        MainViewActivity main = signIn();
        byte[] bytes = serverBytes("Welcome.txt");
        String hash = CloudApi.getInstance().getFileInfo("Welcome.txt", COMPANY_DOCS, null).getFileHash();
        // No cached copy remains, so the send starts a fresh download that meets the cut.
        new File(VelvovikConfig.getCacheSubdir(hash)).delete();
        new File(VelvovikConfig.getLibraryFilePath(hash, "Welcome.txt")).delete();
        // The network goes during the download: the download address (/dl/) sends 40 bytes and closes.
        Activity list = openLibrary(main, "Company Docs");
        AtomicInteger cut = new AtomicInteger();
        try (AutoCloseable proxy = throughProxy(exchange -> {
            if (exchange.getRequestURI().getPath().startsWith("/dl/")) {
                cut.incrementAndGet();
                // The headers promise the whole length, then 40 bytes arrive and the connection
                // closes, so the client sees a short body.
                exchange.sendResponseHeaders(200, bytes.length);
                exchange.getResponseBody().write(bytes, 0, 40);
                exchange.close();
            } else {
                forwardWithoutRange(exchange);
            }
        })) {
            rowControl(list.getWindow().getDecorView(), "Welcome.txt", R.id.file_item_drop_down_control_more);
            tap(dialogView(), list.getString(R.string.menu_title_send_to_other_app));
            // cut counts the /dl/ requests; one is enough to know the download met the cut.
            AppDriver.idleUntil(() -> cut.get() > 0);
            // Two more seconds of idling let any retries run into the same cut before the proxy
            // goes away.
            long retried = System.currentTimeMillis() + 2000;
            AppDriver.idleUntil(() -> System.currentTimeMillis() > retried);
        }

        // The network returns: the system's connectivity broadcast.
        main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        await(() -> {
            Intent started = shadowOf(main.getApplication()).getNextStartedActivity();
            return started != null && Intent.ACTION_CHOOSER.equals(started.getAction()) ? started : null;
        });
        assertArrayEquals(bytes, Files.readAllBytes(new File(VelvovikConfig.getLibraryFilePath(hash, "Welcome.txt")).toPath()));
    }

    @Test
    public void aFolderAddedToAFavouritesLabelIsListedUnderThatLabel() throws Exception {
        MainViewActivity main = signIn();
        Activity list = openLibrary(main, "Company Docs");

        rowControl(list.getWindow().getDecorView(), "Designs", R.id.file_item_drop_down_control_more);
        tap(dialogView(), list.getString(R.string.menu_title_add_favorite));
        // The favourites dialog's label list is awaited once the dialog has built it.
        View labels = await(() -> ShadowDialog.getLatestDialog().findViewById(R.id.favorite_dialog_list_rv));
        tap(labels, "Important");
        // The success toast marks the end of the add on the server.
        AppDriver.idleUntil(() -> list.getString(R.string.successfully_collected).equals(ShadowToast.getTextOfLatestToast()));

        // Back on the Libraries tab, the title's favourites popup opens the label's files.
        main.getSupportActionBar().getCustomView().findViewById(R.id.action_bar_ll).performClick();
        // The label is found in a popup window of the main screen, not in its own view tree.
        tap(await(() -> popupWith(main, "Important")), "Important");
        Intent next = shadowOf(main).getNextStartedActivity();
        Activity collect = Robolectric.buildActivity(FileCollectActivity.class, next).setup().get();
        await(() -> shown(collect.getWindow().getDecorView(), "Designs"));
    }

    @Test
    public void aFavouritesLabelShowsItsNameAndALaterRenameKeepsItsRecolour() throws Exception {
        MainViewActivity main = signIn();
        await(() -> main.getSupportActionBar().getCustomView()).findViewById(R.id.action_bar_ll).performClick();
        tap(await(() -> popupWith(main, "Later")), "Later");
        Activity collect = Robolectric.buildActivity(FileCollectActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        // The collection screen's title is the label's name.
        assertEquals("Later", collect.getTitle().toString());

        // Intents go through a Parcel, as the system passes them: each screen has its own label.
        shadowOf(collect).clickMenuItem(R.id.btn_collect_menu_setting);
        Intent toSetting = shadowOf(collect).getNextStartedActivity();
        // The setting screen gets the intent after a Parcel round trip, so it reads the label from
        // what was written, not from the same object.
        Activity setting = Robolectric.buildActivity(CollectSettingActivity.class, parcelled(toSetting)).setup().get();
        setting.findViewById(R.id.rl_favorites_setting_color).performClick();
        tap(dialogView(), setting.getString(R.string.yk_user_default_favorite_name_blue));
        // The result code is awaited once the colour is picked, and the result intent is parcelled
        // back to the collection screen below.
        AppDriver.idleUntil(() -> shadowOf(setting).getResultCode() == 1302);
        setting.finish();
        // Hands the setting screen's result to the collection screen as the system would on
        // return.
        shadowOf(collect).receiveResult(toSetting, 1302, parcelled(shadowOf(setting).getResultIntent()));

        shadowOf(collect).clickMenuItem(R.id.btn_collect_menu_setting);
        // A second setting screen is opened to check that the collection screen passes on the
        // label it now holds.
        Activity again = Robolectric.buildActivity(CollectSettingActivity.class, parcelled(shadowOf(collect).getNextStartedActivity())).setup().get();
        tap(again.getWindow().getDecorView(), "Later");
        Activity rename = AppDriver.follow(again, CollectNameModifyActivity.class);
        EditText box = rename.findViewById(R.id.collect_name_modify_et);
        // The rename box must start with the label's current name.
        assertEquals("Later", box.getText().toString());
        box.setText("Someday");
        shadowOf(rename).clickMenuItem(Menu.FIRST);
        AppDriver.idleUntil(rename::isFinishing);
        Label label = CloudApi.getInstance().fetchAccountInfo(main).getFavourites().getLabels().stream()
                .filter(l -> "Someday".equals(l.getName())).findFirst().get();
        // Read from the server's account info: the renamed label keeps the blue set earlier.
        assertEquals(main.getString(R.string.fav_color_blue), label.getColor());
    }

    @Test
    public void theRowsStarStarsTheFileOnTheServer() throws Exception {
        Activity list = openLibrary("Company Docs");

        rowControl(list.getWindow().getDecorView(), "Welcome.txt", R.id.file_item_drop_down_control_star);
        // The server's starred list is polled, so the star is checked where it is stored.
        AppDriver.idleUntil(() -> CloudApi.getInstance().getFavoriteFiles(-1, "0", "100").getItems().stream()
                .anyMatch(item -> "Welcome.txt".equals(item.getFileName())));
    }

    @Test
    public void moveFromTheItemMenuPutsTheFolderIntoThePickedFolder() throws Exception {
        MainViewActivity main = signIn();
        // Two folders are created at the root; Memo is moved into Archive.
        CloudApi.getInstance().createFileOrFolder(COMPANY_DOCS, "Archive/", "", 0, 0, null, 0);
        CloudApi.getInstance().createFileOrFolder(COMPANY_DOCS, "Memo/", "", 0, 0, null, 0);
        Activity list = openLibrary(main, "Company Docs");

        Activity picker = folderPicker(list, "Memo", R.string.move);
        View pickerScreen = picker.getWindow().getDecorView();
        tap(pickerScreen, "Archive");
        // The root's Contracts row is gone once the picker lists Archive's contents, so OK then
        // picks Archive.
        AppDriver.idleUntil(() -> shown(pickerScreen, "Contracts") == null);
        shadowOf(picker).clickMenuItem(R.id.btn_ok_menu);
        AppDriver.idleUntil(() -> serverNames(COMPANY_DOCS, "Archive/").contains("Memo"));
        // A move leaves nothing at the root, unlike the copy test below.
        assertFalse(serverNames(COMPANY_DOCS, "").contains("Memo"));
    }

    @Test
    public void copyFromTheItemMenuPutsTheFileIntoTheFolderPickedInTheLibraryPicker() throws Exception {
        Activity list = openLibrary("Company Docs");

        Activity picker = folderPicker(list, "Welcome.txt", R.string.copy);
        // Designs is Contracts' sibling at the library root; its row vanishing marks that
        // Contracts is open.
        pickFolder(picker, "Company Docs", "Contracts", "Designs");
        AppDriver.idleUntil(() -> serverNames(COMPANY_DOCS, "Contracts/").contains("Welcome.txt"));
        // The copy keeps the original at the root.
        assertTrue(serverNames(COMPANY_DOCS, "").contains("Welcome.txt"));
    }

    @Test
    public void aFileSharedFromAnotherAppLandsInTheFolderPickedAfterSignIn() throws Exception {
        byte[] bytes = "shared minutes\n".repeat(200).getBytes(StandardCharsets.UTF_8);
        File shared = new File(RuntimeEnvironment.getApplication().getCacheDir(), "minutes.txt");
        Files.write(shared.toPath(), bytes);
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(shared));
        Activity share = Robolectric.buildActivity(ShareReceiveActivity.class, send).setup().get();
        // Without a session the share screen finishes and sends the user to the start screen.
        assertTrue(share.isFinishing());
        assertEquals(StartActivity.class.getName(), shadowOf(share).getNextStartedActivity().getComponent().getClassName());

        MainViewActivity main = signIn();
        // After sign-in the main screen starts the folder picker for the pending share.
        FolderActivity picker = AppDriver.follow(main, FolderActivity.class);
        pickFolder(picker, "Company Docs", "Contracts", "Designs");
        AppDriver.idleUntil(() -> serverNames(COMPANY_DOCS, "Contracts/").contains("minutes.txt"));
        // The bytes read from the server must equal the shared file's 3000 bytes.
        assertArrayEquals(bytes, serverBytes("Contracts/minutes.txt"));
    }

    @Test
    public void lockFromTheItemMenuLocksTheFileOnTheServer() throws Exception {
        Activity list = openLibrary("Company Docs");

        rowControl(list.getWindow().getDecorView(), "Welcome.txt", R.id.file_item_drop_down_control_more);
        tap(dialogView(), list.getString(R.string.lock));
        // The expected toast is the success message formatted with the lock action's own label.
        String done = list.getString(R.string.action_succuss, list.getString(R.string.lock));
        AppDriver.idleUntil(() -> done.equals(ShadowToast.getTextOfLatestToast()));
        // A lock value above zero is what the test takes as locked on the server.
        assertTrue(CloudApi.getInstance().getFileInfo("Welcome.txt", COMPANY_DOCS, null).getLock() > 0);
    }

    @Test
    public void aRemarkMentionsTheMemberPickedInTheAtPicker() throws Exception {
        Activity list = openLibrary("Company Docs");

        rowControl(list.getWindow().getDecorView(), "Welcome.txt", R.id.file_item_drop_down_control_remark);
        FileRemarkActivity remarks = AppDriver.follow(list, FileRemarkActivity.class);
        remarks.findViewById(R.id.remark_remind_btn).performClick();
        RemindMemberListActivity picker = AppDriver.follow(remarks, RemindMemberListActivity.class);
        tap(picker.getWindow().getDecorView(), "Bob Builder");
        picker.findViewById(R.id.select_container_member_selected_confirm_btn).performClick();
        // The picker's result is handed back to the remark screen by hand, as the system would on
        // return.
        shadowOf(remarks).receiveResult(picker.getIntent(), Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        remarks.findViewById(R.id.remark_send_btn).performClick();
        // The server keeps the mention in its own markup, which the remark text must contain after
        // sending.
        AppDriver.idleUntil(() -> serverRemarks().contains("]@Bob Builder[/@]"));
    }

    @Test
    public void thePermissionsPickerSetsAMembersRightOnAFolder() throws Exception {
        Activity list = openLibrary("Company Docs");

        rowControl(list.getWindow().getDecorView(), "Contracts", R.id.file_item_drop_down_control_more);
        tap(dialogView(), list.getString(R.string.permissions_setting));
        Intent next = shadowOf(list).getNextStartedActivity();
        Activity picker = Robolectric.buildActivity(PermissionSelectActivity.class, next).setup().get();
        // Carol, a viewer through the Sales department, may not upload here yet.
        AppDriver.tap(picker.getWindow().getDecorView(), "Carol Sales");
        FolderPermissionsActivity rights = AppDriver.follow(picker, FolderPermissionsActivity.class);
        ((CompoundButton) rights.findViewById(R.id.btn_setting_permission_upload)).performClick();
        // Saves the changed upload right; the screen finishing marks the save's end.
        shadowOf(rights).clickMenuItem(R.id.btn_menu_ok);
        AppDriver.idleUntil(rights::isFinishing);

        // DriveServer.await runs the looper until the asynchronous callback answers, then returns
        // its result.
        PermissionListData now = (PermissionListData) DriveServer.await(answer ->
                CloudApi.getInstance().getMemberPermissions(COMPANY_DOCS, 120, "Contracts", answer));
        MemberData carol = now.getMembers().stream().filter(m -> m.getName().equals("Carol Sales")).findFirst().get();
        // Carol's listed rights on Contracts must now include file_upload.
        assertTrue(carol.getPermissions().contains("file_upload"));
    }

    @Test
    public void theShareSheetsLinkEntryOpensTheLinkSettingsWhoseLinkTheServerServes() throws Exception {
        Activity list = openLibrary("Company Docs");

        rowControl(list.getWindow().getDecorView(), "Welcome.txt", R.id.file_item_drop_down_control_share);
        tap(dialogView(), list.getString(R.string.menu_title_share_link));
        LinkSettingActivity settings = AppDriver.follow(list, LinkSettingActivity.class);
        shadowOf(settings).clickMenuItem(R.id.btn_menu_share_link);
        AppDriver.idleUntil(settings::isFinishing);
        ClipboardManager clipboard = (ClipboardManager) settings.getSystemService(Context.CLIPBOARD_SERVICE);
        // The copied link is fetched over plain HTTP; its page must name the file.
        try (InputStream in = new URL(clipboard.getPrimaryClip().getItemAt(0).getText().toString()).openStream()) {
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("Welcome.txt"));
        }
    }

    @Test
    public void theShareSheetOffersColleagueSharingInAnEnterpriseLibraryButNotInThePersonalOne() throws Exception {
        MainViewActivity main = signIn();
        String personal = main.getString(R.string.yk_library_name_personal_library);
        AppDriver.idleUntil(() -> AppDriver.shownText(main.getWindow().getDecorView()).contains(personal));
        // The first mount of the first enterprise group is taken as the personal library.
        int personalMount = MountDataBaseManager.getInstance().getMountsGroupedByEnt().get(0).get(0).getMountId();
        DriveServer.upload(personalMount, "Notes.txt", "my notes".getBytes(StandardCharsets.UTF_8), CloudApi.getInstance().getToken());
        String colleagues = main.getString(R.string.menu_title_send_to_colleagues);

        Activity company = openLibrary(main, "Company Docs");
        rowControl(company.getWindow().getDecorView(), "Welcome.txt", R.id.file_item_drop_down_control_share);
        View companySheet = dialogView();
        // The company sheet must offer colleague sharing.
        assertNotNull(await(() -> shown(companySheet, colleagues)));
        // The sheet and screen are closed so the personal library's sheet becomes the newest
        // dialog.
        ShadowDialog.getLatestDialog().dismiss();
        company.finish();

        Activity mine = openLibrary(main, personal);
        rowControl(mine.getWindow().getDecorView(), "Notes.txt", R.id.file_item_drop_down_control_share);
        View mySheet = dialogView();
        // Waiting for the link entry makes sure the sheet is filled before the missing entry is
        // asserted.
        await(() -> shown(mySheet, mine.getString(R.string.menu_title_share_link)));
        assertNull("colleague sharing offered in " + personal, shown(mySheet, colleagues));
    }

    // ---- the user's steps ----

    static final byte[] KEPT = "#".repeat(40).getBytes(StandardCharsets.UTF_8);
    /**
     * With 40 marked bytes of an interrupted download in Welcome.txt's temp file, sends the file
     * to another app from its item menu; returns the bytes of the file the chooser was given.
     */
    static byte[] sendWelcomeAfterAnInterruptedDownload(MainViewActivity main) throws Exception {
        String hash = CloudApi.getInstance().getFileInfo("Welcome.txt", COMPANY_DOCS, null).getFileHash();
        // The temp file of a download in progress; its parent folder may not exist yet on a fresh
        // run.
        File partial = new File(VelvovikConfig.getTempCacheDir(hash));
        partial.getParentFile().mkdirs();
        // Nothing else of it on the phone (another test may have left its copies).
        new File(VelvovikConfig.getCacheSubdir(hash)).delete();
        new File(VelvovikConfig.getLibraryFilePath(hash, "Welcome.txt")).delete();
        // The marked bytes stand as an interrupted download of 40 bytes.
        Files.write(partial.toPath(), KEPT);
        Activity list = openLibrary(main, "Company Docs");

        rowControl(list.getWindow().getDecorView(), "Welcome.txt", R.id.file_item_drop_down_control_more);
        tap(dialogView(), list.getString(R.string.menu_title_send_to_other_app));
        Intent chooser = await(() -> {
            Intent started = shadowOf(main.getApplication()).getNextStartedActivity();
            return started != null && Intent.ACTION_CHOOSER.equals(started.getAction()) ? started : null;
        });
        // The chooser wraps the send intent; its stream is the file handed to the other app.
        Uri shared = chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("Welcome.txt", shared.getLastPathSegment());
        // The download's progress dialog goes away before the test ends, not in the next one.
        AppDriver.idleUntil(() -> ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
        // The bytes come from the library copy on the phone, the file the chooser points at.
        return Files.readAllBytes(new File(VelvovikConfig.getLibraryFilePath(hash, "Welcome.txt")).toPath());
    }

    /** From here until closed, the app's http requests go through a proxy served by handler. */
    static AutoCloseable throughProxy(HttpHandler handler) throws IOException {
        // Port 0 takes a free port on the loopback address.
        HttpServer proxy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        proxy.createContext("/", handler);
        // A cached pool gives each request its own thread, so handlers that block on latches do
        // not hold up others.
        proxy.setExecutor(Executors.newCachedThreadPool());
        proxy.start();
        ProxySelector before = ProxySelector.getDefault();
        // Only http requests go through the proxy; other schemes connect directly.
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                return List.of("http".equals(uri.getScheme())
                        ? new Proxy(Proxy.Type.HTTP, proxy.getAddress()) : Proxy.NO_PROXY);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        // Closing restores the selector that was in force before and stops the proxy at once.
        return () -> {
            ProxySelector.setDefault(before);
            proxy.stop(0);
        };
    }

    /** The proxy: passes the request on, leaving out the Range header of /dl/ addresses. */
    static void forwardWithoutRange(HttpExchange exchange) throws IOException {
        // A proxied request carries the full URL, so it can be reopened; NO_PROXY keeps it from
        // looping back through this proxy.
        HttpURLConnection out = (HttpURLConnection) exchange.getRequestURI().toURL().openConnection(Proxy.NO_PROXY);
        out.setRequestMethod(exchange.getRequestMethod());
        exchange.getRequestHeaders().forEach((name, values) -> {
            // Range is dropped only for /dl/ addresses; Host and proxy- headers are dropped
            // everywhere.
            boolean dropped = name.equalsIgnoreCase("Range") && exchange.getRequestURI().getPath().startsWith("/dl/");
            if (!dropped && !name.equalsIgnoreCase("Host") && !name.toLowerCase().startsWith("proxy-")) {
                values.forEach(value -> out.addRequestProperty(name, value));
            }
        });
        byte[] body = exchange.getRequestBody().readAllBytes();
        // A body is sent only when the request had one, since setDoOutput can turn a GET into a
        // POST.
        if (body.length > 0) {
            out.setDoOutput(true);
            out.getOutputStream().write(body);
        }
        int code = out.getResponseCode();
        // Codes of 400 and up have their body on the error stream, which may be null; an empty
        // reply is sent then.
        InputStream in = code >= 400 ? out.getErrorStream() : out.getInputStream();
        byte[] reply = in == null ? new byte[0] : in.readAllBytes();
        out.getHeaderFields().forEach((name, values) -> {
            // Transfer-Encoding and Content-Length are left to sendResponseHeaders, which sets
            // them from the reply length.
            if (name != null && !name.equalsIgnoreCase("Transfer-Encoding") && !name.equalsIgnoreCase("Content-Length")) {
                exchange.getResponseHeaders().put(name, values);
            }
        });
        // -1 tells HttpServer there is no body; otherwise the exact length is sent.
        exchange.sendResponseHeaders(code, reply.length == 0 ? -1 : reply.length);
        exchange.getResponseBody().write(reply);
        exchange.close();
    }

    /** The intent as the system hands it on: written to a Parcel and read back. */
    static Intent parcelled(Intent intent) {
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        // Rewinds the parcel before reading, or the read would start past the written data.
        parcel.setDataPosition(0);
        Intent copy = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        return copy;
    }

    /** Signs alice in and taps the library on the Libraries tab; returns its file list screen. */
    static Activity openLibrary(String library) throws Exception {
        // A new sign-in for each call, so each screen starts from the start screen.
        return openLibrary(signIn(), library);
    }

    static MainViewActivity signIn() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Activity start = StartApp.launch(app);
        AppDriver.pointAtServer(start);
        // Always the alice account with its password.
        return AppDriver.signIn(app, start, "alice", "alice123");
    }

    static Activity openLibrary(MainViewActivity main, String library) throws Exception {
        // The library row is tapped once the list view exists, and the started intent must target
        // FileListActivity.
        tap(await(() -> main.findViewById(R.id.library_list_view)), library);
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(FileListActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(FileListActivity.class, next).setup().get();
    }

    /** Opens the row's drop-down and taps its control (share, star, more, recover...). */
    static void rowControl(View screen, String name, int control) throws InterruptedException {
        View row = await(() -> shown(screen, name));
        // Climbs to the row that is the AdapterView's direct child, so the drop-down and controls
        // are found within that row only.
        while (!(row.getParent() instanceof AdapterView)) {
            row = (View) row.getParent();
        }
        row.findViewById(R.id.file_item_dropdown_btn).performClick();
        View button = row.findViewById(control);
        // The control is shown only once the drop-down has opened.
        AppDriver.idleUntil(button::isShown);
        button.performClick();
    }

    /** In the folder picker: the library, then its folder once listed (its sibling's row gone), then OK. */
    static void pickFolder(Activity picker, String library, String folder, String sibling) throws InterruptedException {
        View pickerScreen = picker.getWindow().getDecorView();
        tap(pickerScreen, library);
        tap(pickerScreen, folder);
        // The sibling vanishing shows the folder's own list has replaced the library's root.
        AppDriver.idleUntil(() -> shown(pickerScreen, sibling) == null);
        shadowOf(picker).clickMenuItem(R.id.btn_ok_menu);
    }

    /** Taps the action (move, copy) in the row's item menu; returns the folder picker it opens. */
    static Activity folderPicker(Activity list, String name, int action) throws InterruptedException {
        rowControl(list.getWindow().getDecorView(), name, R.id.file_item_drop_down_control_more);
        tap(dialogView(), list.getString(action));
        // The action's intent is built into the folder picker here.
        Intent next = shadowOf(list).getNextStartedActivity();
        return Robolectric.buildActivity(FolderActivity.class, next).setup().get();
    }

    /** A press and release of the list's "+" button. */
    static void pressAddButton(Activity list) {
        View add = list.findViewById(R.id.filelist_add_btn);
        long now = SystemClock.uptimeMillis();
        // A down and an up 50 ms apart at (5, 5) go through the view's touch handling rather than
        // performClick.
        add.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        add.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 5, 5, 0));
    }

    /** The newest shown dialog's views. */
    static View dialogView() throws InterruptedException {
        Dialog dialog = await(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            // Only a shown dialog counts, so a dismissed one is not returned.
            return d != null && d.isShowing() ? d : null;
        });
        return dialog.getWindow().getDecorView();
    }

    /** Types name into the shown edit dialog, once it is up, and presses its enabled OK. */
    static void typeAndConfirm(String name) throws InterruptedException {
        View view = dialogView();
        View ok = ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE);
        // OK starts disabled with an empty name; waiting for that confirms the dialog is ready
        // before typing.
        AppDriver.idleUntil(() -> !ok.isEnabled());
        ((EditText) view.findViewById(R.id.dialog_edit)).setText(name);
        // Typing must enable OK at once, or the assertion fails.
        assertTrue(ok.isEnabled());
        ok.performClick();
    }

    /** The shown popup window of the activity holding text. */
    static View popupWith(Activity activity, String text) {
        List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(activity.getWindowManager())).getViews();
        // Searches from the newest window down, so the top popup wins when several hold the text.
        for (int i = views.size() - 1; i >= 0; i--) {
            if (shown(views.get(i), text) != null) {
                return views.get(i);
            }
        }
        return null;
    }

    /** Taps the shown view under root with this text: a list's item, or its clickable holder. */
    static void tap(View root, String text) throws InterruptedException {
        View view = await(() -> shown(root, text));
        // Climbs from the text: an item of an adapter list gets an item click with its position,
        // or else the first ancestor with a click listener is clicked.
        for (View v = view; v.getParent() instanceof View; v = (View) v.getParent()) {
            if (v.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) v.getParent();
                int position = list.getPositionForView(v);
                list.performItemClick(v, position, list.getItemIdAtPosition(position));
                return;
            }
            if (v.hasOnClickListeners()) {
                v.performClick();
                return;
            }
        }
        // Reached when neither a list item nor a clickable ancestor holds the text.
        throw new AssertionError("nothing to tap at " + text);
    }

    /** The names the server lists in the library's folder. */
    static List<String> serverNames(int mountId, String folder) {
        List<String> names = new ArrayList<>();
        // A single page of the folder listing from the server; names beyond that page are not
        // seen.
        for (FileItem2 item : CloudApi.getInstance().listFilesPage(mountId, folder).getItems()) {
            names.add(item.getFileName());
        }
        return names;
    }

    /** The remarks the server keeps on Welcome.txt of Company Docs, as it answers them. */
    static String serverRemarks() {
        try {
            // TreeMap sorts the parameters by key, so fullpath, mount_id and token are signed and
            // sent in that order.
            Map<String, String> params = new TreeMap<>(Map.of("token", CloudApi.getInstance().getToken(),
                    "mount_id", String.valueOf(COMPANY_DOCS), "fullpath", "Welcome.txt"));
            // The sign goes first in the query, followed by the sorted parameters, each
            // URL-encoded.
            StringBuilder query = new StringBuilder("sign=" + URLEncoder.encode(AppDriver.sign(params), "UTF-8"));
            for (Map.Entry<String, String> e : params.entrySet()) {
                query.append('&').append(e.getKey()).append('=').append(URLEncoder.encode(e.getValue(), "UTF-8"));
            }
            try (InputStream in = new URL("http://" + DriveServer.host() + "/2/file/remark?" + query).openStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            // Checked exceptions are wrapped so the method can be called inside the waiting
            // lambdas.
            throw new IllegalStateException(e);
        }
    }

    /** The bytes the server serves for the file of Company Docs. */
    static byte[] serverBytes(String path) throws Exception {
        // openFile returns an array whose first element is the download URL.
        String url = CloudApi.getInstance().openFile(COMPANY_DOCS, path, null)[0];
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }

    /** Idles the main looper until the supplier gives something, and returns it. */
    static <T> T await(Supplier<T> found) throws InterruptedException {
        Object[] out = new Object[1];
        // The one-element array keeps the last non-null value for the caller.
        AppDriver.idleUntil(() -> (out[0] = found.get()) != null);
        @SuppressWarnings("unchecked") T t = (T) out[0];
        return t;
    }

    /** The shown text view under view whose text is text, or null. */
    static TextView shown(View view, String text) {
        // Hidden views and their whole subtree are skipped.
        if (!view.isShown()) {
            return null;
        }
        // The text must match exactly; a label that merely contains it does not count.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                // Depth-first: the first match in child order is returned.
                TextView found = shown(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
