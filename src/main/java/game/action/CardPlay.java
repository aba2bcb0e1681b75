/*
 * Runs a card whose effect visits each seat in primary in turn, on behalf of the source seat in
 * tag. advanceTurn moves step and code to the next live seat and lets triggerSkillEffect claim it;
 * otherwise announceSkill starts that seat's turn. startUse deals damage to the seat in code. At
 * depth zero or below it calls for help; otherwise tryUseSkill may fire a reaction, and
 * advanceTurn runs when none did. When step reaches size, endAction gives the turn back to the
 * source and may give the card in offset to a seat with flag 61.
 */
package game.action;

import app.battle.BattleActions;
import app.battle.Player;
import app.frame.IndexedRecord;
import app.game.GameState;
import app.slots.BattleAi;
import app.slots.BattleUnit;
import game.card.Card;

public final class CardPlay extends IndexedRecord {
    public CardPlay(byte seat, int value, byte[] seats) {
        super(seat, value, seats);
    }

    public CardPlay(byte[] data, int offset) {
        super(data, offset);
    }

    /**
     * A live player may react through tryUseSkill; the round advances only when no skill was used.
     */
    public final void respond(Player player) {
        boolean used = false;
        if (!player.isDisabled) {
            used = tryUseSkill(player);
        }
        if (!used) {
            advanceTurn();
        }
    }

    /**
     * Checks skills in a fixed order and fires only the first one the player has: 24, 32, 54, 26,
     * 28, 64. Skill 24 counts only when version is 1, 26 and 28 only when the judge target is not
     * disabled, and 64 returns its own result; having none of them returns false.
     */
    private boolean tryUseSkill(Player player) {
        boolean used = false;
        if (player.hasSkill(24, false)) {
            if (this.version == 1) {
                byte tag = this.tag;
                player.triggerSkillResponse(new int[]{this.offset});
                return true;
            }
            return false;
        } else if (player.hasSkill(32, false)) {
            // weight holds the damage recorded by startUse, so the reaction receives the amount
            // actually taken.
            player.sendPlayerEvent(weight);
            return true;
        } else if (player.hasSkill(54, false)) {
            player.promptSkillAfterDamage();
            return true;
        } else if (player.hasSkill(26, false)) {
            BattleUnit target = findJudgeTarget();
            // findJudgeTarget falls back to the source seat, so the same check covers the case
            // where no seat has flag 68.
            if (!target.isDisabled) {
                player.sendCounterattack(target.kind);
                return true;
            }
            return used;
        } else if (player.hasSkill(28, false)) {
            BattleUnit target2 = findJudgeTarget();
            if (!target2.isDisabled) {
                player.sendRetaliation(target2.kind);
                return true;
            }
            return used;
        } else if (!player.hasSkill(64, false)) {
            return used;
        } else {
            return player.applyDamageEffect(weight);
        }
    }

    public final void announceSkill() {
        // Autoplay is switched off before the seat in code begins its turn; only a local seat gets
        // the prompt and its buttons back.
        GameState.popupAd.actionPanel.setAutoPlay(false);
        BattleActions.getPlayerAt(this.code).beginTurn();
        if (GameState.session.kind == this.code) {
            String msg = "[" + BattleActions.getPlayerAt(this.tag).script.name + "]发动【南蛮入侵】，您必须出[【杀】]，否则掉血";
            GameState.popupAd.showPrompt(msg, true);
            GameState.popupAd.actionPanel.setAutoPlay(true);
            GameState.popupAd.actionPanel.updateButtons(true, false, true);
        }
    }

    public final void startUse() {
        Player player = BattleActions.getPlayerAt(this.code);
        // Game mode 2 scales damage by 100, so one hit is 100 there and 1 elsewhere; weight keeps
        // what takeDamage returns.
        if (GameState.gameMode == 2) {
            this.weight = player.takeDamage(100, (byte) 1, false, true);
        } else {
            this.weight = player.takeDamage(1, (byte) 1, false, true);
        }
        if (GameState.session.kind == this.code) {
            GameState.popupAd.actionPanel.setAutoPlay(false);
        }
        // When enterTransformState returns true, nothing further happens here.
        if (!player.enterTransformState()) {
            // With depth at zero or below, callForHelp receives the judge target's seat; otherwise
            // a skill may react, and the round advances only if none did.
            if (player.depth <= 0) {
                player.callForHelp(findJudgeTarget().kind);
            } else if (!tryUseSkill(player)) {
                advanceTurn();
            }
        }
    }

    public final void advanceTurn() {
        // Loops past disabled seats, so each call either lands on the next live seat or finishes
        // the round. Example: primary {2,5,1} with step 1 and seat 5 disabled: step goes to 2 and
        // seat 5 is skipped, then step goes to 3 and code becomes 1.
        while (true) {
            GameState.popupAd.refresh();
            if (this.step >= this.size) {
                GameState.popupAd.clearPrompt();
                endAction();
                return;
            }
            this.step++;
            this.code = this.primary[this.step - 1];
            Player player = BattleActions.getPlayerAt(this.code);
            if (!player.isDisabled) {
                GameState.popupAd.showTarget(this.code, false);
                // If triggerSkillEffect returns true, it handles this seat and announceSkill is
                // not called.
                if (Player.triggerSkillEffect(this.tag, this.code, (byte) 4, new int[]{this.offset})) {
                    return;
                }
                player.state.pending = false;
                announceSkill();
                return;
            }
        }
    }

    public final BattleUnit findJudgeTarget() {
        // Prefers a seat with flag 68; without one, the source seat in tag is used.
        BattleUnit judge = BattleAi.findUnitWithFlag(68, GameState.players);
        if (judge == null) {
            return BattleActions.getPlayerAt(this.tag);
        }
        return judge;
    }

    public final void endAction() {
        this.ttl = 1800;
        // Every seat's queue is advanced and its action flag cleared before control returns to the
        // source.
        for (int i = 0; i < GameState.players.length; i++) {
            Player player = GameState.players[i];
            player.eventQueue.topCard();
            player.canAct = false;
        }
        Player source = BattleActions.getPlayerAt(this.tag);
        if (!source.isDisabled) {
            source.beginTurn();
        } else {
            source.eventQueue.remove(4);
            source.canAct = false;
        }
        BattleUnit lan = BattleAi.findUnitWithFlag(61, GameState.players);
        // The card goes to the flag 61 seat only when version is 1 and that seat is not the
        // source. The card index in offset is passed to onIndexChanged and named in the message.
        if (this.version == 1 && lan != null && lan.kind != source.kind) {
            GameState.popupAd.effects.addTargetEffect(lan.kind, 61);
            GameState.popupAd.effects.addArrowEffect(lan.kind, new int[]{this.offset}, true, true);
            lan.onIndexChanged(this.offset);
            Card card = GameState.cards[this.offset];
            String msg = String.valueOf(lan.script.name) + "技能【巨象】触发，获得" + card.getFullTitle();
            GameState.popupAd.showMessage(msg, -1);
        }
        // Autoplay comes back only when the local session is the source seat and that seat is not
        // disabled.
        if (GameState.session.kind != source.kind || source.isDisabled) {
            GameState.popupAd.actionPanel.setAutoPlay(false);
            return;
        }
        GameState.popupAd.actionPanel.setAutoPlay(true);
        GameState.popupAd.actionPanel.updateButtons(true, true, false);
    }
}
