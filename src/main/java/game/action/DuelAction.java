/*
 * Runs a duel between the player at typeId (who played the card at index2) and the player at
 * mode7, with slot naming whoever must answer next and number holding the damage just dealt. apply
 * shows the effects and pushes state 46 onto both parties' queues and 47 onto every other
 * player's. Unless silent or a skill takes over, it then calls onResolve to prompt the responder.
 * Each answered Kill goes through performHit and switchAttacker, which either asks the same
 * responder again or passes slot to the other party. calculateDamage charges the responder and
 * then asks for help, starts a counter skill or calls finish, which returns control to the action
 * beneath on the session queue.
 */
package game.action;

import app.frame.StatusMessage;
import app.game.GameState;
import app.battle.Player;
import app.battle.BattleActions;
import app.slots.BattleAi;
import game.card.Card;
import app.ui.EffectLayer;

public final class DuelAction extends StatusMessage {
    public DuelAction(byte source, byte target, byte responder, int card, byte mode) {
        super(source, target, responder, card, mode);
    }

    public DuelAction(byte[] data, int offset) {
        super(data, offset);
    }

    /**
     * Looks for a skill on the responder that answers the damage, testing flags 24, 32, 26, 28, 54
     * and 64 in that order; the else-if chain means only the first flag found is tried. It returns
     * true when a follow-up has been started, which tells callers not to finish the duel. Flag 24
     * gives up when the next session state is 131 or trailer is not 1. Flags 26 and 28 give up
     * when the opponent is disabled, and flag 64 returns whatever applyDamageEffect returns.
     */
    private boolean tryCounterAttack() {
        // the other party of the duel, seen from the current responder
        byte opponent = this.slot == this.typeId ? this.mode7 : this.typeId;
        Player responder = BattleActions.getPlayerAt(this.slot);
        if (responder.hasFlagMatching(24, false)) {
            if (GameState.session.eventQueue.stateAt(1) == 131) {
                return false;
            }
            if (this.trailer == (byte) 1) {
                responder.triggerSkillResponse(new int[]{this.index2});
                return true;
            }
        } else if (responder.hasFlagMatching(32, false)) {
            responder.sendPlayerEvent(this.number);
            return true;
        } else if (responder.hasFlagMatching(26, false)) {
            if (!BattleActions.getPlayerAt(opponent).isDisabled) {
                // Was hasBindingAt, a horse-slot query that did nothing here; 26 answers like the
                // other records.
                responder.sendCounterattack(opponent);
                return true;
            }
        } else if (responder.hasFlagMatching(28, false)) {
            if (!BattleActions.getPlayerAt(opponent).isDisabled) {
                // Was isOwnedAt, a horse-slot query; 28 answers like the other records.
                responder.sendRetaliation(opponent);
                return true;
            }
        } else if (responder.hasFlagMatching(54, false)) {
            responder.promptSkillAfterDamage();
            return true;
        } else if (responder.hasFlagMatching(64, false)) {
            return responder.applyDamageEffect(this.number);
        }
        return false;
    }

    /**
     * Records one Kill answered by the responder: pending is set and attempts counted before
     * switchAttacker reads them. With flag 71 and hitType 3, the responder may instead aim at the
     * other duel party; if tryAttackTarget succeeds, the duel does not switch here.
     */
    public final void performHit(byte hitType) {
        GameState.popupAd.resetUnits();
        Player responder = BattleActions.getPlayerAt(this.slot);
        responder.state.pending = true;
        responder.state.attempts++;
        if (responder.hasFlagMatching(71, false)) {
            boolean retargeted;
            if (hitType == (byte) 3) {
                // Picks the duel party other than the responder, e.g. slot equal to typeId gives
                // mode7.
                byte target = this.typeId;
                if (target == this.slot) {
                    target = this.mode7;
                }
                retargeted = responder.tryAttackTarget(target, (byte) 1);
            } else {
                retargeted = false;
            }
            if (retargeted) {
                return;
            }
        }
        switchAttacker();
    }

    /**
     * A disabled player ends the duel without checking skills, because the short-circuit skips
     * tryCounterAttack; otherwise only a started counter skill keeps the duel open.
     */
    public final void onTargetChosen(Player player) {
        if (player.isDisabled || !tryCounterAttack()) {
            finish();
        }
    }

    /**
     * silent is stored in flag and, when true, hides the play message and skips the skill trigger,
     * so onResolve runs at once.
     */
    public final void apply(boolean silent) {
        this.flag = silent;
        Player source = BattleActions.getPlayerAt(this.typeId);
        Player target = BattleActions.getPlayerAt(this.mode7);
        // Levels 1 and 2 choose different play effects, and level 2 uses effect variant 1 when the
        // source has charge and 0 otherwise; other levels add none.
        switch (this.level) {
            case 1:
                GameState.popupAd.effects.addTargetEffect(this.typeId, 30);
                break;
            case 2:
                if (!source.state.hasCharge) {
                    GameState.popupAd.effects.addShotEffect(this.typeId, 37, 0, true);
                    break;
                }
                GameState.popupAd.effects.addShotEffect(this.typeId, 37, 1, true);
                break;
        }
        GameState.popupAd.effects.addWindEffect(this.typeId, 0);
        GameState.popupAd.dispatchEvent(this.typeId, this.mode7, 1000L, false, false, true);
        GameState.popupAd.effectLayer.addPermanentArrow(this.typeId, this.mode7);
        if (!silent) {
            Card card = GameState.cards[this.index2];
            String str = new StringBuilder(String.valueOf(source.script.name)).append("打出").append(card.getFullTitle()).append("，目标为").append(target.script.name).toString();
            GameState.popupAd.showMessage(str, -1);
        }
        // These states let ResponseAction, DrawAction2 and JijiangKillAction recognise this duel
        // on the session queue: 46 for the two parties, 47 for bystanders.
        source.eventQueue.pushStateCard(46, this);
        target.eventQueue.pushStateCard(46, this);
        source.hasCard(this.index2);
        source.canAct = false;
        GameState.popupAd.actionPanel.setAutoPlay(false);
        for (int i = 0; i < GameState.players.length; i++) {
            Player player = GameState.players[i];
            if (!(player.kind == this.typeId || player.kind == this.mode7)) {
                player.eventQueue.pushStateCard(47, this);
            }
        }
        // The target starts with zero attempts and no lock, since switchAttacker limits repeated
        // demands by attempts.
        target.state.attempts = 0;
        target.state.locked = false;
        // When triggerSkillEffect returns true, a skill has taken over and onResolve is not called
        // here.
        if (this.flag || !Player.triggerSkillEffect(this.typeId, this.mode7, (byte) 0, new int[]{this.index2})) {
            onResolve();
        }
    }

    /**
     * Gives the turn to the current responder; only that player's client shows the demand to play
     * a Kill or lose health, with the answer buttons enabled.
     */
    public final void onResolve() {
        BattleActions.getPlayerAt(this.slot).beginTurn();
        if (GameState.session.kind == this.slot) {
            GameState.popupAd.showMessage(new StringBuilder("[").append(BattleActions.getPlayerAt(this.typeId).script.name).append("]与您【决斗】，您必须出[【杀】]，否则掉血").toString(), true);
            GameState.popupAd.actionPanel.setAutoPlay(true);
            GameState.popupAd.actionPanel.updateButtons(true, false, true);
        }
    }

    /**
     * Charges the current responder with damage from the other duel party and decides how the duel
     * continues.
     */
    public final void calculateDamage() {
        byte opponent = this.typeId;
        if (this.slot == this.typeId) {
            opponent = this.mode7;
        }
        Player responder = BattleActions.getPlayerAt(this.slot);
        Player attacker = BattleActions.getPlayerAt(opponent);
        responder.canAct = false;
        int damage;
        // Mode 2 uses point damage: attacker groupId minus responder rank, plus 100 for flag 30 at
        // level 1 or for a positive evadeBonus. Shield type 3 then caps it at 100, and the result
        // is floored at 0. E.g. groupId 250 and rank 80 with a bonus gives 270, reduced to 100 if
        // the shield is worn.
        if (GameState.gameMode == 2) {
            damage = attacker.groupId - responder.rank;
            if (this.level == 1 && attacker.hasFlagMatching(30, false)) {
                damage += 100;
                GameState.popupAd.showMessage("【裸衣】伤害＋100", -1);
            } else if (attacker.state.evadeBonus > 0) {
                damage += 100;
                GameState.popupAd.showMessage("【狂暴】伤害＋100", -1);
            }
            if (responder.slotE != null && responder.slotE.shieldType == 3 && damage > 100) {
                GameState.popupAd.showMessage(new StringBuilder(String.valueOf(responder.script.name)).append("装备【白银狮子】，只造成100点伤害").toString(), -1);
                EffectLayer effectLayer = GameState.popupAd.effects;
                EffectLayer.showHighlight(responder.kind);
                damage = 100;
            }
            if (damage < 0) {
                damage = 0;
            }
            this.number = damage;
        } else {
            // Other modes deal 1 damage, or 2 with the same bonuses. Shield type 3 always sets it
            // to 1 but announces the reduction only when it lowered 2.
            if (this.level == 1 && attacker.hasFlag(30)) {
                damage = 1 + 1;
                GameState.popupAd.showMessage("【裸衣】伤害＋1", -1);
            } else if (attacker.state.evadeBonus > 0) {
                damage = 1 + 1;
                GameState.popupAd.showMessage("【狂暴】伤害＋1", -1);
            } else {
                damage = 1;
            }
            if (responder.slotE != null && responder.slotE.shieldType == 3) {
                if (damage > 1) {
                    GameState.popupAd.showMessage(new StringBuilder(String.valueOf(responder.script.name)).append("装备【白银狮子】，只造成1点伤害").toString(), -1);
                    EffectLayer effectLayer2 = GameState.popupAd.effects;
                    EffectLayer.showHighlight(responder.kind);
                }
                damage = 1;
            }
            this.number = damage;
        }
        // number becomes what takeDamage returns. With deathDuel, any positive depth is added to
        // it and depth is zeroed.
        this.number = responder.takeDamage(this.number, (byte) 1, false, true);
        if (GameState.resources.deathDuel && responder.depth > 0) {
            this.number += responder.depth;
            responder.depth = 0;
            String str = "【死斗】效果触发，" + responder.script.name + "进入濒死状态";
            GameState.popupAd.showMessage(str, -1);
            GameState.popupAd.showMessage(str, false);
        }
        // When enterTransformState returns true the duel pauses there. Otherwise a responder at
        // depth 0 or below calls for help naming the opponent, while one still above 0 tries a
        // counter skill or ends the duel.
        if (!responder.enterTransformState()) {
            if (responder.depth <= 0) {
                responder.callForHelp(opponent);
            } else if (!tryCounterAttack()) {
                finish();
            }
        }
    }

    /**
     * Decides who answers next. While isMutualBlock holds and the responder has fewer than 2
     * attempts, the same responder must play another Kill; otherwise slot flips to the other
     * party, whose attempts and lock are reset before the prompt. E.g. after the first answer
     * attempts is 1, so a blocked responder is asked once more; at 2 the turn flips.
     */
    public final void switchAttacker() {
        Player responder = BattleActions.getPlayerAt(this.slot);
        if (BattleAi.isMutualBlock(this.typeId, this.mode7, this.slot, GameState.players) && responder.state.attempts < 2) {
            responder.state.locked = false;
            responder.beginTurn();
            if (GameState.session.kind == responder.kind) {
                GameState.popupAd.showMessage("您必须再出一张[【杀】]，否则掉血", true);
                GameState.popupAd.actionPanel.setAutoPlay(true);
                GameState.popupAd.actionPanel.updateButtons(true, false, true);
            }
        } else {
            responder.canAct = false;
            if (this.slot == this.mode7) {
                this.slot = this.typeId;
            } else {
                this.slot = this.mode7;
            }
            Player next = BattleActions.getPlayerAt(this.slot);
            next.beginTurn();
            next.state.attempts = 0;
            next.state.locked = false;
            if (GameState.session.kind == next.kind) {
                // The message names the player who just played, since responder still refers to
                // the previous slot.
                GameState.popupAd.showMessage(new StringBuilder(String.valueOf(responder.script.name)).append("出【杀】，您必须出[【杀】]，否则掉血").toString(), true);
                GameState.popupAd.actionPanel.setAutoPlay(true);
                GameState.popupAd.actionPanel.updateButtons(true, false, true);
            }
        }
    }

    /**
     * Ends the duel by clearing popup units and arrows, resetting ttl and calling topCard on every
     * player's queue. It then branches on the session queue's state to decide who gets control.
     */
    public final void finish() {
        GameState.popupAd.resetUnits();
        GameState.popupAd.effectLayer.clearArrows();
        GameState.popupAd.actionPanel.setAutoPlay(false);
        this.ttl = 1800;
        for (int i = 0; i < GameState.players.length; i++) {
            GameState.players[i].eventQueue.topCard();
        }
        switch (GameState.session.eventQueue.peekState()) {
            // Inside a state-131 TimedAction, every queue is unwound to 131 and the turn returns
            // to that action's typeId.
            case 131:
                TimedAction timedAction = (TimedAction) GameState.session.eventQueue.peekCard();
                for (int i = 0; i < GameState.players.length; i++) {
                    GameState.players[i].eventQueue.popToState(131);
                }
                GameState.popupAd.actionPanel.setAutoPlay(false);
                Player owner = BattleActions.getPlayerAt(timedAction.typeId);
                owner.beginTurn();
                if (GameState.session.kind == timedAction.typeId) {
                    GameState.popupAd.actionPanel.setAutoPlay(true);
                    GameState.popupAd.actionPanel.updateButtons(true, true, false);
                    return;
                }
                return;
            default:
                // Otherwise control returns to the duel's source; if the source is disabled, its
                // queue unwinds to state 4 instead.
                Player source = BattleActions.getPlayerAt(this.typeId);
                Player target = BattleActions.getPlayerAt(this.mode7);
                target.canAct = false;
                GameState.popupAd.actionPanel.setAutoPlay(false);
                if (source.isDisabled) {
                    source.eventQueue.popToState(4);
                    return;
                }
                source.beginTurn();
                if (GameState.session.kind == source.kind) {
                    GameState.popupAd.actionPanel.setAutoPlay(true);
                    GameState.popupAd.actionPanel.updateButtons(true, true, false);
                    return;
                }
                return;
        }
    }
}
