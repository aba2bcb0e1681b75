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
			items = dst.collectCards(false, true, true, false);
			// Null or empty items fall through to the no-cards message.
			if ((items != null) && (items.length > 0)) {
				src.beginTurn();
				// Tag 21 is pushed with this action, and the early return leaves ttl unchanged.
				GameState.session.eventQueue.pushStateCard(21, this);
				if (GameState.session.relations == src.relations) {
					GameState.popupAd.panel.reset();
					GameState.popupAd.panel.showCards(items);
					GameState.popupAd.panel.show(null, false, 1, 1);
				}
				return;
			} else {
				GameState.popupAd.closePopups();
				src.beginTurn();
				if (GameState.session.relations == src.relations) {
					GameState.popupAd.board.setVisible(true);
					GameState.popupAd.board.refresh(true, true, false);
				}
				String message = dst.leader.name + "没牌了";
				GameState.popupAd.show(message, false);
				GameState.popupAd.show(message, -1);
			}
		} else {
			GameState.popupAd.closePopups();
			src.beginTurn();
			if (GameState.session.relations == src.relations) {
				GameState.popupAd.board.setVisible(true);
				GameState.popupAd.board.refresh(true, true, false);
			}
		}
		// Reached only when no card choice is pending.
		ttl = 1800;
	}
}
