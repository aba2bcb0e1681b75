/*
 * Ends a step for player value0. When the player passed to onPlayerDone is not disabled, tryDraw
 * lets flag 32 or flag 54 on player value0 take over. Only when neither matches does passTurn seek
 * the session queue to 177, disable the action panel and move player value0 on.
 */
package game.action;

import app.battle.BattleActions;
import app.battle.Player;
import app.frame.TaggedPairRecord;
import app.game.GameState;

public final class SkipAction extends TaggedPairRecord {

   public SkipAction(byte[] data, int pos) {
      super(data, pos);
   }

   public final void onPlayerDone(Player player) {
      if (!player.isDisabled && this.tryDraw()) {
         return;
      }

      this.passTurn();
   }

   public final boolean tryDraw() {
      boolean handled = false;
      Player player = BattleActions.getPlayerAt(this.value0);
      if (player.hasFlagMatching(32, false)) {
         player.sendPlayerEvent(this.value2);
         handled = true;
      } else if (player.hasFlagMatching(54, false)) {
         player.promptSkillAfterDamage();
         handled = true;
      }

      return handled;
   }

   public final void passTurn() {
      GameState.session.eventQueue.seek(177);
      GameState.popupAd.actionPanel.setEnabled(false);
      Player player = BattleActions.getPlayerAt(this.value0);
      // A disabled player gets no start skills; its own queue is sought to 1 instead.
      if (player.isDisabled) {
         player.eventQueue.seek(1);
      } else {
         Player.startSkills(player); // the turn goes on with its start skills (host: advanceTurn2)
      }

   }
}
