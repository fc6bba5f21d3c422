/*
 * Stand-in for SQLCipher's net.sqlcipher.database.SQLiteDatabase, whose native library is built
 * for devices and does not load on the JVM. It hands on to Android's own SQLite, so it opens
 * unencrypted databases (an empty password) only. Just the members this app calls.
 */
package net.sqlcipher.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;

public class SQLiteDatabase {
    public static final int OPEN_READONLY = android.database.sqlite.SQLiteDatabase.OPEN_READONLY;

    public interface CursorFactory {
    }

    private final android.database.sqlite.SQLiteDatabase database;

    private SQLiteDatabase(android.database.sqlite.SQLiteDatabase database) {
        this.database = database;
    }

    /** Android's SQLite is built in: there is nothing to load. */
    public static void loadLibs(Context context) {
    }

    /**
     * The factory argument is ignored in this stub, whereas SQLCipher uses a given factory to
     * build the cursors that queries return.
     */
    public static SQLiteDatabase openDatabase(String path, String password, CursorFactory factory, int flags) {
        if (!password.isEmpty()) {
            throw new SQLiteException("This stand-in opens unencrypted databases only");
        }
        return new SQLiteDatabase(android.database.sqlite.SQLiteDatabase.openDatabase(path, null, flags));
    }

    public Cursor rawQuery(String sql, String[] selectionArgs) {
        return database.rawQuery(sql, selectionArgs);
    }
}
