/*
 * Writes a player's progress into the private "luckTable" SharedPreferences store and settles the
 * player's pending energy change against the YoumiPointsManager points balance, then reads that
 * balance back into mana. PlayerInfoStore calls it after saving the database row, and while
 * loading when the luck timestamp is missing or at least a day old.
 */
package com.rentenix.database;

import android.content.Context;
import android.content.SharedPreferences;

import app.net.card.CardInfo;

import com.rentenix.manager.GameActivity;

import net.youmi.android.appoffers.YoumiPointsManager;

public final class GameStatePrefs {

	/**
	 * When updateLastLuckTime is true, lastLuckTime is set to the current time, which restarts the
	 * 24-hour window that loadPlayerInfo checks before it refills capacity to 50.
	 */
	public static void savePlayerState(CardInfo player,
			boolean updateLastLuckTime) {
		SharedPreferences preferences = GameActivity.getInstance()
				.getSharedPreferences("luckTable", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putInt("luckNums", player.index);
		editor.putInt("todayTotalLuckNums", player.capacity);
		GameActivity activity = GameActivity.getInstance();
		// energy holds a signed pending change: +30 awards 30 points, -30 spends 30, and 0 makes
		// no call. Setting it back to 0 afterwards stops a later save from applying the same
		// change again.
		if (player.energy > 0) {
			YoumiPointsManager.awardPoints(activity, player.energy);
		} else if (player.energy < 0) {
			YoumiPointsManager.spendPoints(activity, -player.energy);
		}
		player.energy = 0;
		// mana mirrors the balance after the award or spend, and a negative query result is stored
		// as 0.
		player.mana = YoumiPointsManager.queryPoints(activity);
		if (player.mana < 0) {
			player.mana = 0;
		}
		editor.putInt("lifeNums", player.gold);
		if (updateLastLuckTime) {
			editor.putLong("lastLuckTime", System.currentTimeMillis());
		}
		editor.putInt("zhiBaGeneralID", player.slot);
		editor.putInt("zhiBaLevel", player.stage);
		editor.putInt("zhiBaExp", player.priority);
		editor.putFloat("bloods", player.scaleX);
		editor.putFloat("attackPoint", player.scaleY);
		editor.putFloat("defencePoint", player.rotation);
		editor.putFloat("levelBloods", player.opacity);
		editor.putFloat("levelAttackPoint", player.offsetX);
		editor.putFloat("levelDefencePoint", player.offsetY);
		editor.putFloat("otherBloods", player.velocityX);
		editor.putFloat("otherAttackPoint", player.velocityY);
		editor.putFloat("otherDefencePoint", player.weight);
		editor.putInt("skillPoint", player.group);
		editor.putInt("weaponCardID", player.tag);
		editor.putInt("shieldCardID", player.sortOrder);
		editor.putInt("defenceHorseCardID", player.owner);
		editor.putInt("attackHorseCardID", player.cardType);
		// commit writes all the keys above in one synchronous write.
		editor.commit();
	}

}
