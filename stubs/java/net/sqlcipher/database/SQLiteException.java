/*
 * Stand-in for SQLCipher's net.sqlcipher.database.SQLiteException. The SQLCipher library ships its
 * native code only for Android devices, so it cannot load on the JVM where the tests run; this
 * stand-in keeps the class the app catches. Written for this project from its callers.
 */
package net.sqlcipher.database;

public class SQLiteException extends android.database.sqlite.SQLiteException {

    public SQLiteException() {
        super();
    }

    public SQLiteException(String error) {
        super(error);
    }
}
