/*
 * Handles a guard seat's yes or no answer about the seat in code. On yes, that seat's cards are
 * gathered into entries. If there are any, the guard's turn starts with this record pushed as
 * state 25, and a local guard sees them in the status list. If there are none, or the answer is
 * no, the guard resumes with its normal buttons.
 */
package game.action;

import app.battle.BattleActions;
import app.battle.Player;
import app.frame.RangeRecord;
import app.game.GameState;

public final class DrawSkill extends RangeRecord {
    public DrawSkill(byte seat, byte target, int value) {
        super(seat, target, value, -1);
    }

    public DrawSkill(byte[] data, int offset) { super(data, offset); }

    public final void confirmGuard(boolean yes) {
        GameState.session.eventQueue.remove(28);
        Player guard = BattleActions.getPlayerAt(this.tag);
        if (yes) {
            Player drawPlayer = BattleActions.getPlayerAt(this.code);
            // buildNodes is called with fixed flags; a null result is handled the same way as an
            // empty array.
            this.entries = drawPlayer.buildNodes(false, true, true, false);
            if (this.entries != null && this.entries.length > 0) {
                guard.beginTurn();
                GameState.session.eventQueue.pushStateCard(25, this);
                if (GameState.session.kind == guard.kind) {
                    GameState.popupAd.statusList.clearCards();
                    GameState.popupAd.statusList.addCards(this.entries);
                    GameState.popupAd.statusList.setInfo(null, false, 1, 0);
                    return;
                }
                return;
            }
            GameState.popupAd.clearPrompt();
            guard.beginTurn();
            if (GameState.session.kind == guard.kind) {
                GameState.popupAd.actionPanel.setAutoPlay(true);
                GameState.popupAd.actionPanel.updateButtons(true, true, false);
            }
            // Reached when the seat in code yielded no entries; the same text goes to both the
            // prompt and the message log.
            String msg = String.valueOf(drawPlayer.script.name) + "没牌了";
            GameState.popupAd.showPrompt(msg, false);
            GameState.popupAd.showMessage(msg, -1);
        } else {
            GameState.popupAd.clearPrompt();
            guard.beginTurn();
            if (GameState.session.kind == guard.kind) {
                GameState.popupAd.actionPanel.setAutoPlay(true);
                GameState.popupAd.actionPanel.updateButtons(true, true, false);
            }
        }
        // ttl is set only on the no-entries and no paths; the branch that pushes state 25 returns
        // before reaching it.
        this.ttl = 1800;
    }
}
