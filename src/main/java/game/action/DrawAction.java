/*
 * Runs a draw step off the session queue: drawCards either requeues itself under 21 so the acting
 * player can take from the other's hand, or ends the step.
 */
package game.action;

import app.battle.BattleActions;
import app.battle.Player;
import app.frame.TargetPacket;
import app.game.GameState;

public final class DrawAction extends TargetPacket {
	public DrawAction(byte source, byte target, int tag, byte attackNum) {
		super(source, target, tag, -1, attackNum);
	}

	public DrawAction(byte[] data, int offset) {
		super(data, offset);
	}

	public final void drawCards(boolean extra) {
		// Entry 22 is popped before the branch, on both paths.
		GameState.session.eventQueue.popToState(22);
		Player src = BattleActions.getPlayerAt(kind);
		if (extra) {
			Player dst = BattleActions.getPlayerAt(sub);
			items = dst.buildHandView(false, true, true, false);
			// With cards to take, the action is pushed again under 21 and returns early, so ttl is
			// left unchanged; only the local player's status list shows the cards.
			if ((items != null) && (items.length > 0)) {
				src.beginTurn();
				GameState.session.eventQueue.push(21, this);
				if (GameState.session.kind == src.kind) {
					GameState.popupAd.statusList.clearCards();
					GameState.popupAd.statusList.addCards(items);
					GameState.popupAd.statusList.setInfo(null, false, 1, 1);
				}
				return;
			} else {
				GameState.popupAd.clearPrompt();
				src.beginTurn();
				if (GameState.session.kind == src.kind) {
					GameState.popupAd.actionPanel.setAutoPlay(true);
					GameState.popupAd.actionPanel.updateButtons(true, true, false);
				}
				// An empty hand ends the step the same way as the no-extra path, plus a notice
				// that the other player has no cards.
				String message = dst.script.name + "没牌了";
				GameState.popupAd.show(message, false);
				GameState.popupAd.show(message, -1);
			}
		} else {
			GameState.popupAd.clearPrompt();
			src.beginTurn();
			if (GameState.session.kind == src.kind) {
				GameState.popupAd.actionPanel.setAutoPlay(true);
				GameState.popupAd.actionPanel.updateButtons(true, true, false);
			}
		}
		ttl = 1800;
	}
}
