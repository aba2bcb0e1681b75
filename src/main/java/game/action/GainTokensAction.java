/*
 * After unwinding the session queue to state 80, hands the player at typeId the card indices in
 * values and gives that player the turn, with action buttons on that player's own client. A
 * disabled player instead loses canAct and has its queue unwound to state 4, receiving no cards.
 */
package game.action;

import app.frame.IntListMessage;
import app.game.GameState;
import app.battle.Player;
import app.battle.BattleActions;

public final class GainTokensAction extends IntListMessage {
    public GainTokensAction(byte[] data, int offset) {
        super(data, offset);
    }

    public final void onResolve() {
        GameState.session.eventQueue.popToState(80);
        Player player = BattleActions.getPlayerAt(this.typeId);
        if (player.isDisabled) {
            player.canAct = false;
            player.eventQueue.popToState(4);
            return;
        }
        GameState.popupAd.showMessage(new StringBuilder(String.valueOf(player.script.name)).append("获得两张手牌").toString(), -1);
        player.applyIndices(this.values);
        player.beginTurn();
        if (GameState.session.kind == this.typeId) {
            GameState.popupAd.actionPanel.setAutoPlay(true);
            GameState.popupAd.actionPanel.updateButtons(true, true, false);
        }
    }
}
