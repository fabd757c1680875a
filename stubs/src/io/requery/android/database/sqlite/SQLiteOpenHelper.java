// Stand-in for the unserved requery sqlite-android library: only the members this app calls.
// Like that library, which ships its own SQLite build, it works over org.xerial's sqlite-jdbc
// (with FTS5) rather than the platform's android.database.sqlite, whose SQLite may lack FTS5.
package io.requery.android.database.sqlite;

import android.content.Context;
import android.database.sqlite.SQLiteException;

import java.io.File;
import java.sql.SQLException;

import org.sqlite.SQLiteConfig;

public abstract class SQLiteOpenHelper {

    private final File mFile;
    private final int mVersion;
    private SQLiteDatabase mDatabase;

    public SQLiteOpenHelper(Context context, String name, Object factory, int version) {
        mFile = context.getDatabasePath(name);
        mVersion = version;
    }

    public abstract void onCreate(SQLiteDatabase db);

    public abstract void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);

    public synchronized SQLiteDatabase getWritableDatabase() {
        if (mDatabase != null) return mDatabase;
        mFile.getParentFile().mkdirs();
        SQLiteDatabase db;
        try {
            db = new SQLiteDatabase(new SQLiteConfig().createConnection("jdbc:sqlite:" + mFile.getPath()));
        } catch (SQLException e) {
            throw new SQLiteException("Can't open database " + mFile, e);
        }
        // As on Android, the schema version is kept in PRAGMA user_version and set up in one transaction.
        int version = db.getVersion();
        if (version != mVersion) {
            if (version > mVersion) {
                throw new SQLiteException("Can't downgrade database from version " + version + " to " + mVersion);
            }
            db.beginTransaction();
            try {
                if (version == 0) onCreate(db); else onUpgrade(db, version, mVersion);
                db.execSQL("PRAGMA user_version = " + mVersion);
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
        mDatabase = db;
        return db;
    }

    public SQLiteDatabase getReadableDatabase() {
        return getWritableDatabase();
    }
}
