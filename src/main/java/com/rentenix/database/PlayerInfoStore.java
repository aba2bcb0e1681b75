/*
 * Loads and saves the player record by joining one row of the SQLite playerInfoTable with the
 * values in the "luckTable" preferences and the YoumiPointsManager points balance. loadPlayerInfo
 * reads the newest row and then layers the preference values onto the same CardInfo, refilling the
 * daily luck allowance once a day has passed. savePlayerInfo writes the row back and then passes
 * the object to GameStatePrefs.savePlayerState for the preference side. Database work runs inside
 * a transaction that is closed in finally, and errors are printed rather than thrown.
 */
package com.rentenix.database;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.net.card.CardInfo;

import com.rentenix.manager.GameActivity;

import net.youmi.android.appoffers.YoumiPointsManager;

public final class PlayerInfoStore {

	/**
	 * Returns null when playerInfoTable has no rows or the query fails; the preference fields are
	 * filled only for a non-null player.
	 */
	public static CardInfo loadPlayerInfo(GameDbHelper helper) {
		SQLiteDatabase database = helper.getWritableDatabase();
		database.beginTransaction();
		CardInfo player = null;
		try {
			// Sorting by id descending makes the first cursor row the most recently inserted
			// player row.
			Cursor query = database.query("playerInfoTable", new String[] {
					"nickName", "level", "score", "winNums", "loseNums",
					"deathNums", "killNums", "maxWinStreakNums",
					"maxLostStreakNums", "isLastWin", "lastStreakNums" }, null,
					null, null, null, "id desc", null);
			query.moveToFirst();
			if (query.getCount() > 0) {
				player = new CardInfo(true);
				player.name = query.getString(0);
				player.count = query.getInt(1);
				player.offset = query.getInt(2);
				player.damage = query.getInt(3);
				player.turn = query.getInt(4);
				player.heal = query.getInt(5);
				player.shield = query.getInt(6);
				player.block = query.getInt(7);
				player.cardId = query.getInt(8);
				// isLastWin is stored as an integer, and only the value 1 maps to true.
				player.locked = query.getInt(9) == 1;
				player.duration = query.getInt(10);
			}
			query.close();
			database.setTransactionSuccessful();
			if (player != null) {
				SharedPreferences preferences;
				new GameStatePrefs();
				preferences = GameActivity.getInstance().getSharedPreferences(
						"luckTable", Context.MODE_PRIVATE);
				player.index = preferences.getInt("luckNums", 0);
				// The default of 50 matches the daily refill value used below.
				player.capacity = preferences.getInt("todayTotalLuckNums", 50);
				player.mana = YoumiPointsManager
						.queryPoints(GameActivity.getInstance());
				if (player.mana < 0) {
					player.mana = 0;
				}
				player.gold = preferences.getInt("lifeNums", 0);
				long lastLuckTime = preferences.getLong("lastLuckTime", -1L);
				// A missing stamp (the default -1) or a zero stamp counts as a first run: the
				// current values are saved and the stamp is set to now, leaving capacity
				// unchanged.
				if (lastLuckTime <= 0) {
					GameStatePrefs.savePlayerState(player, true);
				} else if (System.currentTimeMillis() - lastLuckTime >= 86400000) {
					// a day has passed: refill the daily luck allowance
					player.capacity = 50;
					// 86400000 ms is 24 hours, so a stamp from 25 hours ago triggers the refill.
					// savePlayerState then stamps the current time again, so the next refill waits
					// a full day.
					GameStatePrefs.savePlayerState(player, true);
				}
				player.slot = preferences.getInt("zhiBaGeneralID", -1);
				player.stage = preferences.getInt("zhiBaLevel", 1);
				player.priority = preferences.getInt("zhiBaExp", 0);
				player.scaleX = preferences.getFloat("bloods", 0.0f);
				player.scaleY = preferences.getFloat("attackPoint", 0.0f);
				player.rotation = preferences.getFloat("defencePoint", 0.0f);
				player.opacity = preferences.getFloat("levelBloods", 0.0f);
				player.offsetX = preferences.getFloat("levelAttackPoint", 0.0f);
				player.offsetY = preferences
						.getFloat("levelDefencePoint", 0.0f);
				player.velocityX = preferences.getFloat("otherBloods", 0.0f);
				player.velocityY = preferences
						.getFloat("otherAttackPoint", 0.0f);
				player.weight = preferences.getFloat("otherDefencePoint", 0.0f);
				player.group = preferences.getInt("skillPoint", 0);
				player.tag = preferences.getInt("weaponCardID", -1);
				player.sortOrder = preferences.getInt("shieldCardID", -1);
				player.owner = preferences.getInt("defenceHorseCardID", -1);
				player.cardType = preferences.getInt("attackHorseCardID", -1);
			}
		} catch (Throwable ex) {
			ex.printStackTrace();
		} finally {
			database.endTransaction();
			database.close();
		}
		return player;
	}

	/**
	 * Keeps the player as one logical row: if any row exists, every row with id >= 0 is updated
	 * with the same values; otherwise one row is inserted.
	 */
	public static void savePlayerInfo(GameDbHelper helper, CardInfo player) {
		SQLiteDatabase database = helper.getWritableDatabase();
		database.beginTransaction();
		try {
			ContentValues values = new ContentValues();
			values.put("nickName", player.name);
			values.put("level", player.count);
			values.put("score", player.offset);
			values.put("winNums", player.damage);
			values.put("loseNums", player.turn);
			values.put("deathNums", player.heal);
			values.put("killNums", player.shield);
			values.put("maxWinStreakNums", player.block);
			values.put("maxLostStreakNums", player.cardId);
			values.put("isLastWin", player.locked ? 1 : 0);
			values.put("lastStreakNums", player.duration);
			Cursor query = database.query("playerInfoTable",
					new String[] { "id" }, null, null, null, null, null, null);
			query.moveToFirst();
			if (query.getCount() > 0) {
				database.update("playerInfoTable", values, "id>=?",
						new String[] { "0" });
			} else {
				database.insert("playerInfoTable", null, values);
			}
			query.close();
			database.setTransactionSuccessful();
			// The preference side is saved with updateLastLuckTime false, so saving never restarts
			// the daily luck window; pending energy is still settled there.
			if (player != null) {
				new GameStatePrefs();
				GameStatePrefs.savePlayerState(player, false);
			}
		} catch (Throwable ex) {
			ex.printStackTrace();
		} finally {
			database.endTransaction();
			database.close();
		}
	}

}
