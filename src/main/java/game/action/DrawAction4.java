/*
 * Steps through the players listed in header, one per drawNext call, prompting each through
 * promptRedraw. Once the list is used up, it finishes the pending DyingAction.
 */
package game.action;

import app.battle.BattleActions;
import app.battle.Player;
import app.frame.BlobPacket;
import app.game.GameState;

public final class DrawAction4 extends BlobPacket {
    public DrawAction4(byte[] data) {
        super(data);
    }

    public static void promptRedraw(Player player) {
        player.beginTurn();
        // The prompt text appears only on the client whose session kind equals this player's kind.
        if (GameState.session.kind == player.kind) {
            GameState.popupAd.summaryPanel.showMessage("是否发动[重整]摸牌?");
        }
    }

    public final void drawNext() {
        // version counts the players already prompted. Example: with length 2, the first call
        // prompts header[0], the second prompts header[1], and the third reaches the else branch.
        if (this.version < this.length) {
            this.version++;
            this.kind = this.header[this.version - 1];
            promptRedraw(BattleActions.getPlayerAt(this.kind));
        } else {
            GameState.session.eventQueue.seek(230);
            DyingAction action = (DyingAction)GameState.session.eventQueue.take();
            Player player = BattleActions.getPlayerAt(action.kind);
            action.applyCard(player, BattleActions.getPlayerAt(action.mode4));
            player.endResponse();
        }
    }
}
