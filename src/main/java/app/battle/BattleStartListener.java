/*
 * On event 100, returns the view to the GameState.popupAd screen and hangs a new MatchResultScreen
 * (2, -1, the current seats, false) on it. Other ids are ignored, and so is the stored owner.
 */
package app.battle;

import app.game.GameState;

import com.rentenix.manager.DialogListener;
import com.rentenix.manager.GameView;

import app.ui.MatchResultScreen;

final class BattleStartListener implements DialogListener{
	final Player owner;
	BattleStartListener(Player player) {
		this.owner = player;
	}

	@Override
	public final void onEvent(final int eventId,final int param) {
		if(eventId==100){
	    	GameView.getInstance().popToScreen(GameState.popupAd);
	        MatchResultScreen matchResultScreen = new MatchResultScreen(2, -1, GameState.players, false);
	        GameState.popupAd.attachTo(matchResultScreen);
		}
	}

}
