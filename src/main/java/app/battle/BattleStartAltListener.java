/*
 * Answers the battle dialog. Event 100 pops the view back to the GameState.popupAd screen and
 * attaches a new MatchResultScreen built from GameState.players to it. Any other event id does
 * nothing, and param is ignored.
 */
package app.battle;

import app.game.GameState;

import com.rentenix.manager.DialogListener;
import com.rentenix.manager.GameView;

import app.ui.MatchResultScreen;

final class BattleStartAltListener implements DialogListener{
	final Player owner;
	BattleStartAltListener(Player player) {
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
