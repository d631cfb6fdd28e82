/*
 * Exercises the mount, file and chat database managers, the common-contact store, the database
 * helper's upgrades and the content provider against the DriveServer. Before every test, the
 * @Before method connects and signs in. After every test, the @After method closes both database
 * helpers, clears the chat cipher and drops the API client. Data flows from a CloudApi call into a
 * manager's save or sync method, then back out through its query method. The helper methods then
 * turn the rows into ordered strings for comparison.
 */
package com.velvovik.cloud.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;

import com.velvovik.cloud.DriveServer;
import com.velvovik.cloud.data.Dialog2;
import com.velvovik.cloud.data.DialogMessage;
import com.velvovik.cloud.data.FileItem2;
import com.velvovik.cloud.data.LibraryMember;
import com.velvovik.cloud.data.MemberData;
import com.velvovik.cloud.database.DatabaseContract.FileState;
import com.velvovik.cloud.database.DatabaseHelper;
import com.velvovik.cloud.progress.FileLoader;
import com.velvovik.cloud.util.CloudApi;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class DataBaseManagersTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final MountDataBaseManager mounts = MountDataBaseManager.getInstance();
    private final FileDataBaseManager files = FileDataBaseManager.getInstance();
    private final ChatDataBaseManager chat = ChatDataBaseManager.getInstance();
    /**
     * Base HTTP address of the server; the dialog, message and file endpoints are built on it.
     */
    private String chatUrl;

    @Before
    public void signIn() throws Exception {
        String host = DriveServer.host();
        chatUrl = "http://" + host;
        // Sign-in comes after connect so it goes to that host.
        DriveServer.connect(context, host);
        DriveServer.signIn(context, "alice", "alice123");
    }

    @After
    public void closeDatabases() {
        // Both DatabaseHelper classes are closed, and they are written with full names because
        // their simple names clash.
        com.velvovik.cloud.database.DatabaseHelper.closeAll();
        com.velvovik.library.db.DatabaseHelper.closeAll();
        chat.clearCipher();
        CloudApi.clearInstance();
    }

    @Test
    public void theSignInStoresTheLibrariesAndTheirEnterprise() {
        assertEquals(true, CloudApi.getInstance().initAccount());

        // Each string is mount id, library name and org type. Only 120 comes back as an enterprise
        // id, since the personal library carries enterprise id 0 in the server's list while 125
        // and 127 share 120.
        assertEquals(List.of("104 Personal library 20", "125 Company Docs 0", "127 Engineering 0"), mountNames());
        assertEquals(List.of(120), mounts.getEntIds());
    }

    @Test
    public void aLaterSyncRewritesChangedLibrariesAndDeletesTheOnesNoLongerListed() {
        mounts.syncMounts(CloudApi.getInstance().getMountInfo().getMembers());
        ArrayList<LibraryMember> later = CloudApi.getInstance().getMountInfo().getMembers();
        // The later list drops the third library (127) and renames the second, so the second sync
        // must rewrite 125 in place and delete 127.
        later.remove(2);
        later.get(1).setLibraryName("Company Docs 2");
        mounts.syncMounts(later);

        assertEquals(List.of("104 Personal library 20", "125 Company Docs 2 0"), mountNames());
    }

    @Test
    public void aFoldersListIsStoredAndReadBackForTheFileScreen() throws Exception {
        // load goes through FileLoader, not the manager directly. Each string is path, dir flag
        // and size: folders end in a slash and have size 0.
        assertEquals(List.of("Contracts/ 1 0", "Designs/ 1 0", "Welcome.txt 0 90"), fileNames(load("")));
    }

    @Test
    public void aListingDeletesWhatIsGoneButNotAFileBeingUploaded() throws Exception {
        ArrayList<FileItem2> listed = CloudApi.getInstance().listFilesPage(125, "").getItems();
        files.addFileList(new ArrayList<>(listed), 125, "", false);
        // Welcome.txt is marked as uploading, and then a listing holding only Contracts/ is
        // stored. The delete pass must remove Designs/ but keep the uploading file.
        files.setStatus(125, "Welcome.txt", FileState.UPLOADING);
        files.addFileList(new ArrayList<>(listed.subList(0, 1)), 125, "", false);

        assertEquals(List.of("Contracts/ 1 0", "Welcome.txt 0 90"), fileNames(files.getFilesFromPath("", 125, true)));
    }

    @Test
    public void anOlderListingChangesAFolderButNotAFile() throws Exception {
        ArrayList<FileItem2> listed = CloudApi.getInstance().listFilesPage(125, "").getItems();
        files.addFileList(new ArrayList<>(listed), 125, "", false);
        // Every item is made one unit older, one byte larger and given a changed hash before being
        // stored again. In the expected rows the folders take the new size (0 to 1), while the
        // file keeps 90 rather than 91.
        for (FileItem2 item : listed) {
            item.setLastDateline(item.getLastDateline() - 1);
            item.setFileSize(item.getFileSize() + 1);
            item.setFileHash(item.getFileHash() + "x");
        }
        files.addFileList(listed, 125, "", false);

        assertEquals(List.of("Contracts/ 1 1", "Designs/ 1 1", "Welcome.txt 0 90"), fileNames(files.getFilesFromPath("", 125, false)));
    }

    @Test
    public void theDialogsAndADialogsMessagesAreStoredAndReadBack() throws Exception {
        // initAccount and the share put a message on the server before the dialog list is fetched,
        // so three dialogs come back.
        CloudApi.getInstance().initAccount();
        share("the contract");
        chat.insertDialogs(CloudApi.getInstance().getDialogList(chatUrl + "/dialogs2", 0).getDialogs());
        assertEquals(List.of("private:1&2&120 private", "remind:1 remind", "sys:1 sys"), dialogNames());

        String id = "private:1&2&120";
        // end is the current time. It is the upper bound of the history fetch and of the range
        // combineDialogPieces joins, which starts at 0.
        long end = System.currentTimeMillis();
        ArrayList<DialogMessage> history = CloudApi.getInstance()
                .getFileChanges(chatUrl + "/dialog/" + id + "/message", id, end, 50, "up", true).getItems();
        // Sorting before taking the contents fixes the order that the read-back must match.
        chat.sortMessages(history);
        List<String> sent = contents(history);
        chat.saveMessagesAndUpdateDialog(history, id);
        chat.combineDialogPieces(id, 0, end);

        assertTrue(sent.contains("the contract"));
        assertEquals(sent, contents(chat.getDialogMessages(id)));
    }

    @Test
    public void aHistoryPageWithNoStoredRangeIsReadBackOnce() throws Exception {
        CloudApi.getInstance().initAccount();
        share("the contract");
        chat.insertDialogs(CloudApi.getInstance().getDialogList(chatUrl + "/dialogs2", 0).getDialogs());
        String id = "private:1&2&120";
        ArrayList<DialogMessage> history = CloudApi.getInstance()
                .getFileChanges(chatUrl + "/dialog/" + id + "/message", id, System.currentTimeMillis(), 50, "up", true).getItems();
        chat.sortMessages(history);
        List<String> sent = contents(history);
        chat.saveMessagesAndUpdateDialog(history, id);

        // loadHistoryMessages fills the list it is given. No combineDialogPieces call is made
        // here, yet the saved page must come back once, equal to the sent list and with no
        // duplicates.
        ArrayList<DialogMessage> loaded = new ArrayList<>();
        chat.loadHistoryMessages(loaded, id, 0);
        assertTrue(sent.contains("the contract"));
        assertEquals(sent, contents(loaded));
    }

    @Test
    public void aSavedCommonContactIsReadBackWithItsTitle() {
        MemberData member = new MemberData();
        member.setEntId(120);
        member.setMemberId(2);
        member.setName("Bob");
        member.setMemberTitle("Designer");
        member.setMemberLetter("B");
        // One member of enterprise 120 is saved. Reading back by that enterprise id must keep the
        // title and the letter.
        CommonContactStore.getInstance().saveCommonContacts(new ArrayList<>(List.of(member)));

        MemberData read = CommonContactStore.getInstance().getCommonContacts(120).get(0);
        assertEquals("Designer B", read.getMemberTitle() + " " + read.getMemberLetter());
    }

    @Test
    public void olderProviderMemberAndCompareDatabasesAreUpgradedToTheColumnsTheirQueriesRead() {
        // Each file gets only its older tables and a version number. Opening it through
        // DatabaseHelper with version 8 or 9 must leave the columns that the assertions below look
        // for.
        olderDatabase("v6-provider.db", 6, "CREATE TABLE netinfo (_id INTEGER PRIMARY KEY, uri TEXT, error_description VARCHAR[200])");
        olderDatabase("v2-provider.db", 2, "CREATE TABLE netinfo (_id INTEGER PRIMARY KEY, uri TEXT)",
                "CREATE TABLE account (_id INTEGER PRIMARY KEY, domain TEXT, name TEXT, account_id TEXT)",
                "INSERT INTO account VALUES (1, 'velvovik.test', 'alice', '7')");
        olderDatabase("v7-member.db", 7, "CREATE TABLE contact_member (_id INTEGER PRIMARY KEY, name TEXT)",
                "CREATE TABLE contact_member_in_library (_id INTEGER PRIMARY KEY)",
                "CREATE TABLE contact_group (_id INTEGER PRIMARY KEY)");
        olderDatabase("v6-member.db", 6, "CREATE TABLE contact_member (_id INTEGER PRIMARY KEY, name TEXT)");
        olderDatabase("v5-compare.db", 5, "CREATE TABLE compare_sync (path TEXT PRIMARY KEY, type INTEGER, property TEXT)");

        SQLiteDatabase provider6 = new DatabaseHelper(context, "v6-provider.db", 8).getWritableDatabase();
        assertTrue(columns(provider6, "netinfo").containsAll(List.of("dialogid", "entid")));
        SQLiteDatabase provider2 = new DatabaseHelper(context, "v2-provider.db", 8).getWritableDatabase();
        // The version 2 file lacks more than the version 6 one, so file_version, createdateline
        // and error_description must be added too.
        assertTrue(columns(provider2, "netinfo").containsAll(List.of("file_version", "createdateline", "error_description", "dialogid", "entid")));
        // The account row written before the upgrade must still be there after it.
        try (Cursor account = provider2.rawQuery("SELECT name, account_id FROM account", null)) {
            assertTrue(account.moveToFirst());
            assertEquals("alice 7", account.getString(0) + " " + account.getString(1));
        }
        SQLiteDatabase member = new DatabaseHelper(context, "v7-member.db", 9).getWritableDatabase();
        assertTrue(columns(member, "contact_member").contains("outid"));
        assertTrue(columns(member, "contact_member_in_library").contains("roleids"));
        assertTrue(columns(member, "contact_group").contains("child"));
        // common_contact did not exist in the version 7 file, so a non-empty column list shows it
        // was created.
        assertTrue(columns(member, "common_contact").size() > 0);
        assertTrue(columns(new DatabaseHelper(context, "v6-member.db", 9).getWritableDatabase(), "contact_member").contains("outid"));
        assertTrue(columns(new DatabaseHelper(context, "v5-compare.db", 8).getWritableDatabase(), "compare_sync").contains("favorites"));
    }

    @Test
    public void anAccountRowInsertedThroughTheProviderIsFoundAtTheReturnedAddress() {
        ContentValues values = new ContentValues();
        values.put("domain", "velvovik.test");
        values.put("name", "alice");
        // insert returns the new row's address, and that address is queried directly.
        Uri row = context.getContentResolver().insert(Uri.parse("content://com.velvovik.cloud.downloadprovider/account"), values);
        try (Cursor read = context.getContentResolver().query(row, new String[]{"name"}, null, null, null)) {
            assertTrue(read.moveToFirst());
            assertEquals("alice", read.getString(0));
        }
    }

    /** A database file left by an older version of the app: the given statements, then its version. */
    private void olderDatabase(String name, int version, String... statements) {
        // Mode 0 and no cursor factory. The version is set before close, so the next open sees the
        // file as that old version.
        SQLiteDatabase db = context.openOrCreateDatabase(name, 0, null);
        for (String statement : statements) {
            db.execSQL(statement);
        }
        db.setVersion(version);
        db.close();
    }

    private static List<String> columns(SQLiteDatabase db, String table) {
        List<String> names = new ArrayList<>();
        try (Cursor info = db.rawQuery("PRAGMA table_info(" + table + ")", null)) {
            while (info.moveToNext()) {
                names.add(info.getString(1));
            }
        }
        return names;
    }

    @Test
    public void theDialogsOfAnEnterpriseTheUserHasLeftAreNotShown() throws Exception {
        CloudApi.getInstance().initAccount();
        share("the design");
        chat.insertDialogs(CloudApi.getInstance().getDialogList(chatUrl + "/dialogs2", 0).getDialogs());
        // Syncing an empty enterprise list removes enterprise 120, and with it the private dialog,
        // from what getChatDialogs returns.
        mounts.syncEnts(new ArrayList<>());

        assertEquals(List.of("remind:1 remind", "sys:1 sys"), dialogNames());
    }

    /** Alice shares a file with Bob, as the file-permission screen does through SocketIOManager. */
    private void share(String text) throws Exception {
        // await hands the callback to the call and returns what it delivers. The share goes to
        // member 2 in enterprise 120, with two empty JSON arrays.
        DriveServer.await(callback -> CloudApi.getInstance().sendShareMessage(120, chatUrl + "/file",
                new ArrayList<>(List.of(2)), "[]", "[]", text, "", callback));
    }

    private List<String> dialogNames() {
        List<String> names = new ArrayList<>();
        for (Dialog2 dialog : chat.getChatDialogs()) {
            names.add(dialog.getId() + " " + dialog.getType());
        }
        // Sorted so the assertions do not depend on the store's order.
        Collections.sort(names);
        return names;
    }

    private static List<String> contents(List<DialogMessage> messages) {
        List<String> contents = new ArrayList<>();
        for (DialogMessage message : messages) {
            contents.add(message.getContent());
        }
        return contents;
    }

    private List<String> mountNames() {
        List<String> names = new ArrayList<>();
        for (LibraryMember m : mounts.queryMounts(null, null)) {
            names.add(m.getMountId() + " " + m.getLibraryName() + " " + m.getOrgType());
        }
        return names;
    }

    private static List<String> fileNames(List<FileItem2> items) {
        List<String> names = new ArrayList<>();
        for (FileItem2 f : items) {
            names.add(f.getFullPath() + " " + f.getDirFlag() + " " + f.getFileSize());
        }
        return names;
    }

    /** The file screen's load of a folder: what is stored, then the server's list stored and read back. */
    private List<FileItem2> load(String path) throws Exception {
        // The reference stays null until the server's list, an error or a network failure arrives.
        // The last two set an empty list, so the wait ends and the check fails on contents.
        // onItems and onTimeout leave it unset, so stored items alone never end the wait.
        AtomicReference<List<FileItem2>> listed = new AtomicReference<>();
        FileLoader.getInstance().loadChildren(context, path, 125, 0, new FileLoader.LoadCallback() {
            public void onItems(ArrayList<FileItem2> items) {
            }

            public void onNetworkUnavailable() {
                listed.set(List.of());
            }

            public void onList(ArrayList<FileItem2> items, String p, int id) {
                listed.set(items);
            }

            public void onTimeout() {
            }

            public void onError(int code, String message) {
                listed.set(List.of());
            }
        });
        // Up to 1500 rounds of idling the main looper plus a 20 ms sleep (about 30 seconds) let
        // main-thread callbacks run. If none arrives, null is returned.
        for (int i = 0; i < 1500 && listed.get() == null; i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return listed.get();
    }
}
