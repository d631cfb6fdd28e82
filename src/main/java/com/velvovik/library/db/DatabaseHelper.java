package com.velvovik.library.db;

import android.content.Context;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

import java.util.HashMap;

/**
 * Opens the encrypted (SQLCipher) chat database: the list of dialogs (dialog_list) and the
 * received message pieces (dialog_pieces); the per-dialog message tables are made by their users.
 * One helper per database file; the passphrase is given when the database is opened.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    /** The file of the chat database unless setDefaultName says otherwise. */
    public static final String DEFAULT_NAME = "cipher_chat3.db";
    private static final int VERSION = 1;

    private static final HashMap<String, DatabaseHelper> HELPERS = new HashMap<>();
    private static volatile String defaultName = DEFAULT_NAME;

    private DatabaseHelper(Context context, String name) {
        super(context.getApplicationContext(), name, null, VERSION);
    }

    /**
     * The file (a name in the app's database folder, or an absolute path, e.g. one prefixed per
     * account) that getInstance(Context) opens from now on.
     */
    public static void setDefaultName(String name) {
        defaultName = name == null || name.isEmpty() ? DEFAULT_NAME : name;
    }

    /**
     * The helper of the chat database named by setDefaultName.
     */
    public static DatabaseHelper getInstance(Context context) {
        return getInstance(context, defaultName);
    }

    /**
     * The helper of the chat database in the file name (one helper per file).
     */
    public static DatabaseHelper getInstance(Context context, String name) {
        synchronized (HELPERS) {
            DatabaseHelper helper = HELPERS.get(name);
            if (helper == null) {
                helper = new DatabaseHelper(context, name);
                HELPERS.put(name, helper);
            }
            return helper;
        }
    }

    /**
     * Closes every open chat database (e.g. before its files are deleted on sign-out).
     */
    public static void closeAll() {
        synchronized (HELPERS) {
            for (DatabaseHelper helper : HELPERS.values()) {
                helper.close();
            }
            HELPERS.clear();
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        createTables(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        createTables(db);
    }

    private static void createTables(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS dialog_list ("
                + "dialogid VARCHAR[100] PRIMARY KEY, "
                + "dateline BIGINT DEFAULT 0, "
                + "lastmessage TEXT, "
                + "name VARCHAR[200], "
                + "createdateline BIGINT DEFAULT 0, "
                + "type VARCHAR[20], "
                + "creator INTEGER DEFAULT 0, "
                + "entid INTEGER DEFAULT 0, "
                + "mountid INTEGER DEFAULT 0, "
                + "setting TEXT, "
                + "unreadcoount INTEGER DEFAULT 0, "
                + "sticky INTEGER DEFAULT 0, "
                + "nodisturb INTEGER DEFAULT 0, "
                + "readmessagedateline BIGINT DEFAULT 0, "
                + "getmessagedateline BIGINT DEFAULT 0, "
                + "getsettingdateline BIGINT DEFAULT 0"
                + ")");
        db.execSQL("CREATE TABLE IF NOT EXISTS dialog_pieces ("
                + "dialogid VARCHAR[100] PRIMARY KEY, "
                + "pieces TEXT"
                + ")");
    }
}
