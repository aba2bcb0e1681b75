/*
 * Applies one hit from the player at typeA to the player at typeB and drives what follows.
 * prepareAction deals the damage and then stops if the target transforms, calls
 * target.callForHelp(typeA) when depth is 0 or less, or otherwise tries the target's after-damage
 * skills. finishRound ends the sequence and restarts the turn of the player at typeA, and
 * handleEvent re-enters the skill check for a given player.
 */
package game.action;

import app.battle.BattleActions;
import app.battle.Player;
import app.frame.CardState;
import app.game.GameState;

public final class SkillAction3 extends CardState {
    public SkillAction3(byte playerIndex) {
        super(playerIndex, (byte)-1);
    }

    // Triggers the first matching skill of the damaged player; false if none fired
    private boolean tryActivate(Player player) {
        boolean triggered;
        // Skills are checked in the order 32, 54, 26, 28, 64, and only the first one held is
        // considered; skills 32 and 64 use the damage result kept in level.
        if (player.hasSkill(32, false)) {
            player.sendPlayerEvent(this.level);
            triggered = true;
        } else if (player.hasSkill(54, false)) {
            player.promptSkillAfterDamage();
            triggered = true;
        } else {
            // Skills 26 and 28 fire only if the player at typeA is not disabled. A disabled source
            // makes them return false without trying 28 or 64.
            if (player.hasSkill(26, false)) {
                if (!BattleActions.getPlayerAt(this.typeA).isDisabled) {
                    player.sendCounterattack(this.typeA);
                    return true;
                }
            } else if (player.hasSkill(28, false)) {
                if (!BattleActions.getPlayerAt(this.typeA).isDisabled) {
                    player.sendRetaliation(this.typeA);
                    return true;
                }
            } else if (player.hasSkill(64, false)) {
                return player.applyDamageEffect(this.level);
            }
            triggered = false;
        }
        return triggered;
    }

    public final void handleEvent(Player player) {
        if (player.isDisabled || !tryActivate(player)) {
            finishRound();
        }
    }

    public final void prepareAction() {
        Player target = BattleActions.getPlayerAt(this.typeB);
        if (GameState.gameMode == 2) {
            // Mode 2 deals 100 instead of 1, and the value takeDamage returns is kept in level for
            // the skills.
            this.level = target.takeDamage(100, (byte)1, false, true);
        } else {
            this.level = target.takeDamage(1, (byte)1, false, true);
        }

        if (!target.enterTransformState()) {
            if (target.depth <= 0) {
                target.callForHelp(this.typeA);
            } else {
                if (!tryActivate(target)) {
                    finishRound();
                }
            }
        }
    }

    public final void finishRound() {
        GameState.popupAd.clearPrompt();
        GameState.popupAd.actionPanel.setAutoPlay(false);

        for (int i = 0; i < GameState.players.length; i++) {
            // Each player's queue is polled once before the source player resumes.
            GameState.players[i].eventQueue.poll();
        }

        Player player = BattleActions.getPlayerAt(this.typeA);
        // A disabled source only seeks its own queue. Otherwise it begins its turn, and on the
        // local client auto-play and the buttons come back on.
        if (player.isDisabled) {
            player.eventQueue.seek(4);
        } else {
            player.beginTurn();
            if (GameState.session.kind == player.kind) {
                GameState.popupAd.actionPanel.setAutoPlay(true);
                GameState.popupAd.actionPanel.updateButtons(true, true, false);
            }
        }
    }
}
