/*
 * Gives a read-only SQLCipher handle to the lessons database. The first time, build copies the
 * asset of the same name into the app's database folder, then it opens that file. create keeps
 * only the application context, so a builder can outlive the screen that made it.
 */
package common;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import net.sqlcipher.database.SQLiteDatabase;

import org.apache.commons.io.FileUtils;

/** Opens the lessons database, copying the one shipped in the assets on first use. */
public class DatabaseBuilder {
    private final Context context;
    private final String name;

    private DatabaseBuilder(Context context, String name) {
        this.context = context;
        this.name = name;
    }

    public static DatabaseBuilder create(Context context, String name) {
        return new DatabaseBuilder(context.getApplicationContext(), name);
    }

    public SQLiteDatabase build() {
        File file = context.getDatabasePath(name);
        // The asset is copied only while no file exists, so a newer asset in an update does not
        // replace a copy already made.
        if (!file.exists()) {
            try (InputStream in = context.getAssets().open(name)) {
                FileUtils.copyInputStreamToFile(in, file);
            } catch (IOException ex) {
                // Turned into an unchecked exception, so a missing asset crashes the caller
                // instead of returning null.
                throw new IllegalStateException("Can't copy the database " + name, ex);
            }
        }
        // The shipped database is not encrypted: an empty password opens it.
        return SQLiteDatabase.openDatabase(file.getPath(), "", null, SQLiteDatabase.OPEN_READONLY);
    }
}
