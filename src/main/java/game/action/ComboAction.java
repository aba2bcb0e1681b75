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
    * The helper is mode. A state of 0 or above is an opponent id that is named in the prompt. Only
    * the helper's own client gets the action panel.
    */
   public final void offerCombo() {
      GameState.popupAd.actionPanel.setEnabled(false);
      Player starter = BattleActions.getPlayerAt(this.kind);
      Player helper = BattleActions.getPlayerAt(this.mode);
      helper.beginTurn();
      if (GameState.session.relations == this.mode) {
         String message;
         if (this.state >= 0) {
            Player opponent = BattleActions.getPlayerAt(this.state);
            message = "[" + starter.script.name + "]使用技能【协力】对[" + opponent.script.name + "]拼点，您是否出一张牌？";
            GameState.popupAd.showMessage(message, true);
         } else {
            message = "[" + starter.script.name + "]使用技能【协力】，您是否出一张牌？";
            GameState.popupAd.showMessage(message, true);
         }

         GameState.popupAd.actionPanel.setEnabled(true);
         GameState.popupAd.actionPanel.show(true, false, true);
      } else {
         String message = starter.script.name + "使用技能【协力】，等待" + helper.script.name + "出【牌】";
         GameState.popupAd.showMessage(message, false);
      }

   }

   /**
    * first counts helpers 1-based, taking ids[first - 1] each time. Once all have been asked, the
    * starter chooses from the offered cards or plays its own.
    */
   public final void advanceCombo() {
      GameState.popupAd.clearPrompt();
      if (this.first >= this.length) {
         Player starter = BattleActions.getPlayerAt(this.kind);
         starter.beginTurn();
         GameState.popupAd.clearPopup();
         GameState.popupAd.actionPanel.setEnabled(false);
         GameState.session.eventQueue.popToState(256);

         // Check whether any helper offered a card
         boolean offered = false;
         for(int i = this.weights.length - 1; i >= 0; --i) {
            // A weight of 0 or above marks a helper who offered a card. Negative weights mean no
            // offer.
            if (this.weights[i] >= 0) {
               offered = true;
               break;
            }
         }

         if (offered) {
            // Schedules this record under 257 so the starter's later choice returns here.
            GameState.session.eventQueue.pushStateCard(257, this);
            String message = "等待" + starter.script.name + "选择拼点的牌";
            GameState.popupAd.showMessage(message, -1);
            if (GameState.session.relations == starter.relations) {
               GameState.popupAd.choiceBox.setChoices(this.ids, this.weights);
               GameState.popupAd.choiceBox.show();
            }
         } else {
            if (GameState.session.relations == starter.relations) {
               GameState.popupAd.actionPanel.setEnabled(true);
               GameState.popupAd.actionPanel.show(true, false, true);
               GameState.popupAd.showMessage("请选择[拼点]的牌", true);
            }

         }
      } else {
         ++this.first;
         this.mode = this.ids[this.first - 1];
         this.offerCombo();
      }

   }
}
