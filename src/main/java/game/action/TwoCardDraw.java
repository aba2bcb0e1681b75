/*
 * Applies the answer to a two-card offer for player value0. The session queue is sought to 138. An
 * accepted offer adds payload's indices to the player and shows a message. Either way, the player
 * then begins its turn.
 */
package game.action;

import app.battle.BattleActions;
import app.battle.Player;
import app.frame.ListedRecord;
import app.game.GameState;

public final class TwoCardDraw extends ListedRecord {

   public TwoCardDraw(byte[] data, int pos) {
      super(data, pos);
   }

   public TwoCardDraw(byte kind, int card) {
      super(kind, card);
   }

   public final void onDrawResult(boolean accepted) {
      GameState.session.eventQueue.seek(138);
      Player player = BattleActions.getPlayerAt(this.value0);
      if (accepted) {
         player.applyIndices(this.payload);
         String message = player.script.name + "\u83b7\u5f97\u4e24\u5f20\u624b\u724c";
         GameState.popupAd.showMessage(message, -1);
      }

      player.beginTurn();
      // Only that player's own client gets the enabled panel.
      if (GameState.session.kind == player.kind) {
         GameState.popupAd.actionPanel.setEnabled(true);
         GameState.popupAd.actionPanel.updateButtons(true, true, false);
      }

   }
}
