/*
 * Reads the status, winNums, loseNums, totalNums and lastTime columns from every row of
 * statusTable inside a transaction, then closes the database; errors are printed and not rethrown.
 */
package com.rentenix.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public final class StatusTableStats {
	static void printStatusTable(GameDbHelper helper) {
		SQLiteDatabase database = helper.getWritableDatabase();
		database.beginTransaction();
		try {
			Cursor query = database
					.query("statusTable",
							new String[] { "status", "winNums", "loseNums",
									"totalNums", "lastTime" }, null, null,
							null, null, null, null);
			query.moveToFirst();
			int count = query.getCount();
			String trace = "statusTable count trace: " + count;
			// The loop runs getCount times and advances with moveToNext, so an empty table skips
			// it.
			for (int i = 0; i < count; ++i) {
				new StringBuilder(String.valueOf(query.getInt(0)))
						.append(" ").append(query.getInt(1)).append(" ")
						.append(query.getInt(2)).append(" ")
						.append(query.getInt(3)).append(" ")
						.append(query.getLong(4)).toString();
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

}
