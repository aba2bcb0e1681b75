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
    * Clears the popup and closes the choice dialog. The source (kind) keeps canAct while everyone
    * else loses it.
    */
   private void endRound() {
      GameState.popupAd.clearPopup();
      GameState.popupAd.choiceDialog.close();
      this.relations = 1800;

      for(int index = 0; index < GameState.players.length; ++index) {
         Player player = GameState.players[index];
         player.eventQueue.topCard();
         if (player.relations != this.kind) {
            player.canAct = false;
         }
      }

      Player source = BattleActions.getPlayerAt(this.kind);
      source.beginTurn();
      if (GameState.session.relations == source.relations) {
         GameState.popupAd.actionPanel.setEnabled(true);
         GameState.popupAd.actionPanel.show(true, true, false);
      } else {
         GameState.popupAd.actionPanel.setEnabled(false);
      }
   }

   /**
    * bytesB and list are parallel: a 0 in bytesB marks list[i] unclaimed, and it is set to 1 once
    * given.
    */
   public final void chooseCard() {
      GameState.popupAd.choiceDialog.setVisible(false);
      GameState.popupAd.choiceDialog.reset();
      Player player = BattleActions.getPlayerAt(this.first);
      GameState.popupAd.showTarget(this.first, true);
      // The last chooser automatically gets the one remaining card
      if (this.sequence == this.third - 1) {
         for(int i = 0; i < this.bytesB.length; ++i) {
            if (this.bytesB[i] == 0) {
               this.bytesB[i] = 1;
               int cardIndex = this.list[i];
               player.onIndexChanged(cardIndex);
               player.canAct = false;
               GameState.popupAd.effectLayer.addPointEffect(this.first, cardIndex);
               String message = player.script.name + "\u83b7\u5f97" + GameState.roles[cardIndex].getName();
               GameState.popupAd.showMessage(message, -1);
               this.endRound();
               break;
            }
         }
      } else {
         // Only the local chooser gets the dialog enabled. Others see the waiting message.
         player.beginTurn();
         if (GameState.session.relations != this.first) {
            GameState.popupAd.choiceDialog.setWaiting(true);
            GameState.popupAd.showMessage("\u7b49\u5f85" + player.script.name + "\u9009\u724c", true);
         } else {
            GameState.popupAd.choiceDialog.setWaiting(false);
            GameState.popupAd.showMessage("\u8bf7\u9009\u62e9\u60a8\u8981\u7684\u724c", true);
         }

      }
   }

   /**
    * second counts choosers 1-based, so the chooser is bytesA[second - 1]. Skill effect 7 can
    * intercept a chooser, and once second reaches third the round ends.
    */
   public final void nextCard() {
      if (this.second < this.third) {
         ++this.second;
         this.first = this.bytesA[this.second - 1];
         GameState.popupAd.showTarget(this.first, true);
         Player session = GameState.session;
         if (Player.triggerSkillEffect(this.kind, this.first, (byte)7, new int[]{this.value})) {
            return;
         }

         if (this.sequence == this.third - 1) {
            for(int i = 0; i < this.bytesB.length; ++i) {
               if (this.bytesB[i] == 0) {
                  this.bytesB[i] = 1;
                  int cardIndex = this.list[i];
                  Player player = BattleActions.getPlayerAt(this.first);
                  player.onIndexChanged(cardIndex);
                  player.canAct = false;
                  GameState.popupAd.effectLayer.addPointEffect(this.first, cardIndex);
                  String message = player.script.name + "\u83b7\u5f97" + GameState.roles[cardIndex].getName();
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
