package game.action;

import app.battle.BattleActions;
import app.battle.Player;
import app.frame.ArrayPayloadRecord;
import app.game.GameState;

public final class ChainStrike extends ArrayPayloadRecord {

   public ChainStrike(byte source, int card, byte[] targets) {
      super(source, card, targets);
   }

   public ChainStrike(byte[] data, int pos) {
      super(data, pos);
   }

   /**
    * Advances one target per call: value3 counts the targets taken so far, so the current target
    * is payload[value3 - 1]. If triggerSkillEffect returns true, the chain pauses and a later
    * call resumes it.
    */
   public final void continueChain() {
      if (this.value3 < this.value4) {
         ++this.value3;
         this.value2 = this.payload[this.value3 - 1];
         Player session = GameState.session;
         if (Player.triggerSkillEffect(this.value0, this.value2, (byte)6, new int[]{this.value1})) {
            GameState.popupAd.showTarget(this.value2, true);
            return;
         }

         // Mode 2 grants 100 per player instead of 1.
         int amount = GameState.gameMode == 2 ? 100 : 1;

         // Every player still waiting in the chain gets the amount, if below their limit
         for(int index = this.value3; index <= this.value4; ++index) {
            Player player = BattleActions.getPlayerAt(this.payload[index - 1]);
            if (player.depth < player.scriptOffset) {
               player.gainStrength(amount, true);
            }
         }
      }

      // This is reached once a target is not intercepted, whether or not targets remain, and also
      // when the chain is already exhausted.
      this.endTurn();
   }

   /**
    * The source player (kind) keeps its canAct flag. Every other player loses it, and all event
    * queues are cleared before the source begins its turn.
    */
   public final void endTurn() {
      GameState.popupAd.clearPopup();
      this.ttl = 1800;

      for(int index = 0; index < GameState.players.length; ++index) {
         Player player = GameState.players[index];
         player.eventQueue.topCard();
         if (player.kind != this.value0) {
            player.canAct = false;
         }
      }

      Player source = BattleActions.getPlayerAt(this.value0);
      source.beginTurn();
      if (GameState.session.kind == source.kind) {
         GameState.popupAd.actionPanel.setEnabled(true);
         GameState.popupAd.actionPanel.updateButtons(true, true, false);
      } else {
         GameState.popupAd.actionPanel.setEnabled(false);
      }
   }
}
