package game.action;

import app.battle.BattleActions;
import app.battle.Player;
import app.frame.ArrayTableRecord;
import app.game.GameState;

public final class AmbushAction extends ArrayTableRecord {

   public AmbushAction(byte source) {
      super(source);
   }

   public AmbushAction(byte[] data, int pos) {
      super(data, pos);
   }

   /**
    * table and index are parallel: index[i] is the card taken from player table[i]. So index must
    * be at least as long as table.
    */
   public final void launchAmbush() {
      GameState.popupAd.effectLayer.addTargetEffect(this.kind, 29);
      GameState.popupAd.showTargets(this.kind, this.table, 1000L);
      Player ambusher = BattleActions.getPlayerAt(this.kind);
      String message = ambusher.script.name + "\u3010\u7a81\u88ad\u3011";

      for(int i = 0; i < this.table.length; ++i) {
         Player victim = BattleActions.getPlayerAt(this.table[i]);
         message = message + "\u3010" + victim.script.name + "\u3011";
         GameState.popupAd.effectLayer.addIconEffectAt(this.kind, victim.relations, this.index[i], false);
      }

      GameState.popupAd.showMessage(message, -1);

      // Move each taken card from its victim to the ambusher
      for(int i = 0; i < this.table.length; ++i) {
         byte victimId = this.table[i];
         int cardIndex = this.index[i];
         Player victim = BattleActions.getPlayerAt(victimId);
         victim.hasCard(cardIndex);
         ambusher.onIndexChanged(cardIndex);
      }

      // The ambusher's queue is moved to 118 before finishAmbush runs.
      ambusher.eventQueue.popToState(118);
      ambusher.finishAmbush();
   }
}
