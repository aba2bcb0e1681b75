/*
 * Reads the per-general statistics in generalTable to pick one general: the most played one, or
 * the best winner among those with enough games. Each method opens the helper's database, runs one
 * query inside a transaction, and ends the transaction and closes the database in finally. Errors
 * are printed and not rethrown, so the caller gets the default result.
 */
package com.rentenix.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public final class GeneralDao {

	/**
	 * Walks every row of generalTable in cursor order and reads all six columns of each row; it
	 * returns nothing and changes no rows.
	 */
	static void printGeneralTable(GameDbHelper helper) {
		SQLiteDatabase database = helper.getWritableDatabase();
		database.beginTransaction();
		try {
			Cursor query = database
					.query("generalTable",
							new String[] { "generalID", "winNums",
									"loseNums", "totalNums", "winPercent",
									"lastTime" }, null, null, null, null, null,
							null);
			query.moveToFirst();
			int count = query.getCount();
			String trace = "generalTable count trace: " + count;
			for (int i = 0; i < count; ++i) {
				new StringBuilder(String.valueOf(query.getInt(0)))
						.append(" ").append(query.getInt(1)).append(" ")
						.append(query.getInt(2)).append(" ")
						.append(query.getInt(3)).append(" ")
						.append(query.getInt(4)).append(" ")
						.append(query.getLong(5)).toString();
				query.moveToNext();
			}
			query.close();
		} catch (Throwable e) {
			e.printStackTrace();
		} finally {
			database.endTransaction();
			database.close();
		}
	}

	/**
	 * Sorts by totalNums, then lastTime, both descending, and keeps one row, so a tie on games
	 * played goes to the most recently played general. Returns -1 when the table is empty or the
	 * query throws.
	 */
	public static int findMostPlayedGeneralId(GameDbHelper helper) {
		SQLiteDatabase database = helper.getWritableDatabase();
		database.beginTransaction();
		int firstGeneralID = -1;
		try {
			Cursor query = database.query("generalTable",
					new String[] { "generalID" }, null, null, null, null,
					"totalNums desc, lastTime desc", "1");
			query.moveToFirst();
			if (query.getCount() > 0) {
				firstGeneralID = query.getInt(0);
			}
			query.close();
			database.setTransactionSuccessful();
		} catch (Throwable e) {
			e.printStackTrace();
		} finally {
			database.endTransaction();
			database.close();
		}
		return firstGeneralID;
	}

	/**
	 * Only generals with at least 10 games and a winPercent of 75 or more qualify, and winPercent
	 * is compared first: 12 games at 80 beats 30 games at 78. Returns -1 when no general
	 * qualifies.
	 */
	public static int findTopWinRateGeneralId(GameDbHelper helper) {
		SQLiteDatabase database = helper.getWritableDatabase();
		database.beginTransaction();
		int firstGeneralID = -1;
		try {
			Cursor query = database.query(
					"generalTable",
					new String[] { "generalID" },
					"totalNums >= ? and winPercent >= ?",
					new String[] { "10", "75" }, null, null,
					"winPercent desc, totalNums desc, lastTime desc", "1");
			query.moveToFirst();
			if (query.getCount() > 0) {
				firstGeneralID = query.getInt(0);
			}
			query.close();
			database.setTransactionSuccessful();
		} catch (Throwable e) {
			e.printStackTrace();
		} finally {
			database.endTransaction();
			database.close();
		}
		return firstGeneralID;
	}
}
