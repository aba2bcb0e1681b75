package game.action;

import app.battle.BattleActions;
import app.battle.Player;
import app.frame.ChannelRecord;
import app.game.GameState;

public final class DrawAction3 extends ChannelRecord {

   public DrawAction3(byte[] data, int pos) {
      super(data, pos);
   }

   public DrawAction3(byte slot, int card, byte[] cards) {
      super(slot, card, cards);
   }

   /**
    * Clears the popup and closes the choice dialog. The source (value1) keeps canAct while everyone
    * else loses it.
    */
   private void endRound() {
      GameState.popupAd.clearPopup();
      GameState.popupAd.logPanel.clearHand(); // the board's cards go, and the hand bar it may hold
      GameState.popupAd.logPanel.hide(); // the modal board would take every touch after it
      this.ttl = 1800;

      for(int index = 0; index < GameState.players.length; ++index) {
         Player player = GameState.players[index];
         player.eventQueue.topCard();
         if (player.kind != this.value1) {
            player.canAct = false;
         }
      }

      Player source = BattleActions.getPlayerAt(this.value1);
      source.beginTurn();
      if (GameState.session.kind == source.kind) {
         GameState.popupAd.actionPanel.setEnabled(true);
         GameState.popupAd.actionPanel.updateButtons(true, true, false);
      } else {
         GameState.popupAd.actionPanel.setEnabled(false);
      }
   }

   /**
    * payload2 and payload0 are parallel: a 0 in payload2 marks payload0[i] unclaimed, and it is set to 1 once
    * given.
    */
   public final void chooseCard() {
      GameState.popupAd.logPanel.showHand(false); // the board keeps its cards for the next chooser
      Player player = BattleActions.getPlayerAt(this.value2);
      GameState.popupAd.showTarget(this.value2, true);
      // The last chooser automatically gets the one remaining card
      if (this.value0 == this.value4 - 1) {
         for(int i = 0; i < this.payload2.length; ++i) {
            if (this.payload2[i] == 0) {
               this.payload2[i] = 1;
               int cardIndex = this.payload0[i];
               player.onIndexChanged(cardIndex);
               player.canAct = false;
               GameState.popupAd.effects.addPointEffect(this.value2, cardIndex);
               String message = player.script.name + "\u83b7\u5f97" + GameState.cards[cardIndex].getFullTitle();
               GameState.popupAd.showMessage(message, -1);
               this.endRound();
               break;
            }
         }
      } else {
         // Only the local chooser gets the dialog enabled. Others see the waiting message.
         player.beginTurn();
         if (GameState.session.kind != this.value2) {
            GameState.popupAd.logPanel.setInputLocked(true);
            GameState.popupAd.showMessage("\u7b49\u5f85" + player.script.name + "\u9009\u724c", true);
         } else {
            GameState.popupAd.logPanel.setInputLocked(false);
            GameState.popupAd.showMessage("\u8bf7\u9009\u62e9\u60a8\u8981\u7684\u724c", true);
         }

      }
   }

   /**
    * value3 counts choosers 1-based, so the chooser is payload1[value3 - 1]. Skill effect 7 can
    * intercept a chooser, and once value3 reaches value4 the round ends.
    */
   public final void nextCard() {
      if (this.value3 < this.value4) {
         ++this.value3;
         this.value2 = this.payload1[this.value3 - 1];
         GameState.popupAd.showTarget(this.value2, true);
         Player session = GameState.session;
         if (Player.triggerSkillEffect(this.value1, this.value2, (byte)7, new int[]{this.value5})) {
            return;
         }

         if (this.value0 == this.value4 - 1) {
            for(int i = 0; i < this.payload2.length; ++i) {
               if (this.payload2[i] == 0) {
                  this.payload2[i] = 1;
                  int cardIndex = this.payload0[i];
                  Player player = BattleActions.getPlayerAt(this.value2);
                  player.onIndexChanged(cardIndex);
                  player.canAct = false;
                  GameState.popupAd.effects.addPointEffect(this.value2, cardIndex);
                  String message = player.script.name + "\u83b7\u5f97" + GameState.cards[cardIndex].getFullTitle();
                  GameState.popupAd.showMessage(message, -1);
                  this.endRound();
                  return;
               }
            }
         } else {
            this.chooseCard();
         }

         return;
      }

      this.endRound();
   }
}
