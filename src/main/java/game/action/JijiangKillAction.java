/*
 * Carries a request from the player at kind asking the player at start to supply a Kill,
 * optionally aimed at mode6. onResolve prompts the responder, and execute settles the reply
 * against whatever action is on top of the session queue. In execute, version 1 sends control back
 * to the waiting action's own prompt or turn. Version 2 applies the supplied cards, usually as a
 * new CardAttackAction, and any other version does nothing after the common reset.
 */
package game.action;

import app.frame.RangePacket;
import app.game.GameState;
import app.battle.Player;
import app.battle.BattleActions;
import app.slots.BattleAi;

public final class JijiangKillAction extends RangePacket {
    public JijiangKillAction(byte sender, byte target, byte responder, byte[] payload) {
        super(sender, target, responder, payload);
    }

    public JijiangKillAction(byte[] data, int offset) {
        super(data, offset);
    }

    /**
     * cards are the Kill cards used by version 2; silent is passed inverted as applyHitResult's
     * second argument in the branches that build an attack directly.
     */
    public final void execute(int[] cards, boolean silent) {
        // Every player's queue has topCard called and canAct cleared first, so no one can act
        // until a branch below hands out the turn.
        this.ttl = 1800;
        GameState.popupAd.actionPanel.setAutoPlay(false);
        for (int i = 0; i < GameState.players.length; i++) {
            Player player = GameState.players[i];
            player.eventQueue.topCard();
            player.canAct = false;
        }
        // Each case casts the session queue's top card to the type that owns that state. For
        // example, 46 and 47 are pushed by DuelAction.apply, so the cast holds only while the
        // queue keeps that pairing.
        switch (GameState.session.eventQueue.peekState()) {
            case 32:
            case 33:
                CardPlay ability = (CardPlay) GameState.session.eventQueue.peekCard();
                switch (this.version) {
                    case 1:
                        ability.announceSkill();
                        return;
                    case 2:
                        GameState.popupAd.effects.addBurnEffect(this.kind, 1);
                        // Marks the current target answered (2) and records its index, e.g. step 3 gives
                        // secondary[2] = 2 and pending = 2; step 0 would index -1.
                        ability.secondary[ability.step - 1] = 2;
                        ability.pending = (byte) (ability.step - 1);
                        ability.advanceTurn();
                        return;
                    default:
                        return;
                }
            case 46:
            case 47:
                DuelAction duelAction = (DuelAction) GameState.session.eventQueue.peekCard();
                switch (this.version) {
                    case 1:
                        duelAction.onResolve();
                        return;
                    case 2:
                        GameState.popupAd.effects.addBurnEffect(this.kind, 1);
                        // In a duel the supplied Kill counts as the responder's answer; hitType 0
                        // never takes the flag-71 redirect in performHit, so the duel always
                        // switches or repeats.
                        duelAction.performHit((byte) 0);
                        return;
                    default:
                        return;
                }
            case 51:
            case 52:
            case 53:
                BorrowBladeAction borrowBladeAction = (BorrowBladeAction) GameState.session.eventQueue.peekCard();
                switch (this.version) {
                    case 1:
                        borrowBladeAction.onResolve();
                        return;
                    case 2:
                        // The Kill runs from the blade's owner at left to the victim at right,
                        // with canMoveAgain fixed at false.
                        new CardAttackAction(borrowBladeAction.left, borrowBladeAction.right, cards, (byte) 0, BattleAi.getCardTypeCode(cards), false).applyHitResult(true, !silent);
                        return;
                    default:
                        return;
                }
            case 165:
                switch (this.version) {
                    case 1:
                        ((BladeKillEffect) GameState.session.eventQueue.peekCard()).checkDuel();
                        return;
                    case 2:
                        // topCard rather than peekCard fetches the effect here, and the new attack
                        // runs from the effect's kind to its argument.
                        BladeKillEffect bladeKillEffect = (BladeKillEffect) GameState.session.eventQueue.topCard();
                        bladeKillEffect.applyKill(new CardAttackAction(bladeKillEffect.kind, bladeKillEffect.argument, cards, (byte) 0, BattleAi.getCardTypeCode(cards), false));
                        return;
                    default:
                        return;
                }
            case 178:
                switch (this.version) {
                    case 1:
                        ((SlashEffect) GameState.session.eventQueue.peekCard()).checkSlash();
                        return;
                    case 2:
                        Player caster = BattleActions.getPlayerAt(this.kind);
                        SlashEffect slashEffect = (SlashEffect) GameState.session.eventQueue.topCard();
                        // Unlike the blade cases, canMoveAgain for the caster is passed as the
                        // last constructor argument.
                        slashEffect.applySlash(new CardAttackAction(slashEffect.kind, slashEffect.argument, cards, (byte) 0, BattleAi.getCardTypeCode(cards), BattleAi.canMoveAgain(caster)));
                        return;
                    default:
                        return;
                }
            case 212:
            case 213:
                ChaosSkillAction chaosSkillAction = (ChaosSkillAction) GameState.session.eventQueue.peekCard();
                switch (this.version) {
                    case 1:
                        chaosSkillAction.activateChaos();
                        return;
                    case 2:
                        Player caster = BattleActions.getPlayerAt(this.kind);
                        // The attack runs from the caster to mode6, the same shape as the default
                        // branch.
                        new CardAttackAction(this.kind, this.mode6, cards, (byte) 0, BattleAi.getCardTypeCode(cards), BattleAi.canMoveAgain(caster)).applyHitResult(true, !silent);
                        return;
                    default:
                        return;
                }
            // In any unlisted state, version 1 gives the turn back to the caster with buttons on
            // that client. Version 2 attacks mode6 from the caster.
            default:
                GameState.popupAd.resetUnits();
                Player source = BattleActions.getPlayerAt(this.kind);
                switch (this.version) {
                    case 1:
                        if (GameState.session.kind == source.kind) {
                            GameState.popupAd.actionPanel.setAutoPlay(true);
                            GameState.popupAd.actionPanel.updateButtons(true, true, false);
                        }
                        source.beginTurn();
                        return;
                    case 2:
                        new CardAttackAction(this.kind, this.mode6, cards, (byte) 0, BattleAi.getCardTypeCode(cards), BattleAi.canMoveAgain(source)).applyHitResult(true, !silent);
                        return;
                    default:
                        return;
                }
        }
    }

    /**
     * The player at start gets the turn, but only that client sees the prompt; others see a
     * waiting message. A negative mode6 means no named target, so the prompt omits one.
     */
    public final void onResolve() {
        GameState.popupAd.actionPanel.setAutoPlay(false);
        Player source = BattleActions.getPlayerAt(this.kind);
        Player responder = BattleActions.getPlayerAt(this.start);
        responder.beginTurn();
        if (GameState.session.kind == this.start) {
            if (this.mode6 >= 0) {
                Player target = BattleActions.getPlayerAt(this.mode6);
                String str = new StringBuilder("[").append(source.script.name).append("]使用技能【激将】杀").append(target.script.name).toString();
                GameState.popupAd.showMessage(new StringBuilder(String.valueOf(str)).append("，您是否出一张[【杀】]？").toString(), true);
            } else {
                GameState.popupAd.showMessage(new StringBuilder("[").append(source.script.name).append("]使用技能【激将】，您是否出一张[【杀】]？").toString(), true);
            }
            GameState.popupAd.actionPanel.setAutoPlay(true);
            GameState.popupAd.actionPanel.updateButtons(true, false, true);
            return;
        }
        // Other clients only see who is expected to answer, with no buttons enabled.
        GameState.popupAd.showMessage(new StringBuilder(String.valueOf(source.script.name)).append("使用技能【激将】，等待").append(responder.script.name).append("出【杀】").toString(), false);
    }
}
