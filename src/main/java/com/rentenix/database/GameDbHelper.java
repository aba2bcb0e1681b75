/*
 * Owns the game's SQLite database: creates and upgrades its tables and writes player progress,
 * stage tasks, card stocks, purchases and win statistics. One shared instance comes from
 * getInstance. Each write method here gets the writable database, works inside one transaction,
 * marks it successful only if no exception occurred and closes the database in finally, so the
 * next call reopens it. Reading and player-info saving are handed to PlayerInfoStore, GeneralDao,
 * ScoreCardStore and StatusTableStats, which receive this helper. Errors are printed and
 * swallowed, so callers never learn a write failed; a failed transaction rolls back and leaves the
 * earlier rows in place.
 */
package com.rentenix.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.net.card.CardInfo;

import com.rentenix.manager.GameActivity;

import game.card.StageConfig;

public final class GameDbHelper extends SQLiteOpenHelper {

	GameDbHelper() {
		// Version 4. onUpgrade creates the tables added after versions 1, 2 and 3.
		super(GameActivity.getInstance(), "com.rentenix.sgkill.dbmanager", null, 4);
	}

	private static GameDbHelper instance;
	
	/**
	 * Lazy, unsynchronized singleton. The first call needs GameActivity.getInstance() to return
	 * the activity whose context opens the database.
	 */
	public final static GameDbHelper getInstance() {
		if (instance == null) {
			instance = new GameDbHelper();
		}
		return instance;
	}

	public final void saveGameStatus(final CardInfo info) {
		new PlayerInfoStore();
		PlayerInfoStore.savePlayerInfo(this, info);
	}

	public final void saveGameTasks(final StageConfig[] tasks) {
		new GameTaskTableMarker();
		final String tableName = "gameTaskTable";
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            // The table is replaced as a whole: every row with a non-negative id is deleted, then
            // one row is inserted per task. With tasks null the table is left empty. Because both
            // steps share the transaction, an exception restores the old rows.
            db.execSQL("delete from " + tableName + " where taskID >= 0");
            if (tasks != null) {
                for (int i = 0; i < tasks.length; i++) {
                    ContentValues values = new ContentValues();
                    StageConfig task = tasks[i];
                    values.put("taskID", task.taskId);
                    values.put("goldNums", task.goldReward);
                    values.put("expNums", task.expReward);
                    // A repeated taskId breaks the primary key. SQLiteDatabase.insert reports this
                    // by returning -1 instead of throwing, so the first row is kept and the save
                    // continues.
                    db.insert(tableName, null, values);
                }
            }
            db.setTransactionSuccessful();
        } catch (Throwable t) {
        	t.printStackTrace();
        } finally {
            db.endTransaction();
            db.close();
        }
	}
	
	public final void addScoreCard(final int type) {
		new ScoreCardStore();
		final String tableName = "scoreCardTable";
		SQLiteDatabase db = getWritableDatabase();
		db.beginTransaction();
		try {
			ContentValues values = new ContentValues();
			values.put("cardID", type);
			// Increment-or-insert keyed by cardID: an existing row gets nums + 1, and a missing
			// one starts at 1.
			Cursor cursor = db.query(tableName, new String[] { "cardID", "nums" }, "cardID == ?",
					new String[] { String.valueOf(type) }, null, null, null, null);
			cursor.moveToFirst();
			if (cursor.getCount() > 0) {
				int nums = cursor.getInt(1) + 1;
				// A stored value that makes the sum zero or negative is stored as 1, for example
				// -3 giving -2, or Integer.MAX_VALUE wrapping around. A stored 4 simply becomes 5.
				values.put("nums", nums <= 0 ? 1 : nums);
				db.update(tableName, values, "cardID == ?", new String[] { String.valueOf(type) });
			} else {
				values.put("nums", 1);
				db.insert(tableName, null, values);
			}
			cursor.close();
			db.setTransactionSuccessful();
		} catch (Throwable t) {
			t.printStackTrace();
		} finally {
			db.endTransaction();
			db.close();
		}
	}
	
	public final void decrementScoreCard(final int type) {
		new ScoreCardStore();
		final String tableName = "scoreCardTable";
		SQLiteDatabase db = getWritableDatabase();
		db.beginTransaction();
		try {
			ContentValues values = new ContentValues();
			values.put("cardID", type);
			Cursor cursor = db.query(tableName, new String[] { "cardID", "nums" }, "cardID == ?",
					new String[] { String.valueOf(type) }, null, null, null, null);
			cursor.moveToFirst();
			if (cursor.getCount() > 0) {
				int nums = cursor.getInt(1);
				// Counts never drop below zero. A missing row or a count of 0 is left untouched,
				// and 3 becomes 2.
				if (nums > 0) {
					nums--;
					values.put("nums", nums);
					db.update(tableName, values, "cardID == ?", new String[] { String.valueOf(type) });
				}
			}
			cursor.close();
			db.setTransactionSuccessful();
		} catch (Throwable t) {
			t.printStackTrace();
		} finally {
			db.endTransaction();
			db.close();
		}
	}
	
	public final void saveBaseCards(final int[][] cards) {
		new BaseCardTableMarker();
		final String tableName = "baseCardTable";
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            // Replace-all as in saveGameTasks. Each element must be {cardID, nums}.
            db.execSQL("delete from " + tableName + " where cardID >= 0");
            if (cards != null) {
                for (int i = 0; i < cards.length; i++) {
                    ContentValues values = new ContentValues();
                    final int[] card = cards[i];
                    final int id = card[0];
                    // An element with fewer than two entries throws
                    // ArrayIndexOutOfBoundsException. That rolls the transaction back and keeps
                    // the previous stock.
                    final int num = card[1];
                    values.put("cardID", id);
                    values.put("nums", num);
                    // 只插入不更新
                    db.insert(tableName, null, values);
                }
            }
            db.setTransactionSuccessful();
        } catch (Throwable t) {
        	t.printStackTrace();
        } finally {
            db.endTransaction();
            db.close();
        }
	}
	
	public final void saveEquipCards(final int[][] cards) {
		new EquipCardTableMarker();
		final String tableName = "equipCardTable";
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            // Same replace-all pattern as saveBaseCards, on equipCardTable.
            db.execSQL("delete from " + tableName + " where cardID >= 0");
            if (cards != null) {
                for (int i = 0; i < cards.length; i++) {
                    ContentValues values = new ContentValues();
                    final int[] card = cards[i];
                    final int id = card[0];
                    final int num = card[1];
                    values.put("cardID", id);
                    values.put("nums", num);
                    // 只插入不更新
                    db.insert(tableName, null, values);
                }
            }
            db.setTransactionSuccessful();
        } catch (Throwable t) {
        	t.printStackTrace();
        } finally {
            db.endTransaction();
            db.close();
        }
	}

	public final CardInfo loadGameStatus() {
		new PlayerInfoStore();
		CardInfo info = PlayerInfoStore.loadPlayerInfo(this);
		if (info != null) {
			new GeneralDao();
			// Both values are derived from generalTable after the player info is read. A null info
			// skips this and is returned as null.
			info.target = GeneralDao.findMostPlayedGeneralId(this);
			info.source = GeneralDao.findTopWinRateGeneralId(this);
		}
		return info;
	}

	public final int[] loadScoreCards() {
		new ScoreCardStore();
		return ScoreCardStore.loadScoreCards(this);
	}
	
	public final void recordGameResult(final CardInfo info, boolean isWin, int status, int general) {
		if (status >= 0) { // 状态类胜负
			new StatusTableStats();
			final String tableName = "statusTable";
			SQLiteDatabase db = getWritableDatabase();
			db.beginTransaction();
			try {
				// Numbers are written as strings; the integer columns' type affinity in SQLite
				// stores numeric text as integers.
				long now = System.currentTimeMillis();
				ContentValues values = new ContentValues();
				Cursor cursor = db.query(tableName,
						new String[] { "status", "winNums", "loseNums", "totalNums", "lastTime" }, "status == ?",
						new String[] { String.valueOf(status) }, null, null, null, null);
				cursor.moveToFirst();
				if (cursor.getCount() > 0) {
					// An update sets only the counter that changed, plus totalNums and lastTime. A
					// win on a row with 3 wins, 1 loss and 4 total writes winNums 4 and totalNums
					// 5.
					if (isWin) {
						values.put("winNums", String.valueOf(cursor.getInt(1) + 1));
					} else {
						values.put("loseNums", String.valueOf(cursor.getInt(2) + 1));
					}
					values.put("totalNums", String.valueOf(cursor.getInt(3) + 1));
					values.put("lastTime", now);
					db.update(tableName, values, "status == ?", new String[] { String.valueOf(status) });
				} else {
					values.put("status", String.valueOf(status));
					if (isWin) {
						values.put("winNums", String.valueOf(1));
						values.put("loseNums", String.valueOf(0));
					} else {
						values.put("winNums", String.valueOf(0));
						values.put("loseNums", String.valueOf(1));
					}
					values.put("totalNums", String.valueOf(1));
					values.put("lastTime", now);
					db.insert(tableName, null, values);
				}
				cursor.close();
				db.setTransactionSuccessful();
			} catch (Throwable t) {
				t.printStackTrace();
			} finally {
				db.endTransaction();
				db.close();
			}
			StatusTableStats.printStatusTable(this);
		}
		if (general >= 0) { // 武将胜负
			new GeneralDao();
			final String tableName = "generalTable";
			SQLiteDatabase db = getWritableDatabase();
			db.beginTransaction();
			try {
				long now = System.currentTimeMillis();
				ContentValues values = new ContentValues();
				Cursor cursor = db.query(tableName,
						new String[] { "generalID", "winNums", "loseNums", "totalNums" }, "generalID == ?",
						new String[] { String.valueOf(general) }, null, null, null, null);
				cursor.moveToFirst();
				if (cursor.getCount() > 0) {
					int wins = cursor.getInt(1);
					int loses = cursor.getInt(2);
					int total = cursor.getInt(3);
					if (isWin) {
						wins++;
					} else {
						loses++;
					}
					total++;
					values.put("winNums", String.valueOf(wins));
					values.put("loseNums", String.valueOf(loses));
					values.put("totalNums", String.valueOf(total));
					// Integer percentage, truncated: 2 wins out of 3 games gives 200 / 3 = 66.
					values.put("winPercent", String.valueOf(wins * 100 / total));
					values.put("lastTime", now);
					db.update(tableName, values, "generalID == ?", new String[] { String.valueOf(general) });
				} else {
					int wins = isWin ? 1 : 0;
					int loses = isWin ? 0 : 1;
					values.put("generalID", String.valueOf(general));
					values.put("winNums", String.valueOf(wins));
					values.put("loseNums", String.valueOf(loses));
					values.put("totalNums", String.valueOf(1));
					values.put("winPercent", String.valueOf(wins * 100 / 1));
					values.put("lastTime", now);
					db.insert(tableName, null, values);
				}
				cursor.close();
				db.setTransactionSuccessful();
			} catch (Throwable t) {
				t.printStackTrace();
			} finally {
				db.endTransaction();
				db.close();
			}
			GeneralDao.printGeneralTable(this);
	        // Refreshes both general ids from the updated table. info is dereferenced here, so it
	        // must not be null whenever general is non-negative.
	        info.target = GeneralDao.findMostPlayedGeneralId(this);
	        info.source = GeneralDao.findTopWinRateGeneralId(this);
		}
		// Player info is saved on every call, even when status and general are both negative and
		// no statistics changed.
		new PlayerInfoStore();
		PlayerInfoStore.savePlayerInfo(this, info);
	}
	
	public final void clearBuyedZhiBaCards() {
		new ZhiBaBuyedCardTableMarker();
		SQLiteDatabase db = getWritableDatabase();
		db.beginTransaction();
		try {
			// Removes every bought ZhiBa card row.
			db.execSQL("delete from ZhiBaBuyedCardTable where cardID >= 0");
			db.setTransactionSuccessful();
		} catch (Throwable t) {
			t.printStackTrace();
		} finally {
			db.endTransaction();
			db.close();
		}
	}
	
	public final void addBuyGeneral(final int generalID) {
		new BuyGeneralDao();
		final String tableName = "buyGeneralTable";
		SQLiteDatabase db = getWritableDatabase();
		db.beginTransaction();
		try {
			ContentValues values = new ContentValues();
			values.put("generalID", generalID);
			Cursor cursor = db.query(tableName, new String[] { "generalID" }, "generalID == ?",
					new String[] { String.valueOf(generalID) }, null, null, null, null);
			cursor.moveToFirst();
			// Inserted only when absent, so buying the same general twice leaves a single row.
			if (cursor.getCount() <= 0) {
				db.insert(tableName, null, values);
			}
			cursor.close();
			db.setTransactionSuccessful();
		} catch (Throwable t) {
			t.printStackTrace();
		} finally {
			db.endTransaction();
			db.close();
		}
	}
	
	public final boolean[] loadBuyGenerals() {
		new BuyGeneralDao();
		return BuyGeneralDao.readBuyGeneralFlags(this);
	}
	
	public final void addBuyedZhiBaCard(final int type) {
		new ZhiBaBuyedCardTableMarker();
		final String tableName = "ZhiBaBuyedCardTable";
		SQLiteDatabase db = getWritableDatabase();
		db.beginTransaction();
		try {
			ContentValues values = new ContentValues();
			values.put("cardID", type);
			Cursor cursor = db.query(tableName, new String[] { "cardID" }, "cardID == ?",
					new String[] { String.valueOf(type) }, null, null, null, null);
			cursor.moveToFirst();
			// Inserted only when absent, so each card id appears at most once.
			if (cursor.getCount() <= 0) {
				db.insert(tableName, null, values);
			}
			cursor.close();
			db.setTransactionSuccessful();
		} catch (Throwable t) {
			t.printStackTrace();
		} finally {
			db.endTransaction();
			db.close();
		}
	}
	
	public final int[] loadZhiBaCards() {
		new ScoreCardStore();
		// Reads through ScoreCardStore.loadBuyScoreCards, which receives this helper.
		return ScoreCardStore.loadBuyScoreCards(this);
	}
	
	public final void addBuyScoreCard(final int type) {
		new ScoreCardStore();
		final String tableName = "buyScoreCardTable";
		SQLiteDatabase db = getWritableDatabase();
		db.beginTransaction();
		try {
			ContentValues values = new ContentValues();
			values.put("cardID", type);
			Cursor cursor = db.query(tableName, new String[] { "cardID", "nums" }, "cardID == ?",
					new String[] { String.valueOf(type) }, null, null, null, null);
			cursor.moveToFirst();
			// Same increment-or-insert as addScoreCard, on buyScoreCardTable, with the same guard
			// against zero or negative sums.
			if (cursor.getCount() > 0) {
				int nums = cursor.getInt(1) + 1;
				values.put("nums", nums <= 0 ? 1 : nums);
				db.update(tableName, values, "cardID == ?", new String[] { String.valueOf(type) });
			} else {
				values.put("nums", 1);
				db.insert(tableName, null, values);
			}
			cursor.close();
			db.setTransactionSuccessful();
		} catch (Throwable t) {
			t.printStackTrace();
		} finally {
			db.endTransaction();
			db.close();
		}
	}
	
	public final void saveSmartExpressCards(final int[][] cards) {
		new SmartExpressCardTableMarker();
		final String tableName = "smartExpressCardTable";
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            // Replace-all as in saveBaseCards. A short element rolls the whole save back.
            db.execSQL("delete from " + tableName + " where cardID >= 0");
            if (cards != null) {
                for (int i = 0; i < cards.length; i++) {
                    ContentValues values = new ContentValues();
                    final int[] card = cards[i];
                    final int id = card[0];
                    final int num = card[1];
                    values.put("cardID", id);
                    values.put("nums", num);
                    db.insert(tableName, null, values);
                }
            }
            db.setTransactionSuccessful();
        } catch (Throwable t) {
        	t.printStackTrace();
        } finally {
            db.endTransaction();
            db.close();
        }
	}
	
	public final void saveZhiBaCards(final int[][] zhibas) {
		new ZhiBaCardTableMarker();
		final String tableName = "zhiBaCardTable";
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            // Replace-all as in saveBaseCards. A short element rolls the whole save back.
            db.execSQL("delete from " + tableName + " where cardID >= 0");
            if (zhibas != null) {
                for (int i = 0; i < zhibas.length; i++) {
                    ContentValues values = new ContentValues();
                    final int[] card = zhibas[i];
                    final int id = card[0];
                    final int num = card[1];
                    values.put("cardID", id);
                    values.put("nums", num);
                    db.insert(tableName, null, values);
                }
            }
            db.setTransactionSuccessful();
        } catch (Throwable t) {
        	t.printStackTrace();
        } finally {
            db.endTransaction();
            db.close();
        }
	}
	
	@Override
	public final void onCreate(final SQLiteDatabase db) {
		// One try covers every statement, so if one create fails the later tables are not created.
		// The error is printed, not rethrown, and the open still completes.
		try {
			String sql = "create table playerInfoTable(id integer primary key autoincrement," +
					"nickName text default null, " +
					"level integer default 1, " +
					"score integer default 0, " +
					"winNums integer default 0, " +
					"loseNums integer default 0, " +
					"deathNums integer default 0, " +
					"killNums integer default 0, " +
					"maxWinStreakNums integer default -1," +
					"maxLostStreakNums integer default -1, " +
					"isLastWin integer default 0, " +
					"lastStreakNums integer default 0 )";
			db.execSQL(sql);
			sql = "create table generalTable(generalID integer primary key, " +
					"winNums integer default 0, " +
					"loseNums integer default 0, " +
					"totalNums integer default 0, " +
					"winPercent integer default 0, " +
					"lastTime numeric )";
			db.execSQL(sql);
			sql = "create table statusTable(status integer primary key, " +
					"winNums integer default 0, " +
					"loseNums integer default 0, " +
					"totalNums integer default 0, " +
					"lastTime numeric )";
			db.execSQL(sql);
			sql = "create table scoreCardTable(cardID integer primary key, "
					+ "nums integer default 0 )";
			db.execSQL(sql);
			sql = "create table buyScoreCardTable(cardID integer primary key, "
					+ "nums integer default 0 )";
			db.execSQL(sql);
			sql = "create table buyGeneralTable(generalID integer primary key)";
			db.execSQL(sql);
			// A fresh database gets the version 4 tables here, so onUpgrade has nothing to add for
			// it.
			createVersion4Tables(db);
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}



	@Override
	public final void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
		// Each step creates the tables added after the stored version. From version 2 that is
		// buyGeneralTable plus the version 4 tables; from version 1 or lower it is all of them.
		if (newVersion > oldVersion) {

			String sql;
			try {
				if (oldVersion <= 1) {
					sql = "create table scoreCardTable(cardID integer primary key, "
							+ "nums integer default 0 )";
					db.execSQL(sql);
					sql = "create table buyScoreCardTable(cardID integer primary key, "
							+ "nums integer default 0 )";
					db.execSQL(sql);
				}
				if (oldVersion <= 2) {
					sql = "create table buyGeneralTable(generalID integer primary key)";
					db.execSQL(sql);
				}
			} catch (Throwable e) {
				e.printStackTrace();
			}
			// Its own try, so a version 3 database gets these tables even if an older step failed.
			if (oldVersion <= 3) {
				try {
					createVersion4Tables(db);
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Creates the tables that version 4 added: the stage tasks, the four shop card stocks
	 * ({cardID, nums}) and the bought ZhiBa cards, which the save methods above write.
	 */
	private static void createVersion4Tables(final SQLiteDatabase db) {
		// Plain create statements: if one of these tables already exists, its statement throws and
		// the remaining ones are skipped. Both callers catch the error.
		db.execSQL("create table gameTaskTable(taskID integer primary key, "
				+ "goldNums integer default 0, "
				+ "expNums integer default 0 )");
		db.execSQL("create table baseCardTable(cardID integer primary key, "
				+ "nums integer default 0 )");
		db.execSQL("create table equipCardTable(cardID integer primary key, "
				+ "nums integer default 0 )");
		db.execSQL("create table smartExpressCardTable(cardID integer primary key, "
				+ "nums integer default 0 )");
		db.execSQL("create table zhiBaCardTable(cardID integer primary key, "
				+ "nums integer default 0 )");
		db.execSQL("create table ZhiBaBuyedCardTable(cardID integer primary key)");
	}

}
