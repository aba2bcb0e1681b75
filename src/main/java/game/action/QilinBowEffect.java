/*
 * Removes one card from slot C or slot D of the seat in code before the pending attack deals
 * damage. When offset is not -1, it is compared with the target's slot C index first and then its
 * slot D index. The matching slot is cleared and a message names the card; if both slots share the
 * index, only slot C is cleared. In every case the CardAttackAction on top of the session queue
 * then applies its default damage, so that action must be on top.
 */
package game.action;

import app.battle.BattleActions;
import app.battle.Player;
import app.frame.OffsetRecord;
import app.game.GameState;
import app.ui.EffectLayer;

public final class QilinBowEffect extends OffsetRecord {
    public QilinBowEffect(byte seat, byte target) { super(seat, target); }

    public final void startJudge() {
        GameState.popupAd.refresh();
        if (this.offset != -1) {
            EffectLayer.resetSelection(this.tag);
            Player source = BattleActions.getPlayerAt(this.tag);
            Player target = BattleActions.getPlayerAt(this.code);
            GameState.popupAd.effects.addUnitIconDefault(this.code, this.offset, false);
            String only = String.valueOf(source.script.name) + "使用【麒麟弓】弃掉 ";
            if (target.slotCIndex == this.offset) {
                GameState.popupAd.showMessage(String.valueOf(only) + target.script.name + GameState.cards[target.slotCIndex].getFullTitle(), -1);
                target.slotC = null;
                target.slotCIndex = -1;
            } else if (target.slotDIndex == this.offset) {
                GameState.popupAd.showMessage(String.valueOf(only) + target.script.name + GameState.cards[target.slotDIndex].getFullTitle(), -1);
                target.slotD = null;
                target.slotDIndex = -1;
            }
        }
        ((CardAttackAction) GameState.session.eventQueue.peek()).applyDefaultDamage();
    }
}
