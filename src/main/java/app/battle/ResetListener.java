/*
 * Wipes the saved collection when the dialog fires. Base, smart-express, equip and zhiBa cards and
 * the stages are each set to null on the ranking, and that null is written through GameDbHelper so
 * the stored data matches. Then the hand is cleared, and after the steps noted below the level-1
 * MainMenu is refreshed last.
 */
package app.battle;

import app.slots.Ranking;

import app.game.GameState;

import com.rentenix.database.GameDbHelper;
import com.rentenix.manager.DialogListener;
import com.rentenix.manager.GameView;

import app.ui.MainMenu;

final class ResetListener implements DialogListener{
	final Player owner;
	ResetListener(Player player) {
		this.owner = player;
	}

	@Override
	public final void onEvent(final int eventId,final int param) {
		Ranking ranking=GameState.ranking;
		GameDbHelper db=GameDbHelper.getInstance();
		ranking.baseCards=null;
		db.saveBaseCards(ranking.baseCards);
		ranking.smartExpressCards=null;
		db.saveSmartExpressCards(ranking.smartExpressCards);
		ranking.equipCards=null;
		db.saveEquipCards(ranking.equipCards);
		ranking.zhiBaCards=null;
		db.saveZhiBaCards(ranking.zhiBaCards);
		ranking.stages=null;
		db.saveGameTasks(ranking.stages);
		ranking.handCards.clear();
		// The hand cards bought are dropped after the five saves and the hand clear. The ranking
		// is reset afterwards.
		db.clearBuyedZhiBaCards();
		GameState.ranking.reset();
		MainMenu menu=(MainMenu) GameView.getInstance().popToLevel(1);
		menu.refreshAll();
	}

}
