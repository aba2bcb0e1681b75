/*
 * When enabled, applies a skill from the player at kind to the player at level. Enabled or not, it
 * then resumes the event waiting in the session queue. The resume step peeks at the type code,
 * takes that event, casts it to the class tied to that code and calls its continuation method.
 * Codes not listed leave the queue untouched.
 */
package game.action;

import app.battle.BattleActions;
import app.battle.Player;
import app.frame.SettingsPacket;
import app.game.GameState;

public final class EffectAction extends SettingsPacket {
    public EffectAction(byte typeA, int typeB) {
        super(typeA, typeB);
    }

    public final void applyEffect() {
        Player targetPlayer;
        // When disabled, the whole skill part is skipped and only the queue is resumed.
        if (this.enabled) {
            Player sourcePlayer = BattleActions.getPlayerAt(this.kind);
            targetPlayer = BattleActions.getPlayerAt(this.level);
            sourcePlayer.canAct = false;
            // The message combines fixed text with both players' names and this.index.
            String msg = new StringBuilder(String.valueOf(sourcePlayer.script.name)).append("\u5bf9").append(targetPlayer.script.name).append("\u53d1\u52a8\u6280\u80fd\u3010\u653e\u9010\u3011\uff0c").append(targetPlayer.script.name).append("\u4ece\u724c\u5806\u83b7\u5f97").append(this.index).append("\u5f20\u624b\u724c").toString();
            GameState.popupAd.show(msg, -1);
            GameState.popupAd.effects.addTargetEffect(this.kind, 54);
            GameState.popupAd.triggerDelayedEvent(this.kind, this.level);
            // The same values array feeds both applyIndices on the target and the arrow effect
            // drawn from level.
            targetPlayer.applyIndices(this.values);
            GameState.popupAd.effects.addArrowEffect(this.level, this.values, false, false);
            // This flips marked rather than setting it, so each applied effect toggles the
            // target's flag.
            targetPlayer.state.marked = !targetPlayer.state.marked;
        }

        // Each cast assumes the taken event matches the peeked code; an event of another class
        // would make the cast throw ClassCastException.
        switch (GameState.session.eventQueue.peekType()) {
            case 15:
            case 17:
            case 18:
                CardAttackAction attackAction = (CardAttackAction)GameState.session.eventQueue.take();
                attackAction.endAttackSequence();
                break;
            case 42:
                // Lightning judgements get mode 1 before being passed on; this is the only case
                // here that writes a field.
                LightningJudge judge = (LightningJudge)GameState.session.eventQueue.take();
                judge.mode = 1;
                judge.passToNext();
                break;
            case 86:
            case 87:
            case 90:
                SkillAction3 event = (SkillAction3)GameState.session.eventQueue.take();
                event.finishRound();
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
            // Codes 42 and 177 appear here but not in ResponseAction2's otherwise matching table.
            case 177:
                SkipAction skipAction = (SkipAction)GameState.session.eventQueue.take();
                skipAction.passTurn();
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
