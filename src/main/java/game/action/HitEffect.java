package game.action;

import app.battle.BattleActions;
import app.battle.Player;
import app.frame.PairRecord2;
import app.game.GameState;

public final class HitEffect extends PairRecord2 {

   public HitEffect(byte source, int target) {
      super(source, target);
   }

   /**
    * Gives player value0 the card at index value1, then names it through GameState.cards[value1]. So
    * value1 must be a valid index into cards.
    */
   public final void applyHitEffect() {
      GameState.popupAd.effects.addTargetEffect(this.value0, 31);
      GameState.popupAd.effects.addArrowEffect(this.value0, new int[]{this.value1}, true, true);
      Player player = BattleActions.getPlayerAt(this.value0);
      player.onIndexChanged(this.value1);
      String message = player.script.name + "\u6280\u80fd\u3010\u5929\u5992\u3011\u88ab\u89e6\u53d1\uff0c\u83b7\u5f97\u4e86\u8be5\u5224\u5b9a\u724c" + GameState.cards[this.value1].getFullTitle();
      GameState.popupAd.showMessage(message, -1);
   }
}
