/*
 * Hands out one SQLiteOpenHelper per database file and builds or migrates each file's schema. Each
 * getter creates its helper lazily with double-checked locking on the class. Helpers for databases
 * kept per member are cached in SparseArrays keyed by member id. onCreate and onUpgrade are shared
 * by all these files, so they choose what to run by which known file name appears in the database
 * path. closeAll closes each cached helper under the lock that its manager class exposes, then
 * nulls the reference so that the next getter call opens a fresh one.
 */
package com.velvovik.cloud.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.SparseArray;

import com.velvovik.cloud.VelvovikConfig;
import com.velvovik.cloud.manager.CommonContactStore;
import com.velvovik.cloud.manager.ChatDataBaseManager;
import com.velvovik.cloud.manager.MountDataBaseManager;
import com.velvovik.cloud.manager.TransferDao;
import com.velvovik.cloud.manager.UserLockHolder;
import com.velvovik.library.util.AppLog;

public class DatabaseHelper extends SQLiteOpenHelper {
    /**
     * Shared provider.db helper. It is volatile so that the first null check in getProvider, which
     * runs outside the lock, sees a fully built instance.
     */
    private static volatile DatabaseHelper providerHelper;
    /**
     * Compare-database helpers keyed by member id. The map is created on first use and set back to
     * null by closeAll.
     */
    private static volatile SparseArray<DatabaseHelper>compareHelpers;
    /**
     * Dialog message helpers keyed by member id, created and reset the same way as compareHelpers.
     */
    private static volatile SparseArray<DatabaseHelper>dialogMessageHelpers;
    /**
     * Shared file_sync.db helper, whose file name carries the global prefix from VelvovikConfig.
     */
    private static volatile DatabaseHelper fileSyncHelper;
    /**
     * Closed and cleared by closeAll while it holds the ChatDataBaseManager lock.
     */
    private static volatile DatabaseHelper sharedHelper;
    private static volatile DatabaseHelper memberHelper;
    private static volatile DatabaseHelper mountsHelper;

    /**
     * Returns the one provider.db helper and creates it at schema version 8 on the first call.
     * Once it exists, the context passed in later calls is ignored.
     */
    public static DatabaseHelper getProvider(Context context) {
        if (providerHelper == null) {
            synchronized (DatabaseHelper.class) {
                // Checked again inside the lock, so two threads that both saw null outside the
                // lock build only one helper.
                if (providerHelper== null)
                providerHelper= new DatabaseHelper(context, "provider.db", null, 8);
            }
        }
        return providerHelper;
    }

    /**
     * Returns the helper for one member's dialog message database at version 2. Its file name is
     * the member's database prefix followed by dialogmessage.db. Later calls with the same id
     * return the cached instance.
     */
    public static DatabaseHelper getDialogMessage(Context context, int memberId) {
        // The map is created under the class lock first, so that the per-id lookup below always
        // has a map to read.
        if (dialogMessageHelpers == null) {
            synchronized (DatabaseHelper.class) {
                if (dialogMessageHelpers == null) {
                    dialogMessageHelpers = new SparseArray<>();
                }
            }
        }

        if (dialogMessageHelpers.get(memberId) == null) {
            synchronized (DatabaseHelper.class) {
                // The lookup is repeated inside the lock, so two threads asking for the same new
                // member id store only one helper.
                if (dialogMessageHelpers.get(memberId) == null) {
                    dialogMessageHelpers.put(
                            memberId,
                            new DatabaseHelper(
                                    context,
                                    VelvovikConfig.getUserDatabasePrefix(memberId) + "dialogmessage.db",
                                    2
                            )
                    );
                }
            }
        }

        // The map is read again instead of keeping a local reference, so the caller gets whatever
        // instance is stored, including one put there by another thread.
        return dialogMessageHelpers.get(memberId);
    }

    /**
     * Works like getDialogMessage, but the file is the member prefix followed by compare.db, at
     * version 8. onCreate and onUpgrade recognise this file by that suffix.
     */
    public static DatabaseHelper getCompare(Context context, int memberId) {
        if (compareHelpers == null) {
            synchronized (DatabaseHelper.class) {
                if (compareHelpers == null) {
                    compareHelpers = new SparseArray<>();
                }
            }
        }

        if (compareHelpers.get(memberId) == null) {
            synchronized (DatabaseHelper.class) {
                if (compareHelpers.get(memberId) == null) {
                    compareHelpers.put(
                            memberId,
                            new DatabaseHelper(
                                    context,
                                    VelvovikConfig.getUserDatabasePrefix(memberId) + "compare.db",
                                    8
                            )
                    );
                }
            }
        }

        return compareHelpers.get(memberId);
    }

    /**
     * Returns the shared file_sync.db helper at version 2. The name uses the global prefix, not a
     * per-member one.
     */
    public static DatabaseHelper getFileSync(Context context){
        if (fileSyncHelper == null) {
            synchronized (DatabaseHelper.class) {
                if (fileSyncHelper== null) {
                    fileSyncHelper= new DatabaseHelper(
                            context,
                            VelvovikConfig.getDatabasePrefix() + "file_sync.db",
                            2
                    );
                }
            }
        }
        return fileSyncHelper;
    }

    /**
     * Returns the shared mounts3.db helper at version 24. Opening a file stored at a lower version
     * runs the mounts branch of onUpgrade.
     */
    public static DatabaseHelper getMounts(Context context){
        if (mountsHelper == null) {
            synchronized (DatabaseHelper.class) {
                if (mountsHelper== null) {
                    mountsHelper= new DatabaseHelper(
                            context,
                            VelvovikConfig.getDatabasePrefix()+"mounts3.db",
                            24
                    );
                }
            }
        }
        return mountsHelper;
    }

    /**
     * Returns the shared member.db helper at version 9, which the member branch of onUpgrade
     * upgrades to.
     */
    public static DatabaseHelper getMember(Context context){
        if (memberHelper == null) {
            synchronized (DatabaseHelper.class) {
                if (memberHelper== null) {
                    memberHelper= new DatabaseHelper(
                            context,
                            VelvovikConfig.getDatabasePrefix() + "member.db",
                            9
                    );
                }
            }
        }
        return memberHelper;
    }

    /**
     * Passes a null cursor factory, so queries use the default cursor.
     */
    private DatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    /**
     * This constructor is public, so code can open a helper for any name and version. Such helpers
     * are not cached here and closeAll never closes them.
     */
    public DatabaseHelper(Context context, String name, int version) {
        this(context, name, null, version);
    }

    /**
     * SQLiteOpenHelper calls this only when the file has no schema version yet. The tables are
     * chosen by which known name the full path contains, with compare.db checked first. A path
     * that matches none of the names gets no tables.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        AppLog.logWarn("DataBaseHelper", "onCreate");

        String path =  db.getPath();
        // A compare file gets compare_share, compare_version and compare_sync.
        if(path.contains("compare.db")){//资料比较
            createCompareTables(db);
        }else if(path.contains("file_sync.db")){
            createFileSyncTable(db);
        }else if(path.contains("mounts3.db")){//库,企业
            createCompareMountsTable(db);
            createCompareMountsRelativeTable(db);
            createCompareEntTable(db);
            createCompareShortCutsTable(db);
            createMemberFolderPermissionTables(db);
        }else if(path.contains("provider.db")){
            // netinfo is created with every column the provider upgrades add, up to entid.
            createProviderTables(db);
        }else if(path.contains("member.db")){
            // A fresh member file gets all six contact tables, with outid, roleids and child
            // already present.
            createContactMemberTable(db);
            createContactGroupTable(db);
            createContactMemberInGroupTable(db);
            createContactMemberInLibraryTable(db);
            createContactGroupInLibraryTable(db);
            createCommonContactTable(db);
        }else if (path.contains("dialogmessage.db")) {
            // A dialog message file holds only compare_sync, and it is created with the favorites
            // column.
            createCompareSyncTable(db);
        }

    }

    /**
     * Runs when the stored version is lower than the one given to the constructor. Each file
     * matches exact pairs of old and new version. A pair with no branch changes nothing, yet
     * SQLiteOpenHelper still records the new version afterwards.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        String path =  db.getPath();
        if(path.contains("provider.db")){//downloadprovider
            // From version 2 the account table is rebuilt first, then file_version and
            // createdateline are added. From 3 the rebuild is skipped, and from 4 only
            // createdateline is missing.
            if (oldVersion == 2 && newVersion == 5) {
                rebuildAccountTable(db);
                addNetinfoFileVersion(db);
                addCreateDateline(db);
            }else if(oldVersion == 4 && newVersion == 5){
                addCreateDateline(db);
            }else if(oldVersion == 3 && newVersion == 5){
                addNetinfoFileVersion(db);
                addCreateDateline(db);
            }else if(oldVersion == 5 && newVersion == 6){
                addErrorDescription(db);
            }else if(oldVersion == 6 && newVersion == 7){
                addDialogId(db);
            }else if(oldVersion == 5 && newVersion == 8){
                addErrorDescription(db);
                addDialogId(db);
                addEntId(db);
            }else if(oldVersion == 7 && newVersion == 8){
                addEntId(db);
            }else if(oldVersion == 6 && newVersion == 8){
                addDialogId(db);
                addEntId(db);
            }else if(oldVersion >= 2 && oldVersion < 5 && newVersion == 8){
                // A column that is already there fails alone, since each step swallows its error.
                if (oldVersion == 2) {
                    rebuildAccountTable(db);
                }
                // For example, from 4 file_version is already present, so its ALTER fails and is
                // swallowed. createdateline, error_description, dialogid and entid are still
                // added.
                addNetinfoFileVersion(db);
                addCreateDateline(db);
                addErrorDescription(db);
                addDialogId(db);
                addEntId(db);
            }
        }else if(path.contains("compare.db")){//资料比较
            // From 2 to 5 this adds type, then file_url and photo_dateline, then property. From 3
            // only the last two steps run.
            if (oldVersion == 2 && newVersion == 5) {
                addTypeColumn(db);
                addFileUrlAndPhotoDateline(db);
                addPropertyColumn(db);
            }else if(oldVersion == 4 && newVersion == 5){
                addPropertyColumn(db);
            }else if (oldVersion == 6 && newVersion == 7) {
                // The table is dropped and rebuilt with type, file_url, photo_dateline and
                // property but without favorites, which is why the 7-to-8 step adds favorites
                // separately.
                recreateCompareSync(db);
            }else if(oldVersion == 3 && newVersion == 5){
                addFileUrlAndPhotoDateline(db);
                addPropertyColumn(db);
            }else if(oldVersion == 5 && newVersion == 7){
                recreateCompareSync(db);
            }else if(oldVersion == 7 && newVersion == 8){
                addFavoritesColumn(db);
            }else if(oldVersion <= 6 && newVersion == 8){
                // The rebuilt table already has the columns that versions 3 to 5 added.
                recreateCompareSync(db);
                // Must run after recreateCompareSync, because the rebuilt table does not have
                // favorites and an earlier ALTER would be lost when the table is dropped.
                addFavoritesColumn(db);
            }
        }else if(path.contains("mounts3.db")){//库
            // Apart from addCompareMountsAndEntColumns, these mounts helpers catch nothing. A
            // failing ALTER therefore throws out of onUpgrade, and SQLiteOpenHelper rolls back the
            // whole upgrade and keeps the old version.
            if(oldVersion == 8 && newVersion == 20){
                addCompareMountsAndEntColumns(db);
                addMemberInitColumns(db);
                addEntMemberInitFlag(db);
                addEntSuperAdmin(db);
                addOwnMemberColumns(db);
                addRoleIdsColumn(db);
                addEntMemberCount(db);
                addStoragePoint(db);
                addEntState(db);
                addProductId(db);
                addTrialAndExpired(db);

                // This CREATE has no try block, so if compare_short_cuts already exists it throws
                // and rolls back all the column changes above.
                createCompareShortCutsTable(db);
            }else if(oldVersion == 18 && newVersion == 20){
                addProductId(db);
                addTrialAndExpired(db);
            }else if(oldVersion == 18 && newVersion == 19){
                addProductId(db);
            }else if(oldVersion == 19 && newVersion == 20){
                addTrialAndExpired(db);
            }else if(oldVersion == 20 && newVersion == 22){
                // Two-step jumps run the single-step helpers in version order. For example, 20 to
                // 22 runs the 20-to-21 step and then the 21-to-22 step.
                addStorageEthernet(db);
                addSuperMemberId(db);
            }else if(oldVersion == 20 && newVersion == 21){
                addStorageEthernet(db);
            }else if(oldVersion == 21 && newVersion == 22){
                addSuperMemberId(db);
            }else if(oldVersion == 22 && newVersion == 23){
                addHistoryLimit(db);
            }else if(oldVersion == 23 && newVersion == 24){
                addMemberEmailAndAccount(db);
            }else if(oldVersion == 20 && newVersion == 24){
                addStorageEthernet(db);
                addSuperMemberId(db);
                addHistoryLimit(db);
                addMemberEmailAndAccount(db);
            }else if(oldVersion == 21 && newVersion == 24){
                addSuperMemberId(db);
                addHistoryLimit(db);
                addMemberEmailAndAccount(db);
            }else if(oldVersion == 22 && newVersion == 24){
                addHistoryLimit(db);
                addMemberEmailAndAccount(db);
            }
        }else if(path.contains("member.db")) {
            // Any version below 7 gets all the contact tables except contact_member, which
            // onCreate makes and which is assumed to already exist; it only gets its outid
            // column. createContactGroupTable already includes the child column.
            if (oldVersion < 7 && newVersion == 9) {
                addContactMemberOutId(db);
                createContactGroupTable(db);
                createContactMemberInGroupTable(db);
                createContactMemberInLibraryTable(db);
                createContactGroupInLibraryTable(db);
                createCommonContactTable(db);
            }else if(oldVersion == 7 && newVersion == 8){
                // Version 8 differs from 7 only by contact_member.outid.
                addContactMemberOutId(db);
            }else if(oldVersion == 7 && newVersion == 9){
                addContactMemberOutId(db);
                // Adds roleids to contact_member_in_library and child to contact_group.
                // common_contact is then created because the 7-to-8 step never creates it.
                upgradeMember8to9(db);
                createCommonContactTable(db);
            }else if(oldVersion == 8 && newVersion == 9){
                upgradeMember8to9(db);
                createCommonContactTable(db);
            }
        }else if(path.contains("file_sync.db")) {//互传
            if(oldVersion == 1 && newVersion == 2){
               // Adds dateline to file_sync. createFileSyncTable already includes it for new
               // files.
               addFileSyncDateline(db);
            }
        }else if(path.contains("dialogmessage.db")) {
            if(oldVersion == 1 && newVersion == 2){
                // Adds favorites to compare_sync in a dialog message file created at version 1.
                addFavoritesColumnOnce(db);
            }
        }
    }


    /**
     * A duplicate-column error is caught and printed, so running this step on a table that already
     * has type leaves it as it is.
     */
    void addTypeColumn(SQLiteDatabase db){
        try {
            String sql = "ALTER TABLE compare_sync ADD COLUMN type INTEGER default 0;";
            db.execSQL(sql);
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
    }

    void addFileUrlAndPhotoDateline(SQLiteDatabase db){
        try {
            // Both ALTERs share one try block. If file_url already exists, the first throws and
            // photo_dateline is never added either.
            String sql = "ALTER TABLE compare_sync ADD COLUMN file_url varchar[1000];";
            db.execSQL(sql);
            sql = "ALTER TABLE compare_sync ADD COLUMN photo_dateline bigint;";
            db.execSQL(sql);
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
    }

    /**
     * property is added as varchar[300], while the rebuilt table in recreateCompareSync declares
     * it as varchar[400]. SQLite does not enforce either length.
     */
    void addPropertyColumn(SQLiteDatabase db){
        try {
            String sql = "ALTER TABLE compare_sync ADD COLUMN property varchar[300];";
            db.execSQL(sql);
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes every row of compare_sync before building the new layout. If the table is missing,
     * the DROP throws, the catch prints it, and no table is created.
     */
    void recreateCompareSync(SQLiteDatabase db){
        try {
            String sql = "DROP TABLE compare_sync;";
            db.execSQL(sql);

            sql = "CREATE TABLE compare_sync(" +
                    "path varchar[1000] COLLATE NOCASE," +
                    "parent varchar[1000] COLLATE NOCASE," +
                    "filename varchar[40]," +
                    "dir  int, " +
                    "filehash char[40]," +
                    "filesize bigint," +
                    "uuidhash char[40]," +
                    "lasttime bigint," +
                    "lastid int," +
                    "lastname varchar[50]," +
                    "creatortime bigint," +
                    "creatorid int," +
                    "creatorname varchar[50]," +
                    "lock int," +
                    "locktime bigint," +
                    "lockid int," +
                    "lockname varchar[50]," +
                    "status int," +
                    "version int," +
                    "diskversion int," +
                    "actlast bigint," +
                    "share int," +
                    "publish INTEGER default 0," +
                    "type INTEGER default 0," +
                    "file_url varchar[1000]," +
                    "photo_dateline bigint," +
                    "property varchar[400],"+
                    "PRIMARY KEY (path));";

            db.execSQL(sql);
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Only delegates. The step runs once because a second ALTER fails on the duplicate column and
     * addFavoritesColumn catches the error.
     */
    void addFavoritesColumnOnce(SQLiteDatabase db) {
        addFavoritesColumn(db);
    }

    /**
     * Shared by the compare and dialog message upgrades, since both files hold a compare_sync
     * table.
     */
    void addFavoritesColumn(SQLiteDatabase db){
        try {
            String sql = "ALTER TABLE compare_sync ADD COLUMN favorites varchar[400];";
            db.execSQL(sql);
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
    }

    void addNetinfoFileVersion(SQLiteDatabase db){
        try {
            String sql = "ALTER TABLE netinfo ADD COLUMN file_version TEXT;";
            db.execSQL(sql);
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
    }

    void addCreateDateline(SQLiteDatabase db){
        try {
            // Rows that already exist get 0 for createdateline through the column default.
            String sql = "ALTER TABLE netinfo ADD COLUMN createdateline BIGINT default 0;";
            db.execSQL(sql);
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
    }

    void addErrorDescription(SQLiteDatabase db){
        try {
            String sql = "ALTER TABLE netinfo ADD COLUMN error_description VARCHAR[200];";
            db.execSQL(sql);
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
    }

    void addDialogId(SQLiteDatabase db){
        try {
            String sql = "ALTER TABLE netinfo ADD COLUMN dialogid VARCHAR[50];";
            db.execSQL(sql);
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
    }

    void addEntId(SQLiteDatabase db){
        try {
            // Rows that already exist get entid 0 through the default.
            String sql = "ALTER TABLE netinfo ADD COLUMN entid int default 0;";
            db.execSQL(sql);
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies account through account_backup and recreates it with the four columns _id, domain,
     * name and account_id, declared without types or constraints. Errors are swallowed without
     * logging. If one step fails, the later steps are skipped and the upgrade goes on.
     */
    void rebuildAccountTable(SQLiteDatabase db){
        try {
            String sql = "CREATE TABLE account_backup(_id,domain,name,account_id); ";
            db.execSQL(sql);

            // The copy has to come before the DROP, or the rows would be lost.
            sql = "INSERT INTO account_backup SELECT _id,domain,name,account_id FROM account; ";
            db.execSQL(sql);

            sql = "DROP TABLE account; ";
            db.execSQL(sql);

            sql = "CREATE TABLE account(_id,domain,name,account_id); ";
            db.execSQL(sql);

            sql = "INSERT INTO account SELECT _id,domain,name,account_id FROM account_backup; ";
            db.execSQL(sql);

            sql = "DROP TABLE account_backup;";
            db.execSQL(sql);
        } catch (SQLiteException e) {

        }
    }

    void addFileSyncDateline(SQLiteDatabase db){
        try {
            String sql = "ALTER TABLE file_sync ADD COLUMN dateline bigint;";
            db.execSQL(sql);
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
    }

    /**
     * uripath is the primary key, so each file_sync row stands for one distinct uripath string.
     */
    private void createFileSyncTable(SQLiteDatabase db){
        try {
            String sql = "CREATE TABLE file_sync(" +
                    "uripath varchar[500]," +
                    "member_id int," +
                    "mount_id int," +
                    "path varchar[50]," +
                    "filedate char[40]," +
                    "filesize bigint," +
                    "status int," +
                    "dateline bigint," +
                    "PRIMARY KEY (uripath));";
            db.execSQL(sql);
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
    }

    /**
     * 创建资料比较的表
     *
     * @param db
     */
    private void createCompareTables(SQLiteDatabase db) {
        // All three tables share one try block that prints nothing. If compare_share already
        // exists, compare_version and compare_sync are never created. This block also catches
        // errors thrown by createCompareSyncTable, which has no catch of its own.
        try {
            String sql = "CREATE TABLE compare_share(" +
                    "path varchar[1000] COLLATE NOCASE," +
                    "dirdir int," +
                    " type int," +
                    "local int," +
                    "org int," +
                    "PRIMARY KEY (path));";
            db.execSQL(sql);

            sql = "CREATE TABLE compare_version(" +
                    "path varchar[1000] COLLATE NOCASE," +
                    "versionversion int," +
                    "dateline bigint," +
                    "changekey char[40]," +
                    "local int," +
                    "org int," +
                    "synctype int,"+
                    "PRIMARY KEY (path));";
            db.execSQL(sql);

            createCompareSyncTable(db);
        } catch (SQLiteException e) {

        }
    }

    /**
     * Has no try block. When onCreate calls it directly for a dialog message file, a failure
     * propagates to SQLiteOpenHelper. The layout matches recreateCompareSync plus favorites.
     */
    private void createCompareSyncTable(SQLiteDatabase db){
        String sql = "CREATE TABLE compare_sync(" +
                            "path varchar[1000] COLLATE NOCASE," +
                            "parent varchar[1000] COLLATE NOCASE," +
                            "filename varchar[40]," +
                            "dir  int, " +
                            "filehash char[40]," +
                            "filesize bigint," +
                            "uuidhash char[40]," +
                            "lasttime bigint," +
                            "lastid int," +
                            "lastname varchar[50]," +
                            "creatortime bigint," +
                            "creatorid int," +
                            "creatorname varchar[50]," +
                            "lock int," +
                            "locktime bigint," +
                            "lockid int," +
                            "lockname varchar[50]," +
                            "status int," +
                            "version int," +
                            "diskversion int," +
                            "actlast bigint," +
                            "share int," +
                            "publish INTEGER default 0," +
                            "type INTEGER default 0," +
                            "file_url varchar[1000]," +
                            "photo_dateline bigint," +
                            "property varchar[400]," +
                            "favorites varchar[400],"+
                            "PRIMARY KEY (path));";
        db.execSQL(sql);
    }

    /**
     * mountid is the primary key, so each mount has one row. storageethernet defaults to 1, not 0,
     * matching addStorageEthernet.
     */
    private void createCompareMountsTable(SQLiteDatabase db){
        String sql = "CREATE TABLE compare_mounts(" +
                "mountid  int," +
                "name varchar[100]," +
                "orgid int," +
                "orgname  varchar[100]," +
                "membercount int," +
                "use bigint," +
                "total bigint," +
                "orguse bigint," +
                "orgtotal bigint," +
                "orgdescription varchar[500]," +
                "orgfind int," +
                "orglogurl varchar[200]," +
                "membertype int," +
                "orgbackground varchar[200]," +
                "property varchar[4000]," +
                "orgtype INTEGER default 0,"+
                "adddateline bigint default 0,"+
                "entid int default 0,"+
                "allownotify int default 1,"+
                "memberinitflag int default 0,"+
                "memberdifferdateline bigint default 0,"+
                "ownmemberid int default 0,"+
                "groupcount int default 0,"+
                "roleids varchar[500],"+
                "storagepoint varchar[500],"+
                "storageethernet int default 1," +
                "PRIMARY KEY (mountid ));";
        db.execSQL(sql);
    }

    private void createCompareMountsRelativeTable(SQLiteDatabase db){
        // Has no key, so identical parent and sub pairs can be stored more than once.
        String sql = "CREATE TABLE compare_mounts_relative (" +
                "parent int," +
                "sub int);";
        db.execSQL(sql);
    }

    private void createCompareEntTable(SQLiteDatabase db){
        // entid is the primary key, so each ent has one row holding its flags and counts.
        String sql = "CREATE TABLE compare_ent(" +
                "entid int," +
                "entname varchar[100]," +
                "addtime varchar[30]," +
                "property varchar[4000]," +
                "adddateline int default 0,"+
                "roles varchar[1000]," +
                "enablemanagemember int default 0,"+
                "enablecreateorg int default 0,"+
                "enablepublishnotice int default 0,"+
                "membername varchar[50],"+
                "entadmin int default 0,"+
                "entmemberinitflag int default 0,"+
                "membercount int default 0,"+
                "entsuperadmin int default 0,"+
                "state int default 0,"+
                "productid int default 0,"+
                "expired int default 0,"+
                "trial int default 0,"+
                "super_member_id int default 0,"+
                "history_limit int default 0,"+
                "memberemail varchar[100],"+
                "memberaccount varchar[100],"+
                "PRIMARY KEY (entid));";

        db.execSQL(sql);
    }

    private void createCompareShortCutsTable(SQLiteDatabase db){
        // A single-column table with no key, holding one list value per row.
        String sql = "CREATE TABLE compare_short_cuts(" +
                "list varchar[4000]" +
                ");";
        db.execSQL(sql);
    }

    /**
     * One try block covers all five ALTERs. The first failure, such as a membercount column that
     * already exists, skips the remaining columns.
     */
    private void addCompareMountsAndEntColumns(SQLiteDatabase db){
        try {
            String sql = "ALTER TABLE compare_mounts ADD COLUMN membercount  int;";
            db.execSQL(sql);

            sql = "ALTER TABLE compare_ent ADD COLUMN enablemanagemember int default 0;";
            db.execSQL(sql);

            sql = "ALTER TABLE compare_ent ADD COLUMN enablecreateorg int default 0;";
            db.execSQL(sql);

            sql = "ALTER TABLE compare_ent ADD COLUMN enablepublishnotice int default 0;";
            db.execSQL(sql);

            sql = "ALTER TABLE compare_ent ADD COLUMN entadmin int default 0;";
            db.execSQL(sql);
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
    }

    private void addMemberInitColumns(SQLiteDatabase db){
        // Like the other single-step helpers below, this one does not catch, so the mounts upgrade
        // fails on the first column that already exists.
        String sql = "ALTER TABLE compare_mounts ADD COLUMN memberinitflag  INTEGER default 0;";
        db.execSQL(sql);
        sql = "ALTER TABLE compare_mounts ADD COLUMN memberdifferdateline  INTEGER default 0;";
        db.execSQL(sql);
    }

    private void addEntMemberInitFlag(SQLiteDatabase db){
        String sql = "ALTER TABLE compare_ent ADD COLUMN entmemberinitflag  INTEGER default 0;";
        db.execSQL(sql);
    }

    private void addEntSuperAdmin(SQLiteDatabase db){
        String sql = "ALTER TABLE compare_ent ADD COLUMN entsuperadmin  INTEGER default 0;";
        db.execSQL(sql);
    }

    private void addOwnMemberColumns(SQLiteDatabase db){
        String sql = "ALTER TABLE compare_mounts ADD COLUMN ownmemberid int default 0;";
        db.execSQL(sql);

        sql = "ALTER TABLE compare_mounts ADD COLUMN groupcount int default 0;";
        db.execSQL(sql);

        sql = "ALTER TABLE compare_ent ADD COLUMN membername  VARCHAR[50];";
        db.execSQL(sql);
    }

    private void addRoleIdsColumn(SQLiteDatabase db){
        String sql = "ALTER TABLE compare_mounts ADD COLUMN roleids  VARCHAR[500];";
        db.execSQL(sql);
    }

    private void addEntMemberCount(SQLiteDatabase db){
        String sql = "ALTER TABLE compare_ent ADD COLUMN membercount int default 0;";
        db.execSQL(sql);
    }

    private void addStoragePoint(SQLiteDatabase db){
        String sql = "ALTER TABLE compare_mounts ADD COLUMN storagepoint VARCHAR[50];";
        db.execSQL(sql);
    }

    private void addEntState(SQLiteDatabase db){
        String sql = "ALTER TABLE compare_ent ADD COLUMN state int default 0;";
        db.execSQL(sql);
    }

    private void addProductId(SQLiteDatabase db){
        AppLog.logWarn("DataBaseHelper", "updateMount18to19");
        String sql = "ALTER TABLE compare_ent ADD COLUMN productid int default 0;";
        db.execSQL(sql);
    }

    /**
     * Adds trial and then expired. If trial fails, expired is never attempted, and the exception
     * leaves onUpgrade.
     */
    private void addTrialAndExpired(SQLiteDatabase db){
        AppLog.logWarn("DataBaseHelper", "updateMount18to19");
        String sql = "ALTER TABLE compare_ent ADD COLUMN trial int default 0;";
        db.execSQL(sql);

        sql = "ALTER TABLE compare_ent ADD COLUMN expired int default 0;";
        db.execSQL(sql);
    }

    private void addStorageEthernet(SQLiteDatabase db) {
        AppLog.logWarn("DataBaseHelper", "updateMount20to21");
        // Existing rows get storageethernet 1 through the default.
        String sql = "ALTER TABLE compare_mounts ADD COLUMN storageethernet int default 1;";
        db.execSQL(sql);
    }

    private void addSuperMemberId(SQLiteDatabase db) {
        AppLog.logWarn("DataBaseHelper", "updateMount21to22");
        String s = "ALTER TABLE compare_ent ADD COLUMN super_member_id int default 0;";
        db.execSQL(s);
    }

    private void addHistoryLimit(SQLiteDatabase db) {
        AppLog.logWarn("DataBaseHelper", "updateMount22to23");
        String s = "ALTER TABLE compare_ent ADD COLUMN history_limit int default 0;";
        db.execSQL(s);
    }

    /**
     * Adds memberemail and memberaccount to compare_ent.
     */
    private void addMemberEmailAndAccount(SQLiteDatabase db) {
        AppLog.logWarn("DataBaseHelper", "updateMount23to24");
        String s = "ALTER TABLE compare_ent ADD COLUMN memberemail  varchar[100];";
        db.execSQL(s);
        s = "ALTER TABLE compare_ent ADD COLUMN memberaccount  varchar[100];";
        db.execSQL(s);
    }

    /**
     * Returns true only if the ALTER ran. Any Exception is caught, not only SQLiteException, and
     * the calls in onUpgrade ignore the result.
     */
    private boolean addContactMemberOutId(SQLiteDatabase db){
        AppLog.logWarn("DataBaseHelper", "updateMember7to8:");
        boolean result = false;
        try{
            String sql = "ALTER TABLE contact_member ADD COLUMN outid  varchar[200];";
            db.execSQL(sql);
            result = true;
        }catch (Exception e){

        }

        return result;
    }

    /**
     * If roleids already exists, the first ALTER throws and child is never added. The result shows
     * whether both columns were added.
     */
    private boolean upgradeMember8to9(SQLiteDatabase db){
        AppLog.logWarn("DataBaseHelper", "updateMember8to9:");
        boolean result = false;

        try{
            String sql = "ALTER TABLE contact_member_in_library ADD COLUMN roleids  varchar[500];";
            db.execSQL(sql);

            sql = "ALTER TABLE contact_group ADD COLUMN child int default 0;";
            db.execSQL(sql);

            result = true;
        }catch (Exception e){

        }

        return result;
    }

    /**
     * Neither CREATE is caught, so a failure propagates from onCreate.
     */
    void createProviderTables(SQLiteDatabase db) {
        createNetinfoTable(db);
        createAccountTable(db);
    }

    private void createNetinfoTable(SQLiteDatabase db) {
        // UNIQUE (uri,_data) ON CONFLICT REPLACE means an insert with the same uri and _data as an
        // existing row deletes that row first. With AUTOINCREMENT, the new row gets a fresh _id.
        db.execSQL(" CREATE TABLE netinfo "
                + "( "
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, uri TEXT NOT NULL, "
                + "_data TEXT NOT NULL,"
                + "lastmodify INTEGER,"
                + "mimetype TEXT,"
                + "status INTEGER default 1 ,"
                + "title TEXT,"
                + "filehash TEXT,"
                + "current INTEGER default 0, "
                + "total INTEGER,"
                + "operation INTEGER default 0,"
                + "mount_id INTEGER, "
                + "server_path TEXT, "
                + "type INTEGER,"
                + "visible INTEGER default 0,"
                + "sync INTEGER default 0,"
                + "account TEXT NOT NULL,"
                + "upload_server TEXT,"
                + "upload_session TEXT,"
                + "data_type INTEGER default 0,"
                + "file_version TEXT,"
                + "createdateline BIGINT default 0,"
                + "error_description VARCHAR[200],"
                + "dialogid VARCHAR[50],"
                + "entid INTEGER default 0,"
                + " UNIQUE (uri,_data) ON CONFLICT REPLACE " + ") ");
    }


    private void createAccountTable(SQLiteDatabase db) {
        // A second account with the same domain and name replaces the first, which removes the
        // earlier row and its _id.
        db.execSQL(" CREATE TABLE account ( _id INTEGER PRIMARY KEY AUTOINCREMENT, domain TEXT,name TEXT, UNIQUE (domain,name) ON CONFLICT REPLACE ) ");
    }

    //region createCommon
    private boolean createContactMemberTable(SQLiteDatabase db){//团队成员信息表
        AppLog.logWarn("DataBaseHelper", "createMemberTable:");
        // The primary key (id, entid) lets the same member id appear once in each ent.
        boolean result = false;
        try{
            String sql = "CREATE TABLE contact_member(" +
                    "entid int ,"+
                    "id int," +
                    "name varchar[50]," +
                    "title varchar[50]," +
                    "letter varchar[50]," +
                    "email varchar[100]," +
                    "phone varchar[50]," +
                    "property varchar[4000] ," +
                    "state int," +
                    "outid varchar[200]," +
                    "PRIMARY KEY (id,entid));";

            db.execSQL(sql);
            result = true;
        }catch (Exception e){

        }

        return result;
    }

    private boolean createContactGroupTable(SQLiteDatabase db){
        AppLog.logWarn("DataBaseHelper", "createGroupTable");
        boolean result = false;

        try{
            // The child column is already present, so the 8-to-9 ALTER on this table fails
            // harmlessly on tables created here.
            String sql = "CREATE TABLE contact_group(" +
                    "entid int ,"+
                    "id int ," +
                    "name varchar[100]," +
                    "parentid int," +
                    "code varchar[2000]," +
                    "count int," +
                    "child int," +
                    "property varchar[4000]," +
                    "PRIMARY KEY (id,entid));";

            db.execSQL(sql);

            result = true;
        }catch (Exception e){

        }

        return result;
    }

    private boolean createContactMemberInGroupTable(SQLiteDatabase db){
        AppLog.logWarn("DataBaseHelper", "createMemberInGroupTable");
        boolean result = false;

        try{
            // One row per pair of group id and member within an ent, so a member in three groups
            // has three rows.
            String sql = "CREATE TABLE contact_member_in_group(" +
                    "entid int ,"+
                    "id int," +
                    "memberid int," +
                    "PRIMARY KEY (id,memberid,entid));";

            db.execSQL(sql);

            result = true;
        }catch (Exception e){

        }


        return result;
    }

    private boolean createContactMemberInLibraryTable(SQLiteDatabase db){
        AppLog.logWarn("DataBaseHelper", "createMemberInLibraryTable");
        boolean result = false;

        try{
            // Keyed by mount, member and ent, so a member has at most one row per library within
            // an ent.
            String sql = "CREATE TABLE contact_member_in_library(" +
                    "entid int ,"+
                    "mountid int," +
                    "memberid int," +
                    "membertype int," +
                    "roleid int," +
                    "roleids varchar[500]," +
                    "state int," +
                    "addtime bigint," +
                    "property varchar[4000]," +
                    "PRIMARY KEY (mountid,memberid,entid));";

            db.execSQL(sql);

            result = true;
        }catch (Exception e){

        }

        return result;
    }

    private boolean createContactGroupInLibraryTable(SQLiteDatabase db){
        AppLog.logWarn("DataBaseHelper", "createGroupInLibraryTable:");
        boolean result = false;

        try{
            // Keyed by mount, ent and group, so each group has at most one row per library within
            // an ent.
            String sql = "CREATE TABLE contact_group_in_library(" +
                    "entid int ,"+
                    "mountid int ," +
                    "groupid int," +
                    "roleid int," +
                    "path varchar[4000]," +
                    "property varchar[4000]," +
                    "PRIMARY KEY (mountid,entid,groupid));";

            db.execSQL(sql);

            result = true;
        }catch (Exception e){

        }

        return result;
    }

    private boolean createCommonContactTable(SQLiteDatabase db){
        AppLog.logWarn("DataBaseHelper", "createCommonMemberTable:");
        boolean result = false;
        try{
            // memberid and entid form the key, as in contact_member, so the same member id can
            // appear under several ents.
            String sql = "CREATE TABLE common_contact(" +
                    "entid int ,"+
                    "memberid int," +
                    "outid varchar[200]," +
                    "userid int," +
                    "membername varchar[50]," +
                    "membertitle varchar[50]," +
                    "memberemail varchar[100]," +
                    "memberphone varchar[50]," +
                    "memberletter varchar[50]," +
                    "state int," +
                    "PRIMARY KEY (memberid,entid));";

            db.execSQL(sql);
            result = true;
        }catch (Exception e){

        }

        return result;
    }

    // true only when both permission tables were created
    private boolean createMemberFolderPermissionTables(SQLiteDatabase db){
        boolean result = false;
        boolean memberTableCreated = false;
        try {
            // The key is (mountid, fullpath) and does not include memberid, so each folder in a
            // mount holds one member permission row.
            String sql = "CREATE TABLE member_folder_permission(" +
                    "mountid int ,"+
                    "fullpath char[4000] ," +
                    "memberid int ," +
                    "permission char[4000] ," +
                    "PRIMARY KEY (mountid,fullpath));";
            db.execSQL(sql);

            memberTableCreated = true;
        }catch (Exception e){

        }

        // Tried whether or not the member table was created, so one existing table does not stop
        // the other from being made.
        try {
            String sql = "CREATE TABLE group_folder_permission(" +
                    "mountid int ,"+
                    "fullpath char[4000] ," +
                    "groudid int ," +
                    "permission char[4000] ," +
                    "PRIMARY KEY (mountid,fullpath));";
            db.execSQL(sql);

            result = memberTableCreated;
        }catch (Exception e){

        }

        return result;
    }
    //endregion

    public static void closeAll(){
        // Each helper is closed while holding the lock of the manager that uses its database, so
        // the close waits for any code holding that same lock. The provider.db helper is not
        // closed here.
        synchronized (MountDataBaseManager.getInstance().getLock()) {
            if (mountsHelper != null) {
                mountsHelper.close();
                mountsHelper = null;
            }
        }

        if (compareHelpers != null) {
            // Each per-member helper is closed under that member's lock from UserLockHolder.
            for (int i = 0; i < compareHelpers.size(); ++i) {
                int userId = compareHelpers.keyAt(i);
                UserLockHolder lockHolder = UserLockHolder.getInstance(userId);
                synchronized(lockHolder.getLock()){
                    compareHelpers.get (userId).close();
                }
            }
            // Set to null outside any lock after the loop, so the next getCompare call builds a
            // new map and new helpers.
            compareHelpers = null;
        }

        if (dialogMessageHelpers != null) {
            for (int i = 0; i < dialogMessageHelpers.size(); ++i) {
                int memberId = dialogMessageHelpers.keyAt(i);
                UserLockHolder lockHolder = UserLockHolder.getInstance(memberId);
                synchronized(lockHolder.getLock()){
                    dialogMessageHelpers.get(memberId).close();
                }
            }
            // Set to null like compareHelpers, so getDialogMessage rebuilds its map on the next
            // call.
            dialogMessageHelpers = null;
        }

        // The file_sync helper is closed under the TransferDao lock.
        synchronized (TransferDao.getInstance().getLock()){
            if (fileSyncHelper != null) {
                fileSyncHelper.close();
                fileSyncHelper = null;
            }
        }

        synchronized (ChatDataBaseManager.getInstance().getLock()){
            if (sharedHelper!= null) {
                sharedHelper.close();
                sharedHelper= null;
            }
        }

        // The member.db helper is closed under the CommonContactStore lock.
        synchronized (CommonContactStore.getInstance().getLock()){
            if (memberHelper!= null) {
                memberHelper.close();
                memberHelper = null;
            }
        }
    }
}
