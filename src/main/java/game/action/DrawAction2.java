/*
 * Settles a card choice for the player at kind and then resumes whichever action sits on top of
 * the session queue. When accepted, the chosen indices go to the player, their titles are
 * announced under the skill message and arrows are drawn to them. In either case the stackKind
 * switch casts the queue's top card to the action type for that state and calls its continuation.
 * Before that call, it marks the action's result field 2 if the choice was accepted.
 */
package game.action;

import app.frame.ChoicePacket;
import app.game.GameState;
import app.battle.Player;
import app.battle.BattleActions;

public final class DrawAction2 extends ChoicePacket {
    public DrawAction2(byte player, int[] cards) {
        super(player, cards);
    }

    /**
     * stackKind must match the type of the session queue's top card, because every case casts
     * peekCard without a check. An unlisted kind does nothing beyond clearing canAct and, if
     * accepted, handing over the cards.
     */
    public final void resolve(int stackKind, boolean accepted) {
        Player player = BattleActions.getPlayerAt(this.kind);
        player.canAct = false;
        if (accepted) {
            GameState.popupAd.effects.addTargetEffect(this.kind, 24);
            player.applyIndices(this.choices);
            String str = new StringBuilder(String.valueOf(player.script.name)).append("使用技能【奸雄】，获得").toString();
            // Each card's full title is appended with no separator, so two choices produce the
            // skill text followed by both titles run together.
            for (int i = 0; i < this.choices.length; i++) {
                str = new StringBuilder(String.valueOf(str)).append(GameState.cards[this.choices[i]].getFullTitle()).toString();
            }
            GameState.popupAd.showMessage(str, -1);
            GameState.popupAd.effects.addArrowEffect(this.kind, this.choices, true, true);
        }
        switch (stackKind) {
            case 15:
            case 17:
            case 18:
                CardAttackAction actionEvent = (CardAttackAction) GameState.session.eventQueue.peekCard();
                if (accepted) {
                    actionEvent.state = 2;
                    // When the entry one below the top of the session queue is in state 66, that
                    // ActionPhase is also marked 2, so the mark reaches the outer phase as well as
                    // the attack.
                    if (GameState.session.eventQueue.stateAt(1) == 66) {
                        ((ActionPhase) GameState.session.eventQueue.cardAt(1)).version = 2;
                    }
                }
                actionEvent.endAttackSequence();
                return;
            case 29:
            case 30:
                TargetedAction2 targetedAction2 = (TargetedAction2) GameState.session.eventQueue.peekCard();
                if (accepted) {
                    targetedAction2.value6 = 2;
                }
                targetedAction2.nextTarget();
                return;
            case 32:
            case 33:
                CardPlay ability = (CardPlay) GameState.session.eventQueue.peekCard();
                if (accepted) {
                    ability.version = 2;
                }
                ability.advanceTurn();
                return;
            case 42:
                LightningJudge action = (LightningJudge) GameState.session.eventQueue.peekCard();
                if (accepted) {
                    action.level = 2;
                }
                action.passToNext();
                return;
            case 46:
            // The duel case ignores accepted and only finishes the duel.
            case 47:
                ((DuelAction) GameState.session.eventQueue.peekCard()).finish();
                return;
            // FireAttack, DamageAction and CardResolver follow the same pattern as the cases
            // above: mark 2 on acceptance, then advance.
            case 145:
                FireAttack fireAttack = (FireAttack) GameState.session.eventQueue.peekCard();
                if (accepted) {
                    fireAttack.scale = 2;
                }
                fireAttack.finishAttack();
                return;
            case 151:
                DamageAction damageAction = (DamageAction) GameState.session.eventQueue.peekCard();
                if (accepted) {
                    damageAction.trailer = 2;
                }
                damageAction.nextTarget();
                return;
            case 235:
                CardResolver reactAction = (CardResolver) GameState.session.eventQueue.peekCard();
                if (accepted) {
                    reactAction.value6 = 2;
                }
                reactAction.checkTargetAction();
                return;
            default:
                return;
        }
    }
}
