/*
 * Handles the 顺劈 chase. checkSlash begins the player's turn and asks whether to chase, but only on
 * the local seat. applySlash announces the chase, stops the player from acting, marks the given
 * attack active and applies its hit result.
 */
package game.action;

import app.battle.BattleActions;
import app.battle.Player;
import app.frame.ByteAckPacket;
import app.game.GameState;

public final class SlashEffect extends ByteAckPacket {
   public SlashEffect(byte first, byte second) {
      super(first, second);
   }

   public final void applySlash(CardAttackAction action) {
      GameState.popupAd.effects.resetSelection(this.kind);
      Player player = BattleActions.getPlayerAt(this.kind);
      String message = new StringBuilder(String.valueOf(player.script.name)).append("发动【顺劈】的追杀效果").toString();
      GameState.popupAd.showPrompt(message, false);
      GameState.popupAd.showMessage(message, -1);
      GameState.popupAd.refresh();
      player.canAct = false;
      // The attack is marked active before applyHitResult runs, so the hit is resolved on an
      // active attack.
      action.active = true;
      action.applyHitResult(true, true);
   }

   public final void checkSlash() {
      Player player = BattleActions.getPlayerAt(this.kind);
      player.beginTurn();
      if(GameState.session.kind == player.kind) {
         GameState.popupAd.showPrompt("【顺劈】:是否追杀？", true);
         GameState.popupAd.actionPanel.setAutoPlay(true);
         GameState.popupAd.actionPanel.updateButtons(true, false, true);
      }

   }
}
