/*
 * Carries the choice for an Ice Sword discard: setTargets copies each card's value and flag into
 * parallel arrays, and discardIceSword discards the chosen indices from the player at mode and
 * ends the queued attack, or applies its default damage when none were chosen.
 */
package game.action;

import app.battle.BattleActions;
import app.battle.Player;
import app.frame.WeightsPacket;
import app.game.GameState;
import app.ui.EffectLayer;
import game.card.CardInfo;

public final class IceSwordAction extends WeightsPacket {
	public IceSwordAction(byte targetId, byte sourceId) {
		super(targetId, sourceId);
	}

	public final void setTargets(CardInfo[] itms) {
		int length = itms.length;
		// Both arrays are sized from the first call's input and reused after that.
		if (weights == null) {
			weights = new int[length];
		}
		if (flags == null) {
			flags = new boolean[length];
		}
		for (int i = 0; i < length; i++) {
			weights[i] = itms[i].value;
			flags[i] = itms[i].flag;
		}
	}

	public final void discardIceSword() {
		GameState.popupAd.clearPrompt();
		if (values != null) {
			EffectLayer.resetSelection(kind);
			Player source = BattleActions.getPlayerAt(kind);
			Player target = BattleActions.getPlayerAt(mode);
			GameState.popupAd.effects.playAttackEffects(mode, values);
			String message = source.script.name + "使用武器【寒冰剑】，弃掉"
					+ target.script.name;
			for (int i = 0; i < values.length; i++) {
				message += GameState.cards[values[i]].getFullTitle();
			}
			GameState.popupAd.show(message, -1);
			Player.discardIndices(target, values);
			CardAttackAction eq = (CardAttackAction) GameState.session.eventQueue
					.data();
			// The queue's current data must be a CardAttackAction, or this cast fails.
			eq.step2 = 5;
			eq.endAttackSequence();
		} else {
			((CardAttackAction) GameState.session.eventQueue.data())
					.applyDefaultDamage();
		}
	}
}
