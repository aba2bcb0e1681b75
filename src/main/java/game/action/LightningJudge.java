/*
 * Plays out a lightning card at the seat in tag. judgeLightning reports the judge card in offset,
 * then either asks the seat from findTargetIndex to show the judgement or resolves at once.
 * resolveLightningHit branches on step: step 1 leads to damage through passLightning, and steps 2
 * and 3 move the card on. When canLinkWith returns true, the record is instead pushed as state 42
 * for PendingDispatcher to resume. value2 is the lightning card index, index the damage amount,
 * and level the stage checked by skill 24.
 */
package game.action;

import app.battle.BattleActions;
import app.battle.Player;
import app.frame.SevenFieldRecord;
import app.game.GameState;
import app.slots.BattleAi;
import app.slots.BattleUnit;
import app.ui.EffectLayer;
import app.ui.MessageBubble;

public final class LightningJudge extends SevenFieldRecord {
    public LightningJudge(byte seat, byte target, int value) {
        super(seat, target, value);
    }

    /**
     * Cards are passed along the seats given by findNextAliveIndex. Each seat takes the incoming card
     * into slot B and hands its previous slot B card on. Example: the seat in code gets value2; if
     * it held card 7, the next seat gets 7; if that seat's slot B index was -1, the loop stops.
     */
    private final void relinkTargets() {
        Player current = BattleActions.getPlayerAt(this.code);
        int nextCardIdx = this.value2;
        while (true) {
            // The next seat is found from the current seat's position before its slot B is
            // overwritten.
            Player nextTarget = BattleActions.getPlayerAt(BattleActions.findNextAliveIndex((BattleUnit) current, (BattleUnit[]) GameState.players));
            int currentIdx = current.slotBIndex;
            current.slotBIndex = nextCardIdx;
            // GameState.cards is indexed directly, so nextCardIdx must be a valid card index;
            // value2 supplies the first one.
            current.slotB = GameState.cards[nextCardIdx];
            String msg = String.valueOf(current.script.name) + "安装【闪电】，牌为" + GameState.cards[nextCardIdx].getFullTitle();
            GameState.popupAd.showMessage(msg, -1);
            if (currentIdx < 0) {
                return;
            }
            nextCardIdx = currentIdx;
            current = nextTarget;
        }
    }

    /**
     * Same order as the card-play check without 26 and 28. Skill 24 fires only when level is 1,
     * and 32 and 64 receive the damage stored in index.
     */
    private boolean tryShieldUse() {
        boolean used = false;
        Player target = BattleActions.getPlayerAt(this.tag);
        if (target.hasSkill(24, false)) {
            if (this.level == 1) {
                byte tag = this.tag;
                target.triggerSkillResponse(new int[]{this.value2});
                return true;
            }
            return false;
        } else if (target.hasSkill(32, false)) {
            target.sendPlayerEvent(this.index);
            return true;
        } else if (target.hasSkill(54, false)) {
            target.promptSkillAfterDamage();
            return true;
        } else if (!target.hasSkill(64, false)) {
            return used;
        } else {
            return target.applyDamageEffect(this.index);
        }
    }

    /**
     * A live seat may react through tryShieldUse; if it is disabled or no skill fired, passToNext
     * runs.
     */
    public final void respond(Player player) {
        boolean used = false;
        if (!player.isDisabled) {
            used = tryShieldUse();
        }
        if (!used) {
            passToNext();
        }
    }

    public final void judgeLightning() {
        String statusText;
        Player source = BattleActions.getPlayerAt(this.tag);
        // The message text depends only on whether step is 1.
        if (this.step == 1) {
            statusText = String.valueOf(source.script.name) + "【闪电】判定成功，判定牌为" + GameState.cards[this.offset].getFullTitle();
        } else {
            statusText = String.valueOf(source.script.name) + "【闪电】判定失败，判定牌为" + GameState.cards[this.offset].getFullTitle();
        }
        GameState.popupAd.showMessage(statusText, -1);
        MessageBubble bubble = new MessageBubble(this.offset, BattleAi.isGradedCell(this.offset, source));
        bubble.setText(String.valueOf(source.script.name) + "\n闪电");
        GameState.popupAd.cardBar.addPanel(bubble);
        // A negative seat from findTargetIndex means no one shows the judgement, so the hit
        // resolves immediately.
        byte judgeSeat = BattleActions.findTargetIndex(this.tag, -1, 1, GameState.players);
        if (judgeSeat >= 0) {
            BattleActions.getPlayerAt(judgeSeat).showJudgement(this.tag, this.offset, (byte) 1, (byte) -1);
        } else {
            resolveLightningHit();
        }
    }

    public final void resolveLightningHit() {
        // countered stays true unless canLinkWith returns false.
        boolean countered = true;
        // step 1 runs the damage path; step 2 breaks to the code after the switch, which ends in
        // finishLightning; step 3 moves the card on directly, without the counter check; any other
        // step does nothing.
        switch (this.step) {
            case 1:
                Player source = BattleActions.getPlayerAt(this.tag);
                // In mode 2, a source with skill 31 gets a HitEffect on the judge card before the
                // counter check.
                if (this.mode == 2 && source.hasSkill(31, false)) {
                    new HitEffect(this.tag, this.offset).applyHitEffect();
                }
                Player ally = BattleActions.getPlayerAt(BattleActions.findFirstOwnedIndex(GameState.players));
                if (!BattleActions.canLinkWith(ally, source, this.offset, GameState.gameMode)) {
                    countered = false;
                }
                if (countered) {
                    // Pushed as state 42 so PendingDispatcher can later resume with passLightning
                    // or finishLightning, depending on step.
                    GameState.session.eventQueue.pushStateCard(42, this);
                    source.clearTargets();
                    return;
                }
                passLightning();
                return;
            case 2:
                break;
            case 3:
                Player source2 = BattleActions.getPlayerAt(this.tag);
                source2.slotB = null;
                source2.slotBIndex = -1;
                relinkTargets();
                // Setting level to 2 keeps skill 24 from firing in tryShieldUse, which needs level
                // 1.
                this.level = 2;
                passToNext();
                return;
            default:
                return;
        }
        Player source3 = BattleActions.getPlayerAt(this.tag);
        if (this.mode == 2 && source3.hasSkill(31, false)) {
            new HitEffect(this.tag, this.offset).applyHitEffect();
        }
        Player ally2 = BattleActions.getPlayerAt(BattleActions.findFirstOwnedIndex(GameState.players));
        if (!BattleActions.canLinkWith(ally2, source3, this.offset, GameState.gameMode)) {
            countered = false;
        }
        if (countered) {
            GameState.session.eventQueue.pushStateCard(42, this);
            source3.clearTargets();
            return;
        }
        finishLightning();
    }

    public final void passLightning() {
        Player source = BattleActions.getPlayerAt(this.tag);
        // Slot B is emptied and relinkTargets is not called, so on this path the card is not
        // passed to another seat.
        source.slotB = null;
        source.slotBIndex = -1;
        if (!source.interceptDamage(this.tag, 3, (byte) 3, (byte) 2, null)) {
            strikeDamage();
        }
    }

    public final void strikeDamage() {
        Player source = BattleActions.getPlayerAt(this.tag);
        // Base damage is 300 in game mode 2 and 3 otherwise; a slot E item with shieldType 3
        // lowers it to 100 or 1. Example: mode 2 with that item stores 100 in index before
        // takeDamage.
        if (GameState.gameMode == 2) {
            int damage = 300;
            if (source.slotE != null && source.slotE.shieldType == 3) {
                GameState.popupAd.showMessage(String.valueOf(source.script.name) + "装备【白银狮子】，只造成100点伤害", -1);
                EffectLayer.showHighlight(source.kind);
                damage = 100;
            }
            this.index = damage;
        } else {
            int damage;
            if (source.slotE != null && source.slotE.shieldType == 3) {
                GameState.popupAd.showMessage(String.valueOf(source.script.name) + "装备【白银狮子】，只造成1点伤害", -1);
                EffectLayer.showHighlight(source.kind);
                damage = 1;
            } else {
                damage = 3;
            }
            this.index = damage;
        }
        source.isHidden = source.isMarked;
        GameState.popupAd.effects.addHealEffect(this.tag);
        // index is replaced by what takeDamage returns, and that value later feeds the reaction
        // skills and passToNext.
        this.index = source.takeDamage(this.index, (byte) 3, false, false);
        if (!source.enterTransformState()) {
            // At depth zero or below, callForHelp is given the source seat itself, and passToNext
            // is not reached from here.
            if (source.depth <= 0) {
                source.callForHelp(this.tag);
            } else if (!tryShieldUse()) {
                passToNext();
            }
        }
    }

    public final void finishLightning() {
        Player source = BattleActions.getPlayerAt(this.tag);
        source.slotB = null;
        source.slotBIndex = -1;
        relinkTargets();
        this.level = 2;
        passToNext();
    }

    public final void passToNext() {
        boolean relayed = false;
        // Damage is relayed only when index is positive; if index is zero or the relay returns
        // false, the chain ends.
        if (this.index > 0) {
            relayed = Player.triggerChainEffect(this.tag, this.tag, new int[]{this.value2}, (byte) 3, this.index, (byte) 3);
        }
        if (!relayed) {
            endChain();
        }
    }

    public final void endChain() {
        // State 42 is removed from the session queue before control is handed back.
        GameState.session.eventQueue.remove(42);
        Player source = BattleActions.getPlayerAt(this.tag);
        // A disabled source loses its turn: event 2 is dropped and the session advances; a live
        // source resumes through playTurnAction(false).
        if (source.isDisabled) {
            GameState.session.eventQueue.remove(2);
            GameState.session.advanceTurn();
            return;
        }
        source.playTurnAction(false);
    }
}
