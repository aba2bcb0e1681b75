/*
 * Drives one borrow-the-blade request, reading kind as the borrower, left as the weapon's owner
 * and right as the victim, as the prompt text uses them. onResolve gives the turn to the owner
 * and, on that client only, asks whether to play a Kill or let the borrower take the weapon.
 * calculateDamage then closes the step and hands control back to the borrower. If the borrower is
 * disabled, it unwinds the borrower's queue instead.
 */
package game.action;

import app.frame.SizePacket;
import app.game.GameState;
import app.battle.Player;
import app.battle.BattleActions;

public final class BorrowBladeAction extends SizePacket {
    public BorrowBladeAction(byte player, int value) {
        super(player, value);
    }

    public BorrowBladeAction(byte[] data, int offset) {
        super(data, offset);
    }

    public final void onResolve() {
        GameState.popupAd.actionPanel.setAutoPlay(false);
        Player owner = BattleActions.getPlayerAt(this.left);
        owner.beginTurn();
        if (GameState.session.kind == this.left) {
            Player borrower = BattleActions.getPlayerAt(this.kind);
            Player victim = BattleActions.getPlayerAt(this.right);
            String str = new StringBuilder("[").append(borrower.script.name).append("]借[").append(owner.script.name).append("]的刀【杀】").append(victim.script.name).toString();
            GameState.popupAd.showMessage(new StringBuilder(String.valueOf(str)).append("，您是否出[【杀】]，不出【杀】").append(borrower.script.name).append("将获得您的武器").toString(), true);
            GameState.popupAd.actionPanel.setAutoPlay(true);
            GameState.popupAd.actionPanel.updateButtons(true, false, true);
        }
    }

    /**
     * Clears popup units and resets the inherited ttl to 1800, the same reset DuelAction.finish
     * does, before each player's queue has topCard called.
     */
    public final void calculateDamage() {
        GameState.popupAd.resetUnits();
        this.ttl = 1800;
        for (int i = 0; i < GameState.players.length; i++) {
            GameState.players[i].eventQueue.topCard();
        }
        GameState.popupAd.actionPanel.setAutoPlay(false);
        Player source = BattleActions.getPlayerAt(this.kind);
        // A disabled borrower gets no turn; its queue is unwound to state 4 and the action buttons
        // stay off.
        if (source.isDisabled) {
            source.eventQueue.popToState(4);
            return;
        }
        source.beginTurn();
        // Only the borrower's own client gets the auto-play buttons; other clients just see the
        // turn change.
        if (GameState.session.kind == source.kind) {
            GameState.popupAd.actionPanel.setAutoPlay(true);
            GameState.popupAd.actionPanel.updateButtons(true, true, false);
        }
    }
}
