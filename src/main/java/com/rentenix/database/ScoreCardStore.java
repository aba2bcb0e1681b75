/*
 * Loads per-card counts from scoreCardTable and buyScoreCardTable into arrays indexed by card ID
 * and sized to GameState.generals.length. Both methods query inside a transaction, fill the array,
 * and close the database in finally.
 */
package com.rentenix.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.game.GameState;

public final class ScoreCardStore {

	/**
	 * A card with no row keeps the count 0, and a repeated cardID takes the later row's count. A
	 * cardID outside 0 to length-1 throws, and the error is caught and printed, so the array comes
	 * back with only the entries filled before that row.
	 */
	public static int[] loadScoreCards(GameDbHelper helper) {
		int[] cardArrays = new int[GameState.generals.length];
		SQLiteDatabase database = helper.getWritableDatabase();
		database.beginTransaction();
		try {
			Cursor query = database.query("scoreCardTable", new String[] {
					"cardID", "nums" }, null, null, null, null, null, null);
			query.moveToFirst();
			int cnt = query.getCount();
			if (cnt > 0) {
				for (int i = 0; i < cnt; ++i) {
					int j = query.getInt(0);
					cardArrays[j] = query.getInt(1);
					query.moveToNext();
				}
			}
			query.close();
			database.setTransactionSuccessful();
		} catch (Throwable e) {
			e.printStackTrace();
		} finally {
			database.endTransaction();
			database.close();
		}
		return cardArrays;
	}

	/**
	 * Maps cardID to nums the same way as loadScoreCards, but reads buyScoreCardTable.
	 */
	public static int[] loadBuyScoreCards(GameDbHelper helper) {
		int[] cardArrays = new int[GameState.generals.length];
		SQLiteDatabase database = helper.getWritableDatabase();
		database.beginTransaction();
		try {
			Cursor query = database.query("buyScoreCardTable", new String[] {
					"cardID", "nums" }, null, null, null, null, null, null);
			query.moveToFirst();
			int cnt = query.getCount();
			if (cnt > 0) {
				for (int i = 0; i < cnt; ++i) {
					int j = query.getInt(0);
					cardArrays[j] = query.getInt(1);
					query.moveToNext();
				}
			}
			query.close();
			database.setTransactionSuccessful();
		} catch (Throwable e) {
			e.printStackTrace();
		} finally {
			database.endTransaction();
			database.close();
		}
		return cardArrays;
	}

}
