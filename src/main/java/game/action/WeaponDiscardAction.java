/*
 * Handles a weapon discard: with entries chosen, the acting player discards them itself, their
 * titles are announced, and the queued attack is set to step 7 before discardTile; with none, the
 * attack sequence ends.
 */
package game.action;

import app.battle.BattleActions;
import app.battle.Player;
import app.frame.EntriesPacket;
import app.game.GameState;
import app.ui.EffectLayer;

public final class WeaponDiscardAction extends EntriesPacket {
	public WeaponDiscardAction(byte kind, byte target) {
		super(kind, target);
	}

	public final void discardWeapon() {
		GameState.popupAd.clearPrompt();
		if (entries != null) {
			EffectLayer.resetSelection(kind);
			Player source = BattleActions.getPlayerAt(kind);
			GameState.popupAd.effects.playAttackEffects(kind, entries);
			source.canAct = false;
			String message = source.script.name + "使用武器【贯石斧】，弃掉：";
			for (int i = 0; i < entries.length; i++) {
				message += GameState.cards[entries[i]].getFullTitle();
			}
			GameState.popupAd.show(message, -1);
			// Unlike the Ice Sword path, the cards come from the source, not the target.
			Player.discardIndices(source, entries);
			CardAttackAction eq = (CardAttackAction) GameState.session.eventQueue.data();
			eq.step2 = 7;
			eq.discardTile();
		} else {
			((CardAttackAction) GameState.session.eventQueue.data()).endAttackSequence();
		}
	}
}
