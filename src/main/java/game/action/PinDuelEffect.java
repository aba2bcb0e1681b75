/*
 * Starts a 拼点 between the source seat in kind and the target seat in state. It shows the target
 * and edge effects, stops the source from acting and begins the target's turn. It then unwinds the
 * queue to 252 and pushes a CardBase for the pair under state 202. If the target holds no linked
 * cards, both states are unwound and the source's turn action plays. Otherwise the target is
 * prompted to choose a card, but only when it is the local seat.
 */
package game.action;

import app.battle.BattleActions;
import app.battle.Player;
import app.frame.StatusPacket;
import app.game.GameState;

public final class PinDuelEffect extends StatusPacket {
   public PinDuelEffect(byte value) {
      super(value);
   }

   public final void resolveDuel() {
      GameState.popupAd.effects.addTargetEffect(this.kind, 66);
      GameState.popupAd.effects.addEdgeEffect(this.kind, this.state);
      Player source = BattleActions.getPlayerAt(this.kind);
      Player target = BattleActions.getPlayerAt(this.state);
      source.canAct = false;
      target.beginTurn();
      GameState.popupAd.actionPanel.setAutoPlay(false);
      String message = new StringBuilder(String.valueOf(source.script.name)).append("对").append(target.script.name).append("【拼点】").toString();
      GameState.popupAd.showMessage(message, -1);
      GameState.session.eventQueue.popToState(252);
      CardBase card = new CardBase(this.kind, this.state);
      GameState.session.eventQueue.pushStateCard(202, card);
      target.state.pending = false;
      source.hasCard(this.slot);
      // A size of zero or less means the target has no card to duel with, so the duel ends at
      // once.
      if (target.linkSet.size <= 0) {
         String emptyMessage = new StringBuilder(String.valueOf(target.script.name)).append("没牌了").toString();
         GameState.popupAd.showPrompt(emptyMessage, false);
         GameState.popupAd.showMessage(emptyMessage, -1);
         // The 202 entry pushed above is unwound first, then 252, since no card can be chosen.
         GameState.session.eventQueue.popToState(202);
         GameState.session.eventQueue.popToState(252);
         source.playTurnAction(true);
      } else if(GameState.session.kind == target.kind) {
         String prompt = new StringBuilder(String.valueOf(source.script.name)).append("和您[拼点]，请选择一张拼点牌").toString();
         GameState.popupAd.showPrompt(prompt, true);
         GameState.popupAd.actionPanel.setAutoPlay(true);
         GameState.popupAd.actionPanel.updateButtons(true, false, false);
      }

   }
}
