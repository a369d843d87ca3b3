// Stand-in for requery's sqlite-android SQLiteDatabase, because no registry serves that library: a database with FTS5 (Android's and Robolectric's SQLite lack it) over org.xerial:sqlite-jdbc; one transaction at a time, as on Android.
package io.requery.android.database.sqlite;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.SQLException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

public class SQLiteDatabase {
	private final Connection mConnection;
	private final ReentrantLock mLock = new ReentrantLock();
	private boolean mSuccessful;

	SQLiteDatabase(Connection connection) {
		mConnection = connection;
	}

	public void execSQL(String sql) {
		mLock.lock();
		try {
			mConnection.createStatement().execute(sql);
		} catch (java.sql.SQLException e) {
			throw new SQLException(e.getMessage(), e);
		} finally {
			mLock.unlock();
		}
	}

	/**
	 * Unlike Android, a nested call does not join the outer transaction: the lock is re-entered
	 * and the success flag reset, and the first endTransaction commits or rolls back all work done
	 * since the outer begin.
	 */
	public void beginTransaction() {
		mLock.lock();
		try {
			mConnection.setAutoCommit(false);
			mSuccessful = false;
		} catch (java.sql.SQLException e) {
			mLock.unlock();
			throw new SQLException(e.getMessage(), e);
		}
	}

	/**
	 * Unlike Android, which throws when no transaction is open, this only sets the flag.
	 */
	public void setTransactionSuccessful() {
		mSuccessful = true;
	}

	public void endTransaction() {
		try {
			if (mSuccessful) {
				mConnection.commit();
			} else {
				mConnection.rollback();
			}
			mConnection.setAutoCommit(true);
		} catch (java.sql.SQLException e) {
			throw new SQLException(e.getMessage(), e);
		} finally {
			mLock.unlock();
		}
	}

	/** Returns the new row id, or -1 on an error. */
	public long insert(String table, String nullColumnHack, ContentValues values) {
		// nullColumnHack is ignored, unlike Android, which names that column in the statement when
		// values is empty.
		List<String> keys = new ArrayList<>(values.keySet());
		String marks = String.join(",", Collections.nCopies(keys.size(), "?"));
		Object[] args = new Object[keys.size()];
		for (int i = 0; i < args.length; i++) {
			args[i] = values.get(keys.get(i));
		}
		mLock.lock();
		try {
			update("INSERT INTO " + table + " (" + String.join(",", keys) + ") VALUES (" + marks + ")", args);
			ResultSet rs = mConnection.createStatement().executeQuery("SELECT last_insert_rowid()");
			return rs.next() ? rs.getLong(1) : -1;
		} catch (java.sql.SQLException e) {
			return -1;
		} finally {
			mLock.unlock();
		}
	}

	public int delete(String table, String whereClause, String[] whereArgs) {
		mLock.lock();
		try {
			return update("DELETE FROM " + table + (whereClause != null ? " WHERE " + whereClause : ""), whereArgs);
		} catch (java.sql.SQLException e) {
			throw new SQLException(e.getMessage(), e);
		} finally {
			mLock.unlock();
		}
	}

	/** Reads the whole result into the returned cursor. */
	public Cursor rawQuery(String sql, String[] selectionArgs) {
		mLock.lock();
		try (PreparedStatement ps = prepare(sql, selectionArgs)) {
			ResultSet rs = ps.executeQuery();
			String[] columns = new String[rs.getMetaData().getColumnCount()];
			for (int i = 0; i < columns.length; i++) {
				columns[i] = rs.getMetaData().getColumnLabel(i + 1);
			}
			MatrixCursor cursor = new MatrixCursor(columns);
			while (rs.next()) {
				Object[] row = new Object[columns.length];
				for (int i = 0; i < row.length; i++) {
					row[i] = rs.getObject(i + 1);
				}
				cursor.addRow(row);
			}
			return cursor;
		} catch (java.sql.SQLException e) {
			throw new SQLException(e.getMessage(), e);
		} finally {
			mLock.unlock();
		}
	}

	private int update(String sql, Object[] args) throws java.sql.SQLException {
		try (PreparedStatement ps = prepare(sql, args)) {
			return ps.executeUpdate();
		}
	}

	private PreparedStatement prepare(String sql, Object[] args) throws java.sql.SQLException {
		PreparedStatement ps = mConnection.prepareStatement(sql);
		for (int i = 0; args != null && i < args.length; i++) {
			ps.setObject(i + 1, args[i]);
		}
		return ps;
	}
}
