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
    * payload0 and payload1 are parallel: payload1[i] is the card taken from player payload0[i]. So
    * payload1 must be at least as long as payload0.
    */
   public final void launchAmbush() {
      GameState.popupAd.effects.addTargetEffect(this.value0, 29);
      GameState.popupAd.dispatchEvents(this.value0, this.payload0, 1000L);
      Player ambusher = BattleActions.getPlayerAt(this.value0);
      String message = ambusher.script.name + "\u3010\u7a81\u88ad\u3011";

      for(int i = 0; i < this.payload0.length; ++i) {
         Player victim = BattleActions.getPlayerAt(this.payload0[i]);
         message = message + "\u3010" + victim.script.name + "\u3011";
         GameState.popupAd.effects.addIconEffectAt(this.value0, victim.kind, this.payload1[i], false);
      }

      GameState.popupAd.showMessage(message, -1);

      // Move each taken card from its victim to the ambusher
      for(int i = 0; i < this.payload0.length; ++i) {
         byte victimId = this.payload0[i];
         int cardIndex = this.payload1[i];
         Player victim = BattleActions.getPlayerAt(victimId);
         victim.hasCard(cardIndex);
         ambusher.onIndexChanged(cardIndex);
      }

      // The session's queue, where the draw step pushed 118, is moved to it before finishAmbush runs.
      GameState.session.eventQueue.seek(118);
      ambusher.finishAmbush();
   }
}
