/*
 * Continues a pending card event after a phase answer. resolvePhase clears the answering player's
 * canAct, seeks the session queue, then takes and advances the waiting event according to its type
 * code; unlisted codes do nothing.
 */
package game.action;

import app.battle.BattleActions;
import app.frame.IndexPacket;
import app.game.GameState;

public final class PhaseAction extends IndexPacket {
    public PhaseAction(byte playerIndex, byte targetIndex, byte cardIndex) {
        super(playerIndex, targetIndex, cardIndex);
    }

    public final void resolvePhase() {
        BattleActions.getPlayerAt(this.kind).canAct = false;
        GameState.session.eventQueue.seek(264);
        switch (GameState.session.eventQueue.peekType()) {
            case 15:
            case 17:
            case 18: {
                CardAttackAction action = (CardAttackAction)GameState.session.eventQueue.take();
                // Subgroup 2 tries the special action, and subgroup 1 tries the sword skill
                // between the players at tag and code. Any other value takes the attack event
                // without calling anything on it.
                if (this.subgroup == 2) {
                    action.trySpecialAction();
                } else if (this.subgroup == 1) {
                    action.trySwordSkill(BattleActions.getPlayerAt(action.tag), BattleActions.getPlayerAt(action.code));
                }
                break;
            }
            case 29:
            case 30: {
                TargetedAction2 action = (TargetedAction2)GameState.session.eventQueue.take();
                action.nextTarget();
                break;
            }
            case 32:
            case 33: {
                CardPlay action = (CardPlay)GameState.session.eventQueue.take();
                action.advanceTurn();
                break;
            }
            case 46:
            case 47: {
                DuelAction action = (DuelAction)GameState.session.eventQueue.take();
                // Duels switch attacker here, whereas EffectAction and ResponseAction2 call finish
                // for the same codes.
                action.switchAttacker();
            }
        }
    }
}
