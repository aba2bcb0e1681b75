/*
 * Resumes a paused action: dispatch pops the session queue to the tag, stops both players named by
 * typeId and subType from acting, then calls the follow-up of the record now on top.
 */
package game.action;

import app.battle.BattleActions;
import app.battle.Player;
import app.frame.ThreeByteMessage;
import app.game.GameState;

public final class CardActionHandler extends ThreeByteMessage {
	public CardActionHandler(byte typeId, byte subType) {
		super(typeId, subType);
	}

	/**
	 * The entry under tag is popped first; the switch resumes the record beneath it.
	 */
	public final void dispatch(int tag) {
		GameState.session.eventQueue.popToState(tag);
		Player src = BattleActions.getPlayerAt(typeId);
		Player dst = BattleActions.getPlayerAt(subType);
		src.canAct = false;
		dst.canAct = false;
		// Queued data must match the cast for its state; unlisted states do nothing.
		switch (GameState.session.eventQueue.peekState()) {
		case 15:
		case 17:
		case 18:
			((CardAttackAction) GameState.session.eventQueue.data())
					.resolveEquipEffect();
			break;
		case 151:
			((DamageAction) GameState.session.eventQueue.data()).resolveEffect();
			break;
		case 235:
			((CardResolver) GameState.session.eventQueue.data())
					.checkEquipAction();
			break;
		}
	}
}
