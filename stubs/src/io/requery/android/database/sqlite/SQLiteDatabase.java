// Stand-in for the unserved requery sqlite-android library: only the members this app calls.
// Like that library, which ships its own SQLite build, it works over org.xerial's sqlite-jdbc
// (with FTS5) rather than the platform's android.database.sqlite, whose SQLite may lack FTS5.
// It keeps Android's behaviour: nested transactions held by one thread, insert returning -1 on error.
package io.requery.android.database.sqlite;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

public final class SQLiteDatabase {

    private final Connection mConnection;
    private final ReentrantLock mLock = new ReentrantLock();
    private int mDepth;
    private boolean mSuccessful;
    private boolean mChildFailed;

    SQLiteDatabase(Connection connection) {
        mConnection = connection;
    }

    int getVersion() {
        Cursor cursor = rawQuery("PRAGMA user_version", null);
        try {
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        } finally {
            cursor.close();
        }
    }

    public void beginTransaction() {
        mLock.lock();
        if (mDepth == 0) {
            try {
                execSQL("BEGIN EXCLUSIVE");
            } catch (RuntimeException e) {
                mLock.unlock();
                throw e;
            }
            mChildFailed = false;
        }
        mDepth++;
        mSuccessful = false;
    }

    public void setTransactionSuccessful() {
        if (!mLock.isHeldByCurrentThread() || mDepth == 0) throw new IllegalStateException("no transaction pending");
        // Android's SQLiteDatabase throws IllegalStateException if this is called twice before
        // endTransaction, or if a nested transaction is begun after it; this stub accepts both,
        // and a nested begin clears the mark.
        mSuccessful = true;
    }

    public void endTransaction() {
        if (!mLock.isHeldByCurrentThread() || mDepth == 0) throw new IllegalStateException("no transaction pending");
        try {
            if (!mSuccessful) mChildFailed = true;
            mSuccessful = false;
            if (--mDepth == 0) execSQL(mChildFailed ? "ROLLBACK" : "COMMIT");
        } finally {
            mLock.unlock();
        }
    }

    public long insert(String table, String nullColumnHack, ContentValues values) {
        List<String> columns = new ArrayList<>(values.keySet());
        StringBuilder sql = new StringBuilder("INSERT INTO ").append(table).append('(');
        StringBuilder marks = new StringBuilder();
        for (String column : columns) {
            sql.append(marks.length() > 0 ? "," : "").append(column);
            marks.append(marks.length() > 0 ? ",?" : "?");
        }
        if (columns.isEmpty()) {
            sql.append(nullColumnHack);
            marks.append("NULL");
        }
        sql.append(") VALUES (").append(marks).append(')');
        Object[] args = new Object[columns.size()];
        for (int i = 0; i < args.length; i++) args[i] = values.get(columns.get(i));
        mLock.lock();
        try (PreparedStatement statement = prepare(sql.toString(), args)) {
            statement.executeUpdate();
            try (Statement rowid = mConnection.createStatement();
                 ResultSet result = rowid.executeQuery("SELECT last_insert_rowid()")) {
                return result.next() ? result.getLong(1) : -1;
            }
        } catch (SQLException e) {
            Log.e("SQLiteDatabase", "Error inserting " + values, e);
            return -1;
        } finally {
            mLock.unlock();
        }
    }

    public int delete(String table, String whereClause, String[] whereArgs) {
        String sql = "DELETE FROM " + table + (whereClause == null || whereClause.isEmpty() ? "" : " WHERE " + whereClause);
        mLock.lock();
        try (PreparedStatement statement = prepare(sql, whereArgs)) {
            return statement.executeUpdate();
        } catch (SQLException e) {
            throw new SQLiteException(e.getMessage(), e);
        } finally {
            mLock.unlock();
        }
    }

    public Cursor rawQuery(String sql, String[] selectionArgs) {
        mLock.lock();
        try (PreparedStatement statement = prepare(sql, selectionArgs)) {
            ResultSetMetaData meta = statement.getMetaData();
            String[] names = new String[meta.getColumnCount()];
            for (int i = 0; i < names.length; i++) names[i] = meta.getColumnLabel(i + 1);
            MatrixCursor cursor = new MatrixCursor(names);
            // Every row is read into memory before the cursor is returned, unlike the library's
            // SQLiteCursor, which fills its window from the statement as the cursor moves.
            try (ResultSet result = statement.executeQuery()) {
                while (result.next()) {
                    Object[] row = new Object[names.length];
                    for (int i = 0; i < row.length; i++) {
                        Object value = result.getObject(i + 1);
                        row[i] = value instanceof Integer ? Long.valueOf((Integer) value) : value;
                    }
                    cursor.addRow(row);
                }
            } catch (SQLException e) {
                // As with the library's lazily filled cursor, an error in running (not preparing)
                // the query, such as a malformed MATCH expression, comes on the cursor's first use.
                SQLiteException error = new SQLiteException(e.getMessage(), e);
                return new MatrixCursor(names) {
                    @Override
                    public int getCount() {
                        throw error;
                    }
                };
            }
            return cursor;
        } catch (SQLException e) {
            throw new SQLiteException(e.getMessage(), e);
        } finally {
            mLock.unlock();
        }
    }

    public void execSQL(String sql) {
        mLock.lock();
        try (Statement statement = mConnection.createStatement()) {
            statement.execute(sql);
        } catch (SQLException e) {
            throw new SQLiteException(e.getMessage(), e);
        } finally {
            mLock.unlock();
        }
    }

    private PreparedStatement prepare(String sql, Object[] args) throws SQLException {
        PreparedStatement statement = mConnection.prepareStatement(sql);
        if (args != null) {
            for (int i = 0; i < args.length; i++) statement.setObject(i + 1, args[i]);
        }
        return statement;
    }
}
