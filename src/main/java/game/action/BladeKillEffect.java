/*
 * Handles the 【青龙刀】 follow-up after an opponent plays 【闪】. checkDuel starts the turn of the seat
 * at kind and, on that seat's own client only, asks whether to use the effect with the action
 * panel on auto-play. applyKill then clears that seat's selection, announces the effect, refreshes
 * the popup and forces the pending attack's hit result.
 */
package game.action;

import app.battle.BattleActions;
import app.battle.Player;
import app.frame.PairBytePacket;
import app.game.GameState;

public final class BladeKillEffect extends PairBytePacket {
   public BladeKillEffect(byte first, byte second) {
      super(first, second);
   }

   /**
    * Locks the player, then applies the hit with both flags true.
    */
   public final void applyKill(CardAttackAction action) {
      GameState.popupAd.effects.resetSelection(this.kind);
      Player player = BattleActions.getPlayerAt(this.kind);
      String message = new StringBuilder(String.valueOf(player.script.name)).append("发动【青龙刀】的追杀效果").toString();
      GameState.popupAd.showMessage(message, -1);
      GameState.popupAd.refresh();
      player.canAct = false;
      action.applyHitResult(true, true);
   }

   public final void checkDuel() {
      Player player = BattleActions.getPlayerAt(this.kind);
      // The seat in argument is used only to name, in the prompt, the player who played 【闪】.
      Player other = BattleActions.getPlayerAt(this.argument);
      player.beginTurn();
      // The prompt and choice panel appear only on the seat that owns this player.
      if(GameState.session.kind == player.kind) {
         String prompt = new StringBuilder(String.valueOf(other.script.name)).append("出【闪】，是否使用【青龙刀】的技能效果？").toString();
         GameState.popupAd.showPrompt(prompt, true);
         GameState.popupAd.actionPanel.setAutoPlay(true);
         GameState.popupAd.actionPanel.updateButtons(true, false, true);
      }

   }
}
