package app.battle;

import app.slots.RankingData;

import app.game.GameState;

import com.rentenix.database.GameDbHelper;
import com.rentenix.manager.EventListener;
import com.rentenix.manager.GameView;

import app.ui.MainMenu;

/**
 * Clears every stored ranking and then returns to the menu. The event id and param are ignored.
 */
final class ResetListener implements EventListener{
	final Player owner;
	ResetListener(Player player) {
		this.owner = player;
	}

	@Override
	public final void onEvent(final int eventId,final int param) {
		RankingData ranking=GameState.ranking;
		GameDbHelper db=GameDbHelper.getInstance();
		ranking.mainRecords=null;
		// Each record set is nulled before it is saved, so the save receives null.
		db.saveRecords(ranking.mainRecords);
		ranking.extraRecords=null;
		db.saveRecords(ranking.extraRecords);
		ranking.battleRecords=null;
		db.saveBattleRecords(ranking.battleRecords);
		ranking.matchRecords=null;
		db.saveMatchRecords(ranking.matchRecords);
		ranking.stageRecords=null;
		db.saveStageRecords(ranking.stageRecords);
		ranking.recordCache.clear();
		// One commit runs after all five saves and the cache clear. The ranking is reset
		// afterwards.
		db.commit();
		GameState.ranking.reset();
		// The screen at level 1 is cast to MainMenu.
		MainMenu menu=(MainMenu) GameView.getInstance().popToLevel(1);
		menu.refreshAll();
	}

}
