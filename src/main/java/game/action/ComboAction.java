package game.action;

import app.battle.BattleActions;
import app.battle.Player;
import app.frame.WeightedRecord;
import app.game.GameState;

public final class ComboAction extends WeightedRecord {

   public ComboAction(byte source, byte[] cards) {
      super(source, cards);
   }

   public ComboAction(byte[] data, int pos) {
      super(data, pos);
   }

   /**
    * The helper is value2. A value1 of 0 or above is an opponent id that is named in the prompt. Only
    * the helper's own client gets the action panel.
    */
   public final void offerCombo() {
      GameState.popupAd.actionPanel.setEnabled(false);
      Player starter = BattleActions.getPlayerAt(this.value0);
      Player helper = BattleActions.getPlayerAt(this.value2);
      helper.beginTurn();
      if (GameState.session.kind == this.value2) {
         String message;
         if (this.value1 >= 0) {
            Player opponent = BattleActions.getPlayerAt(this.value1);
            message = "[" + starter.script.name + "]使用技能【协力】对[" + opponent.script.name + "]拼点，您是否出一张牌？";
            GameState.popupAd.showMessage(message, true);
         } else {
            message = "[" + starter.script.name + "]使用技能【协力】，您是否出一张牌？";
            GameState.popupAd.showMessage(message, true);
         }

         GameState.popupAd.actionPanel.setEnabled(true);
         GameState.popupAd.actionPanel.updateButtons(true, false, true);
      } else {
         String message = starter.script.name + "使用技能【协力】，等待" + helper.script.name + "出【牌】";
         GameState.popupAd.showMessage(message, false);
      }

   }

   /**
    * value4 counts helpers 1-based, taking payload0[value4 - 1] each time. Once all have been asked, the
    * starter chooses from the offered cards or plays its own.
    */
   public final void advanceCombo() {
      GameState.popupAd.clearPrompt();
      if (this.value4 >= this.value5) {
         Player starter = BattleActions.getPlayerAt(this.value0);
         starter.beginTurn();
         GameState.popupAd.clearPopup();
         GameState.popupAd.actionPanel.setEnabled(false);
         GameState.session.eventQueue.seek(256);

         // Check whether any helper offered a card
         boolean offered = false;
         for(int i = this.payload1.length - 1; i >= 0; --i) {
            // A weight of 0 or above marks a helper who offered a card. Negative weights mean no
            // offer.
            if (this.payload1[i] >= 0) {
               offered = true;
               break;
            }
         }

         if (offered) {
            // Schedules this record under 257 so the starter's later choice returns here.
            GameState.session.eventQueue.pushStateCard(257, this);
            String message = "等待" + starter.script.name + "选择拼点的牌";
            GameState.popupAd.showMessage(message, -1);
            if (GameState.session.kind == starter.kind) {
               GameState.popupAd.targetPanel.setPlayers(this.payload0, this.payload1);
               GameState.popupAd.targetPanel.show();
            }
         } else {
            if (GameState.session.kind == starter.kind) {
               GameState.popupAd.actionPanel.setEnabled(true);
               GameState.popupAd.actionPanel.updateButtons(true, false, true);
               GameState.popupAd.showMessage("请选择[拼点]的牌", true);
            }

         }
      } else {
         ++this.value4;
         this.value2 = this.payload0[this.value4 - 1];
         this.offerCombo();
      }

   }
}
