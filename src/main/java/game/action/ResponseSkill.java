/*
 * Deals damage of 1 to the seat in step, passing the seat in code to callForHelp, then lets a
 * skill react before the seat in tag gets its turn back. When flag is set, the damaged seat may
 * answer with skills 32, 54, 26, 28 or 64, where 26 and 28 need the seat in code to be live. When
 * flag is clear, only the seat in tag may use applyDamageEffect. If nothing reacted, finishAction
 * removes event 246 and resumes the tag seat, or clears its canAct if it is disabled.
 */
package game.action;

import app.battle.BattleActions;
import app.battle.Player;
import app.frame.QuadRecord;
import app.game.GameState;

public final class ResponseSkill extends QuadRecord {
    public ResponseSkill(byte seat) { super(seat); }

    public ResponseSkill(byte[] data, int offset) { super(data, offset); }

    public final void startJudge() {
        Player target = BattleActions.getPlayerAt(this.step);
        // Damage is fixed at 1 here with no game-mode scaling; index keeps the amount actually
        // taken.
        this.index = target.takeDamage(1, (byte) 1, false, true);
        if (!target.enterTransformState()) {
            // At depth zero or below, callForHelp takes over and no reaction is tried.
            if (target.depth <= 0) {
                target.callForHelp(this.code);
            } else {
                handleResponse();
            }
        }
    }

    public final void handleResponse() {
        boolean used = false;
        if (this.flag) {
            Player source = BattleActions.getPlayerAt(this.code);
            Player target = BattleActions.getPlayerAt(this.step);
            if (!target.isDisabled) {
                if (target.hasSkill(32, false)) {
                    target.sendPlayerEvent(this.index);
                    used = true;
                } else if (target.hasSkill(54, false)) {
                    target.promptSkillAfterDamage();
                    used = true;
                } else if (target.hasSkill(26, false)) {
                    if (!source.isDisabled) {
                        target.sendCounterattack(this.code);
                        used = true;
                    }
                } else if (target.hasSkill(28, false)) {
                    if (!source.isDisabled) {
                        target.sendRetaliation(this.code);
                        used = true;
                    }
                } else if (!target.hasSkill(64, false)) {
                    used = false;
                } else {
                    used = target.applyDamageEffect(this.index);
                }
            }
        } else {
            Player source2 = BattleActions.getPlayerAt(this.tag);
            if (!source2.isDisabled) {
                used = source2.applyDamageEffect(this.index);
            }
        }
        if (!used) {
            finishAction();
        }
    }

    public final void finishAction() {
        GameState.session.eventQueue.remove(246);
        Player source = BattleActions.getPlayerAt(this.tag);
        if (!source.isDisabled) {
            source.beginTurn();
            // Buttons return only when the local session is the tag seat.
            if (GameState.session.kind == this.tag) {
                GameState.popupAd.actionPanel.setAutoPlay(true);
                GameState.popupAd.actionPanel.updateButtons(true, true, false);
                return;
            }
            return;
        }
        source.canAct = false;
        source.eventQueue.remove(4);
    }
}
