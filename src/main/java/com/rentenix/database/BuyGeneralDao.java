/*
 * Reads which generals have been bought from buyGeneralTable into a flag array indexed by general
 * id, sized by GameState.tactics.length.
 */
package com.rentenix.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.game.GameState;

public final class BuyGeneralDao {

	public static boolean[] readBuyGeneralFlags(final GameDbHelper dbHelper) {
		final boolean[] generalsBuyed = new boolean[GameState.tactics.length];
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.beginTransaction();
		try {
			String tableName = "buyGeneralTable";
			Cursor cursor = db.query(tableName, new String[] { "generalID" }, null, null, null, null, null, null);
			try {
			// 移动到查询接果的第一条纪录
			cursor.moveToFirst();
            final int recNums = cursor.getCount();
			if (recNums > 0) {
                for (int i = 0; i < recNums; i++) {
        			int generalID = cursor.getInt(0);
        			// An id at or beyond the array length throws. The catch logs it, the
        			// transaction is not marked successful, and the flags set so far are returned.
        			generalsBuyed[generalID] = true;
                    cursor.moveToNext();
                }
			}
			} finally {
				cursor.close();
			}
			db.setTransactionSuccessful();
		} catch (Throwable t) {
			t.printStackTrace();
		} finally {
			db.endTransaction();
			db.close();
		}
		return generalsBuyed;
	}
	
}
