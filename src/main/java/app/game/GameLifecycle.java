/*
 * Reacts to the activity's lifecycle callbacks. onStart rebuilds the out-of-game state: it loads
 * the saved status, stored cards and unlocked generals from the database, overlays saved
 * preferences onto GameState.settings, applies brightness, scale and music, and then clears the
 * player list. onPause and onResume switch both sound players and the view's update loop off and
 * on. onPause also freezes a running game through GameState.pauseGame, but onResume never calls
 * GameState.resumeGame, so a game paused here stays paused. onExit silences sound and turns
 * Bluetooth off.
 */
package app.game;

import android.content.SharedPreferences;

import app.slots.GeneralFlags;
import app.slots.Inventory;
import app.battle.BattleActions;
import app.ui.MainMenuScreen;
import app.util.GameSettings;

import com.rentenix.bluetooth.Connector;
import com.rentenix.database.GameDbHelper;
import com.rentenix.manager.GameActivity;
import com.rentenix.manager.GameListener;
import com.rentenix.manager.GameView;

public final class GameLifecycle implements GameListener {
	@Override
	public final void onStart() {
		final GameDbHelper gameDbHelper = GameDbHelper.getInstance();
		GameState.session.node = gameDbHelper.loadGameStatus();
		final GameSettings settings = GameState.settings;
		final SharedPreferences sharedPreferences = GameActivity.getInstance().getSharedPreferences("gameset_prisalio", 0);
		// Each read falls back to the field's current value, so a key missing from the preferences
		// keeps the default that GameSettings already holds.
		settings.vibrateEnabled = sharedPreferences.getBoolean("enableVibrateEffect", settings.vibrateEnabled);
		settings.fullScreenEnabled = sharedPreferences.getBoolean("enableFullScreen", settings.fullScreenEnabled);
		settings.bgMusicEnabled = sharedPreferences.getBoolean("enableBgMusic", settings.bgMusicEnabled);
		settings.soundEffectEnabled = sharedPreferences.getBoolean("enableSoundEffect", settings.soundEffectEnabled);
		settings.screenBrightness = sharedPreferences.getInt("screenBrightness", settings.screenBrightness);
		settings.aiDelayTime = sharedPreferences.getInt("aiDelayTime", settings.aiDelayTime);
		settings.playerNums = sharedPreferences.getInt("playerNums", settings.playerNums);
		settings.selectExPackage = sharedPreferences.getBoolean("selectExPackage", settings.selectExPackage);
		settings.selectJunZhenPackage = sharedPreferences.getBoolean("selectJunZhenPackage", settings.selectJunZhenPackage);
		settings.selectTbPackage = sharedPreferences.getBoolean("selectTbPackage", settings.selectTbPackage);
		settings.selectTianGangPackage = sharedPreferences.getBoolean("selectTianGangPackage", settings.selectTianGangPackage);
		settings.selectDiShaPackage = sharedPreferences.getBoolean("selectDiShaPackage", settings.selectDiShaPackage);
		settings.hasDragHead = sharedPreferences.getBoolean("hasDragHead", settings.hasDragHead);
		// Unlike the keys above, a missing count resets to 0 instead of keeping the current value.
		settings.downLoadAppNums = sharedPreferences.getInt("downLoadAppNums", 0);
		final Inventory inventory = GameState.deckState;
		inventory.counts = gameDbHelper.loadScoreCards();
		inventory.bought = gameDbHelper.loadZhiBaCards();
		final GeneralFlags generalFlags = GameState.skillState;
		generalFlags.unlocked = gameDbHelper.loadBuyGenerals();
		// tier-0 generals are always owned
		for (int i = generalFlags.unlocked.length - 1; i >= 0; --i) {
			if (GameState.tactics[i].tier == 0) {
				generalFlags.unlocked[i] = true;
			}
		}
		GameActivity.getInstance().setScreenBrightness(settings.screenBrightness);
		GameView.getInstance().updateScale(false, settings.fullScreenEnabled);
		app.util.SoundPlayer.getInstance().playBgm(false, false);
		// refreshPlayers is handed the current array before the next line clears it.
		BattleActions.refreshPlayers(GameState.players, true);
		GameState.players = null;
		GameState.turnCount = 0;
		GameState.inGame = false;
	}

	@Override
	public final boolean onPause() {
		// Two different players are switched off: the app.util one, which onStart uses for
		// background music, and this package's clip player.
		app.util.SoundPlayer.getInstance().enableSound(false);
		SoundPlayer.getInstance().setEnabled(false);
		GameView.getInstance().suspendUpdates();
		if (GameState.featureEnabled) {
			GameState.pauseGame();
			if (GameState.running && GameState.popupAd != null && GameState.popupAd.isActive()) {
				(new MainMenuScreen(2)).detach();
			}
		}
		return true;
	}

	@Override
	public final boolean onResume() {
		app.util.SoundPlayer.getInstance().enableSound(true);
		SoundPlayer.getInstance().setEnabled(true);
		GameView.getInstance().resumeUpdates();
		return true;
	}

	@Override
	public final void onExit() {
		app.util.SoundPlayer.getInstance().enableSound(false);
		Connector.disableBluetooth();
	}
}
