/*
 * Clears canAct for the player at typeId and lets the action on top of the session queue continue
 * without any result mark. The switch maps each session state to the action type that owns it and
 * calls that action's continuation; unlisted states do nothing. It reaches the same actions as
 * DrawAction2's switch and adds states 86, 87, 90, 114 to 116, 177, 180 to 182 and 246.
 */
package game.action;

import app.frame.ArrayBlockMessage;
import app.game.GameState;
import app.battle.BattleActions;

public final class ResponseAction extends ArrayBlockMessage {
    public ResponseAction(byte player, byte value) {
        super(player, value);
    }

    /**
     * The top card must be the type its state names, because each cast is unchecked.
     */
    public final void onResolve() {
        BattleActions.getPlayerAt(this.typeId).canAct = false;
        switch (GameState.session.eventQueue.peekState()) {
            case 15:
            case 17:
            case 18:
                ((CardAttackAction) GameState.session.eventQueue.peekCard()).endAttackSequence();
                return;
            case 29:
            case 30:
                ((TargetedAction2) GameState.session.eventQueue.peekCard()).nextTarget();
                return;
            case 32:
            case 33:
                ((CardPlay) GameState.session.eventQueue.peekCard()).advanceTurn();
                return;
            case 42:
                // This is the only case that sets a field, mode 1, before passing on; DrawAction2
                // sets level to 2 on the same type instead.
                LightningJudge action = (LightningJudge) GameState.session.eventQueue.peekCard();
                action.mode = 1;
                action.passToNext();
                return;
            case 46:
            case 47:
                ((DuelAction) GameState.session.eventQueue.peekCard()).finish();
                return;
            case 86:
            case 87:
            case 90:
                ((SkillAction3) GameState.session.eventQueue.peekCard()).finishRound();
                return;
            case 114:
            case 115:
            case 116:
                ((TurnHandler) GameState.session.eventQueue.peekCard()).endTurn();
                return;
            case 145:
                ((FireAttack) GameState.session.eventQueue.peekCard()).finishAttack();
                return;
            case 151:
                ((DamageAction) GameState.session.eventQueue.peekCard()).nextTarget();
                return;
            case 177:
                ((SkipAction) GameState.session.eventQueue.peekCard()).passTurn();
                return;
            case 180:
            case 181:
            case 182:
                ((ThunderStrikeAction) GameState.session.eventQueue.peekCard()).endTurn();
                return;
            case 235:
                ((CardResolver) GameState.session.eventQueue.peekCard()).checkTargetAction();
                return;
            case 246:
                ((ResponseSkill) GameState.session.eventQueue.peekCard()).finishAction();
                return;
            default:
                return;
        }
    }
}
