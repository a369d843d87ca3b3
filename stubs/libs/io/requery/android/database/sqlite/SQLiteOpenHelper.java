// Stand-in for requery's sqlite-android SQLiteOpenHelper, because no registry serves that library: it opens the named database file through org.xerial:sqlite-jdbc (SQLite with FTS5) and keeps its version as Android does.
package io.requery.android.database.sqlite;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;

import org.sqlite.JDBC;

import java.io.File;
import java.util.Properties;

public abstract class SQLiteOpenHelper {
	private final Context mContext;
	private final String mName;
	private final int mVersion;
	private SQLiteDatabase mDatabase;

	public SQLiteOpenHelper(Context context, String name, int version) {
		mContext = context;
		mName = name;
		mVersion = version;
	}

	public abstract void onCreate(SQLiteDatabase db);

	public abstract void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);

	public synchronized SQLiteDatabase getWritableDatabase() {
		if (mDatabase == null) {
			File file = mContext.getDatabasePath(mName);
			file.getParentFile().mkdirs();
			try {
				mDatabase = new SQLiteDatabase(JDBC.createConnection("jdbc:sqlite:" + file.getPath(), new Properties()));
			} catch (java.sql.SQLException e) {
				throw new SQLException(e.getMessage(), e);
			}
			Cursor c = mDatabase.rawQuery("PRAGMA user_version", null);
			int version = c.moveToFirst() ? c.getInt(0) : 0;
			c.close();
			if (version != mVersion) {
				mDatabase.beginTransaction();
				try {
					if (version == 0) {
						onCreate(mDatabase);
					} else {
						// Unlike Android, where onDowngrade throws by default, a stored version
						// above mVersion also lands here, with oldVersion greater than newVersion.
						onUpgrade(mDatabase, version, mVersion);
					}
					mDatabase.execSQL("PRAGMA user_version = " + mVersion);
					mDatabase.setTransactionSuccessful();
				} finally {
					mDatabase.endTransaction();
				}
			}
		}
		return mDatabase;
	}

	public SQLiteDatabase getReadableDatabase() {
		return getWritableDatabase();
	}
}
