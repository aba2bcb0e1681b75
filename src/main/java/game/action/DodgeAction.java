/*
 * Asks each seat listed in labels, one after another, whether to answer the 护驾 skill of the seat
 * at kind with a 闪, keeping the seat being asked in mode3. askShowHand either prompts that seat or
 * treats it as unable to respond. fireDamage records a pass in extras and state, advances the
 * 1-based phase and asks the next seat. After the seat at position level has passed, finishAttack
 * gives the result to the attack or duel action at the head of the session event queue, and
 * version picks which follow-up that action runs.
 */
package game.action;

import app.battle.BattleActions;
import app.battle.Player;
import app.frame.LabelsPacket;
import app.game.GameState;
import app.slots.BattleAi;

/**
 * Action asking each listed target in turn whether to play a [【闪】] for the 【护驾】 skill.
 * A target that passes is marked in extras; the outcome is handed back to the pending
 * attack or duel.
 */
public final class DodgeAction extends LabelsPacket {

    public DodgeAction(byte count, byte level, byte degree, byte[] targets) {
        super(count, level, degree, targets);
    }

    public DodgeAction(byte[] indices, int useless) {
        super(indices, useless);
    }

    /**
     * Autoplay is switched off at the start and is switched back on only for the local client
     * whose session kind equals mode3. The flag therefore never stays set from an earlier prompt.
     */
    public final void askShowHand() {
        GameState.popupAd.actionPanel.setAutoPlay(false);
        Player attacker = BattleActions.getPlayerAt(kind);
        Player dodger = BattleActions.getPlayerAt(mode3);

        // Dodger is able to respond
        if (dodger.state.needsRefresh) {
            Player[] players = GameState.players;
            // When the dodger has terrain type 0 and drawCount is still 0 or less, drawCount is
            // raised before askSkillUse runs. A later call for the same seat then takes the else
            // branch and shows the normal prompt, so the skill answers at most once per count.
            if (BattleAi.hasTerrainType(dodger, 0) && dodger.state.drawCount <= 0) {
                // Let the dodger's skill answer once on its own
                dodger.state.drawCount++;
                dodger.askSkillUse(dodger.kind, (byte) 3);
            } else {
                dodger.beginTurn();

                // Only the dodger's own client gets the question and the buttons (confirm on,
                // second button off, third on).
                if (GameState.session.kind == mode3) {
                    String msg = new StringBuilder().append("[").append(attacker.script.name)
                            .append("]使用技能【护驾】, 您是否出一张[【闪】]？")
                            .toString();
                    GameState.popupAd.showMessage(msg, true);
                    GameState.popupAd.actionPanel.setAutoPlay(true);
                    GameState.popupAd.actionPanel.updateButtons(true, false, true);
                }
            }
            // This runs after either branch above. Every client other than the dodger sees the
            // waiting message, including when the skill was asked to answer on its own.
            if (GameState.session.kind != mode3) {
                String msg = new StringBuilder().append(attacker.script.name)
                        .append("使用技能【护驾】，等待").append(dodger.script.name)
                        .append("出【闪】")
                        .toString();
                GameState.popupAd.showMessage(msg, false);
            }
        } else {
            // Dodger cannot respond: treat it as a pass
            String msg = new StringBuilder().append(dodger.script.name)
                    .append("不能出【闪】")
                    .toString();
            GameState.popupAd.showMessage(msg, -1);
            GameState.popupAd.showMessage(msg, false);
            // A seat that cannot respond goes through the same path as a pass, so the queue still
            // moves to the next seat or finishes.
            fireDamage();
        }
    }

    /**
     * Records that the current seat passed, then moves on. canAct is cleared so the passing seat
     * can take no further part in this prompt.
     */
    public final void fireDamage() {
        Player dodger = BattleActions.getPlayerAt(mode3);
        dodger.canAct = false;
        String msg = new StringBuilder().append(dodger.script.name).append("放弃").toString();
        GameState.popupAd.showMessage(msg, -1);
        // phase is 1-based. For phase 1 this writes extras[0] = 1 and state = 0.
        extras[phase - 1] = 1;
        state = (byte) (phase - 1);
        GameState.popupAd.clearPrompt();
        // Example with level 3: phase goes 1, 2, 3. After the third pass, phase is no longer below
        // level and finishAttack runs. After the increment, mode3 is read from labels[phase - 1],
        // so phase 2 asks labels[1].
        if (phase < level) {
            phase++;
            mode3 = labels[phase - 1];
            askShowHand();
        } else {
            finishAttack();
        }
    }

    public final void finishAttack() {
        GameState.popupAd.actionPanel.setAutoPlay(false);
        // ttl is reset to 1800 before the outcome is handed back.
        ttl = 1800;
        // Every seat has topCard run on its queue and its canAct cleared before the waiting action
        // resumes.
        for (int i = 0; i < GameState.players.length; i++) {
            Player p = GameState.players[i];
            p.eventQueue.topCard();
            p.canAct = false;
        }
        // States 15, 17 and 18 mean a CardAttackAction is at the head of the queue, and 29 and 30
        // mean a TargetedAction2 is. With any other state, or with a version other than 1 or 2,
        // nothing is resumed.
        switch (GameState.session.eventQueue.peekState()) {
            case 15:
            case 17:
            case 18: {
                CardAttackAction attack = (CardAttackAction) GameState.session.eventQueue.head();
                switch (version) {
                    case 1:
                        CardAttackAction.reportBlockedEscape(
                                BattleActions.getPlayerAt(attack.tag),
                                BattleActions.getPlayerAt(attack.code));
                        break;
                    case 2:
                        attack.performAttack((byte) 0);
                        break;
                }
                break;
            }
            case 29:
            case 30: {
                TargetedAction2 duel = (TargetedAction2) GameState.session.eventQueue.head();
                switch (version) {
                    case 1:
                        duel.tryEscape();
                        break;
                    case 2:
                        duel.onPick((byte) 0);
                        break;
                }
                break;
            }
        }
    }
}
