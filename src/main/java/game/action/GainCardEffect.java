/*
 * Runs the 【闭月】 skill for the seat at kind. It shows target effect 39 and a message that one hand
 * card is gained, draws an arrow effect to count, and then passes count to the player's
 * onIndexChanged.
 */
package game.action;

import app.battle.BattleActions;
import app.battle.Player;
import app.frame.CountPacket2;
import app.game.GameState;

public final class GainCardEffect extends CountPacket2 {
   public GainCardEffect(byte[] data, int offset) {
      super(data, offset);
   }

   public final void useCard() {
      GameState.popupAd.effects.addTargetEffect(this.kind, 39);
      Player player = BattleActions.getPlayerAt(this.kind);
      String message = new StringBuilder(String.valueOf(player.script.name)).append("使用技能【闭月】，获得一张手牌").toString();
      GameState.popupAd.showMessage(message, -1);
      // count is the index passed to both the arrow effect and onIndexChanged.
      GameState.popupAd.effects.addArrowEffect(this.kind, new int[]{this.count}, false, false);
      player.onIndexChanged(this.count);
   }
}
