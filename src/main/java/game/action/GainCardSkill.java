/*
 * Resolves a seat's choice to take the cards listed in ids. On yes, it shows effect 72 and an
 * arrow for those cards, gives them to the seat through applyIndices and toggles the seat's marked
 * flag, so two uses in a row restore it. Either way, canAct is cleared and event 266 leaves the
 * session queue.
 */
package game.action;

import app.battle.BattleActions;
import app.battle.Player;
import app.frame.IdListPacket;
import app.game.GameState;

public final class GainCardSkill extends IdListPacket {
    public GainCardSkill(byte seat, int value) { super(seat, value); }

    public final void confirmGain(boolean yes) {
        Player guard = BattleActions.getPlayerAt(this.kind);
        guard.canAct = false;
        if (yes) {
            GameState.popupAd.effects.addTargetEffect(this.kind, 72);
            String msg = String.valueOf(guard.script.name) + "发动技能【据守】，获得" + this.ids.length + "张牌";
            GameState.popupAd.showMessage(msg, -1);
            GameState.popupAd.effects.addArrowEffect(this.kind, this.ids, false, false);
            guard.applyIndices(this.ids);
            guard.state.marked = !guard.state.marked;
        }
        GameState.session.eventQueue.remove(266);
    }
}
