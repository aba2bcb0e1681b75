/*
 * Handles a player's yes-or-no answer to using a skill on another player. onResponse records the
 * answer in ready. On yes, it plays the effects, posts a message, removes the equipment in slot
 * from the player at typeB and calls onIndexChanged(slot) on the player at typeA. In every case,
 * it then takes the event named by the action code from the session queue and calls its
 * continuation.
 */
package game.action;

import app.battle.BattleActions;
import app.battle.Player;
import app.frame.TurnState;
import app.game.GameState;

public final class ResponseAction2 extends TurnState {
    public ResponseAction2(byte typeA, byte typeB) {
        super(typeA, typeB);
    }

    public final void onResponse(int action, boolean result) {
        // typeA is the player who answered; typeB is the player whose equipment is taken on a yes.
        Player player = BattleActions.getPlayerAt(this.typeA);
        player.canAct = false;
        // ready is written before the branch, so a no answer leaves it false.
        this.ready = result;
        if (result) {
            // Effect id 26 plays first, followed by a delayed event and a unit icon from typeA to
            // typeB for the slot.
            GameState.popupAd.effects.addTargetEffect(this.typeA, 26);
            GameState.popupAd.triggerDelayedEvent(this.typeA, this.typeB);
            GameState.popupAd.effects.addUnitIcon(this.typeA, this.typeB, this.slot, false);
            Player targetPlayer = BattleActions.getPlayerAt(this.typeB);
            String msg = new StringBuilder(String.valueOf(player.script.name)).append("\u5bf9").append(targetPlayer.script.name).append("\u4f7f\u7528\u6280\u80fd\u3010\u53cd\u9988\u3011").toString();
            GameState.popupAd.show(msg, -1);
            targetPlayer.removeEquipment(this.slot);
            player.onIndexChanged(this.slot);
        }

        // action is supplied by the caller rather than peeked, so it must match the event that
        // take returns; a mismatch makes the cast throw ClassCastException. An unlisted code takes
        // nothing from the queue.
        switch (action) {
            case 86:
            case 87:
            case 90:
                SkillAction3 event = (SkillAction3)GameState.session.eventQueue.take();
                event.finishRound();
                break;
            case 15:
            case 17:
            case 18:
                CardAttackAction attackAction = (CardAttackAction)GameState.session.eventQueue.take();
                attackAction.endAttackSequence();
                break;
            case 180:
            case 181:
            case 182:
                ThunderStrikeAction strikeAction = (ThunderStrikeAction)GameState.session.eventQueue.take();
                strikeAction.endTurn();
                break;
            case 114:
            case 115:
            case 116:
                TurnHandler turnHandler = (TurnHandler)GameState.session.eventQueue.take();
                turnHandler.endTurn();
                break;
            case 145:
                FireAttack fireAttack = (FireAttack)GameState.session.eventQueue.take();
                fireAttack.finishAttack();
                break;
            case 29:
            case 30:
                TargetedAction2 targetedAction = (TargetedAction2)GameState.session.eventQueue.take();
                targetedAction.nextTarget();
                break;
            case 32:
            case 33:
                CardPlay cardPlay = (CardPlay)GameState.session.eventQueue.take();
                cardPlay.advanceTurn();
                break;
            case 46:
            case 47:
                DuelAction duelAction = (DuelAction)GameState.session.eventQueue.take();
                duelAction.finish();
                break;
            case 151:
                DamageAction damageAction = (DamageAction)GameState.session.eventQueue.take();
                damageAction.nextTarget();
                break;
            case 235:
                CardResolver cardResolver = (CardResolver)GameState.session.eventQueue.take();
                cardResolver.checkTargetAction();
                break;
            case 246:
                ResponseSkill responseSkill = (ResponseSkill)GameState.session.eventQueue.take();
                responseSkill.finishAction();
        }
    }
}
