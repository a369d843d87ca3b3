/*
 * Reads an older SQLite database, opened read-write from the given file, for two lookups used
 * during migration: one issue's descriptor joined with its metadata, and the ids of the regions
 * marked as selected. Each query builds its result from a cursor and closes the cursor before
 * returning.
 */
package com.obnomex.util.migration;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.util.FLog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MigrationDatabaseHelper {
	public static final String DBG_TAG = "MigrationDatabaseHelper";
	/**
	 * Copied from MigrationManager.DBG once, when this class is initialised, so later changes to
	 * that flag are not seen here.
	 */
	public static boolean DBG = MigrationManager.DBG;

	private SQLiteDatabase database;

	public MigrationDatabaseHelper(File dbFile) {
		// openDatabase throws if the file cannot be opened, so callers wrap construction in a try
		// block; the connection is kept for the helper's lifetime.
		this.database = SQLiteDatabase.openDatabase(dbFile.getAbsolutePath(), null, SQLiteDatabase.OPEN_READWRITE);
	}

	public PdfDocument findDocument(String documentIssueId) {
		PdfDocument ret = null;
		if (database == null || documentIssueId == null || documentIssueId.length() == 0)
			return ret;
		if (DBG) {
			FLog.log(DBG_TAG, "findDocument "+documentIssueId);
		}

		// Joins each descriptor row to its metadata row through issueDescriptorId, with the id
		// bound as a parameter; only the first matching row is used below.
		Cursor cursor = database.rawQuery("SELECT a.issueId, a.product, a.version, b.structure, b.title, b.publicationDate FROM issue_descriptor a INNER JOIN issue_metadata b ON a._id=b.issueDescriptorId WHERE a.issueId=?", new String[]{documentIssueId});

		if (DBG) {
			FLog.log(DBG_TAG, "findDocument "+cursor.getCount());
		}

		if (cursor != null && cursor.getCount() > 0) {
			cursor.moveToFirst();
			try {
				// Any exception from PdfDocument.fromCursor is swallowed, so a malformed row gives
				// null just like a missing one.
				ret = PdfDocument.fromCursor(cursor);
			} catch (Throwable ignored) {
			}
		}
		if (cursor != null)
			cursor.close();
		return ret;
	}

	public List<String> getActiveRegions() throws SQLException {
		if (database == null)
			return null;
		if (DBG) {
			FLog.log(DBG_TAG, "getActiveRegions");
		}
		Cursor cursor = database.query(
				"regions",
				new String[]{"id", "selected"},
				" selected = ?",
				new String[]{"1"}, null, null, null, null);

		if (DBG) {
			FLog.log(DBG_TAG, "getActiveRegions "+cursor.getCount());
		}

		// Stays null, not an empty list, when no region is selected; a result holding only
		// NO_REGION comes back as an empty list.
		List<String> ret = null;
		try {
			if (cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();
				ret = new ArrayList<String>();
				do {
					String regionId = cursor.getString(0);
					if (DBG) {
						FLog.log(DBG_TAG, "getActiveRegions regionId "+regionId);
					}

					if (!regionId.equals("NO_REGION"))
						ret.add(regionId);
				} while (cursor.moveToNext());
			}
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return ret;
	}
}
