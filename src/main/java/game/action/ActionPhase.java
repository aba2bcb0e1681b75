/*
 * Drives a card action aimed at several seats. announceSkill lets seats in primary intercept the
 * source seat in tag, and otherwise startUse builds a CardAttackAction against the seat in code.
 * advanceTurn walks primary through the step counter, setting code to the next seat and starting
 * again, until step reaches size. Then it clears event 66 from every player's queue and hands
 * control back to the source seat. The fields tag, code, primary, flags, step, size, slots, mode,
 * count, enabled and version are inherited from ArrayRecord and shared by these calls.
 */
package game.action;

import app.battle.BattleActions;
import app.battle.Player;
import app.frame.ArrayRecord;
import app.game.GameState;
import app.slots.BattleAi;
import app.slots.BattleUnit;

public final class ActionPhase extends ArrayRecord {
    public ActionPhase(byte seat, int[] values, byte[] seats, byte second, byte third, boolean flag, byte fourth, byte fifth) {
        super(seat, values, seats, second, third, flag, fourth, fifth);
    }

    /**
     * Rebuilds the record from the byte buffer starting at offset, as ArrayRecord decodes it.
     */
    public ActionPhase(byte[] data, int offset) {
        super(data, offset);
    }

    /**
     * Each seat in primary whose flag is unset gets a chance to respond to the seat in tag. The
     * first seat whose getBackupTargets result is non-empty gets the message, and the scan stops
     * there.
     */
    public final void announceSkill() {
        Player source = BattleActions.getPlayerAt(this.tag);
        int i = 0;
        boolean dispatched = false;
        while (true) {
            if (i >= this.primary.length) {
                break;
            } else if (!this.flags[i]) {
                Player other = BattleActions.getPlayerAt(this.primary[i]);
                // The -1 argument is passed unchanged to getBackupTargets; a null result is
                // treated the same as an empty array.
                BattleUnit[] targets = BattleActions.getBackupTargets(other, source, GameState.players, -1);
                if (targets != null && targets.length > 0) {
                    other.dispatchMessage(source);
                    dispatched = true;
                    break;
                }
                i++;
            } else {
                i++;
            }
        }
        // Fallback when no seat took the message. Skill 65 suppresses the attack when the actor
        // has an ally cell and either the actor or any seat in primary has that skill; otherwise
        // startUse runs.
        if (!dispatched) {
            Player actor = BattleActions.getPlayerAt(this.tag);
            boolean handled = false;
            if (BattleAi.hasAllyCell(this.slots, actor)) {
                if (actor.hasSkill(65, false)) {
                    handled = true;
                } else {
                    int found = 0;
                    int k = 0;
                    while (true) {
                        if (k >= this.primary.length) {
                            break;
                        }
                        // Unlike the first scan, this one ignores flags, so a flagged seat holding
                        // skill 65 still counts.
                        Player other = BattleActions.getPlayerAt(this.primary[k]);
                        if (other.hasSkill(65, false)) {
                            found = actor.canRespond() ? 2 : 1;
                            break;
                        }
                        k++;
                    }
                    if (found > 0) {
                        handled = true;
                    }
                }
            }
            if (!handled) {
                startUse();
            }
        }
    }

    public final void startUse() {
        // A disabled target is skipped by moving straight on to the next seat instead of building
        // an attack.
        if (BattleActions.getPlayerAt(this.code).isDisabled) {
            advanceTurn();
            return;
        }
        CardAttackAction attack = new CardAttackAction(this.tag, this.code, this.slots, this.mode, this.count, this.enabled);
        // The attack carries this record's version as its state before the hit is applied.
        attack.state = this.version;
        attack.applyHitResult(false, false);
    }

    public final void advanceTurn() {
        // step counts the seats already visited; once it reaches size, every seat in primary has
        // been handled.
        if (this.step >= this.size) {
            for (int i = 0; i < GameState.players.length; i++) {
                GameState.players[i].eventQueue.remove(66);
            }
            GameState.popupAd.actionPanel.setAutoPlay(false);
            Player source = BattleActions.getPlayerAt(this.tag);
            // A disabled source gets no turn back; event 4 is dropped from its queue instead.
            if (source.isDisabled) {
                source.eventQueue.remove(4);
                return;
            }
            source.beginTurn();
            // The action panel is switched back on only when the local session controls the source
            // seat.
            if (GameState.session.kind == source.kind) {
                GameState.popupAd.actionPanel.setAutoPlay(true);
                GameState.popupAd.actionPanel.updateButtons(true, true, false);
                return;
            }
            return;
        }
        // Example: with size 3 and step 0, step becomes 1 and code takes primary[0]; after three
        // such calls step is 3, and the next call ends the phase.
        this.step++;
        this.code = this.primary[this.step - 1];
        startUse();
    }
}
