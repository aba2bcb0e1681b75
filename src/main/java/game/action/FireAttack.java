/*
 * Runs 火攻 in steps on the seat at mode. askShowHand has that seat choose a hand card to show, or
 * skips straight to finishAttack when its linkSet is empty. fireDamage works out the damage,
 * applies it with takeDamage, and then calls for help, lets a reactive ability take over through
 * tryAbility, or goes on to finishAttack. finishAttack tries a chain effect with the final total
 * and otherwise calls endTurn, which gives control back to the seat at kind. onEvent is the point
 * where play re-enters after a dying action resumes this attack.
 */
package game.action;

import app.battle.BattleActions;
import app.battle.Player;
import app.frame.LayoutPacket;
import app.game.GameState;

/** Action for the [【火攻】] card: the target shows a hand card, then takes fire damage. */
public final class FireAttack extends LayoutPacket {

    public FireAttack(byte count, int level, byte target) {
        super(count, (byte) -1, level, target);
    }

    public FireAttack(byte[] indices, int useless) {
        super(indices, useless);
    }

    /** Try to trigger a reactive ability for the target. Returns true if handled. */
    private boolean tryAbility(Player target) {
        if (target.hasAbility(24, false)) {
            if (scale == 1) {
                byte saved = kind;
                target.triggerSkillResponse(new int[] { width });
                return true;
            }
        } else if (target.hasAbility(32, false)) {
            target.sendPlayerEvent(total);
            return true;
        } else if (target.hasAbility(54, false)) {
            target.promptSkillAfterDamage();
            return true;
        } else if (target.hasAbility(26, false)) {
            if (!BattleActions.getPlayerAt(kind).isDisabled) {
                target.sendCounterattack(kind);
                return true;
            }
        } else if (target.hasAbility(28, false)) {
            if (!BattleActions.getPlayerAt(kind).isDisabled) {
                target.sendRetaliation(kind);
                return true;
            }
        } else if (target.hasAbility(64, false)) {
            return target.applyDamageEffect(total);
        }
        return false;
    }

    public final void onEvent(Player target) {
        // A disabled target, or one with no ability that takes over, goes straight to
        // finishAttack.
        if (target.isDisabled || !tryAbility(target))
            finishAttack();
    }

    public final void askShowHand() {
        Player target = BattleActions.getPlayerAt(mode);
        if (target.linkSet.size <= 0) {
            String msg = new StringBuilder().append(target.script.name).append("没牌了").toString();
            GameState.popupAd.showMessage(msg, false);
            GameState.popupAd.showMessage(msg, -1);
            // align is set to 0 and the attack finishes without pushing state 146, because there
            // is no card to show.
            align = 0;
            finishAttack();
        } else {
            target.beginTurn();
            // State 146 is pushed before the prompt so that the chosen card is handled by this
            // action.
            GameState.session.eventQueue.push(146, this);

            if (GameState.session.kind == mode) {
                GameState.popupAd.statusList.clearCards();
                GameState.popupAd.statusList.addCards(target.buildHandView(true, false, false, false));
                String msg = new StringBuilder().append("[").append(BattleActions.getPlayerAt(kind).script.name)
                        .append("]对您使用[【火攻】]，请选择要展示的[手牌]。")
                        .toString();
                GameState.popupAd.statusList.setInfo(msg, false, 1, 18);
            } else {
                String msg = new StringBuilder().append("等待").append(target.script.name)
                        .append("选择展示的手牌")
                        .toString();
                GameState.popupAd.showMessage(msg, false);
            }
        }
    }

    public final void fireDamage() {
        Player target;
        Player attacker = BattleActions.getPlayerAt(mode);
        int dmg;

        // In gameMode 2 the base is 100 and shieldType 2 adds 100, giving 200. Otherwise the base
        // is 1 and shieldType 2 makes it 2.
        if (GameState.gameMode == 2) {
            dmg = 100;
            target = BattleActions.getPlayerAt(mode);
            if (target.slotE != null) {
                switch (target.slotE.shieldType) {
                    case 2:
                        dmg += 100;
                        GameState.popupAd.showMessage("火攻【藤甲】，伤害＋100", -1);
                        GameState.popupAd.effects.showHighlight(target.kind);
                        break;
                }
            }
            total = dmg;
        } else {
            dmg = 1;
            target = BattleActions.getPlayerAt(mode);
            if (target.slotE != null) {
                switch (target.slotE.shieldType) {
                    case 2:
                        dmg += 1;
                        GameState.popupAd.showMessage("火攻【藤甲】，伤害＋1", -1);
                        GameState.popupAd.effects.showHighlight(target.kind);
                        break;
                }
            }
            total = dmg;
        }
        GameState.popupAd.effects.addStarEffect(mode);
        // total is replaced by the value takeDamage returns, so the chain effect and the abilities
        // use the damage actually dealt.
        total = attacker.takeDamage(total, (byte) 2, false, false);

        // When enterTransformState returns true, this action does nothing further here.
        if (!attacker.enterTransformState()) {
            attacker.isHidden = attacker.isMarked;
            if (attacker.depth <= 0) {
                // Target is dying: ask for help
                attacker.callForHelp(kind);
            } else {
                if (tryAbility(attacker))
                    return;
                finishAttack();
            }
        }
    }

    public final void finishAttack() {
        GameState.popupAd.resetUnits();
        boolean ok = false;
        // A total of 0 or less skips the chain effect and goes directly to endTurn.
        if (total > 0)
            ok = Player.triggerChainEffect(kind, mode, new int[] { width }, (byte) 2, total,
                    (byte) 2);
        if (!ok)
            endTurn();
    }

    public final void endTurn() {
        // Every seat has topCard run first. A disabled seat at kind is unwound to state 4, and
        // otherwise that seat begins its turn and gets buttons only on its own client.
        for (int i = 0; i < GameState.players.length; i++)
            GameState.players[i].eventQueue.topCard();
        Player current = BattleActions.getPlayerAt(kind);
        GameState.popupAd.actionPanel.setAutoPlay(false);

        if (current.isDisabled) {
            current.eventQueue.popToState(4);
        } else {
            current.beginTurn();
            if (GameState.session.kind == current.kind) {
                GameState.popupAd.actionPanel.setAutoPlay(true);
                GameState.popupAd.actionPanel.updateButtons(true, true, false);
            }
        }
    }
}
