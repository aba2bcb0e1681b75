/*
 * Resolves a 兵粮寸断 judgement for the seat in kind. The outcome in bonus picks the message: 1 means
 * drawing is blocked, 2 means drawing is allowed, and 3 means the card was negated. Outcomes 1 and
 * 2 also apply a HitEffect when tier is 2 and the player has skill 31. If the outcome is not
 * negated and the first owned seat can link to the player with total, the effect stays queued and
 * the player proceeds. Otherwise skipJudge unwinds state 143 and hands the turn back.
 */
package game.action;

import app.battle.BattleActions;
import app.battle.Player;
import app.frame.ScorePacket;
import app.game.GameState;

public final class JudgeEffect extends ScorePacket {
   public JudgeEffect(byte value, int amount) {
      super(value, amount);
   }

   /**
    * Bonus 3 is the negated outcome that NegationTrick sets; it never applies the hit effect and
    * always ends through skipJudge.
    */
   public final void resolveJudge() {
      String message;
      switch(this.bonus) {
      case 1: {
         Player player = BattleActions.getPlayerAt(this.kind);
         message = new StringBuilder(String.valueOf(player.script.name)).append("【兵粮寸断】判定成功，不能摸牌").toString();
         GameState.popupAd.showMessage(message, -1);
         if(this.tier == 2 && player.hasSkill(31)) {
            HitEffect hit = new HitEffect(this.kind, this.total);
            hit.applyHitEffect();
         }

         // Only a successful judgement clears the pause flag. Failure and negation leave isPaused
         // unchanged.
         player.state.isPaused = false;
         break;
      }
      case 2: {
         Player player = BattleActions.getPlayerAt(this.kind);
         message = new StringBuilder(String.valueOf(player.script.name)).append("【兵粮寸断】判定失败，可以摸牌").toString();
         GameState.popupAd.showMessage(message, -1);
         if(this.tier == 2 && player.hasSkill(31)) {
            HitEffect hit = new HitEffect(this.kind, this.total);
            hit.applyHitEffect();
         }
         break;
      }
      case 3: {
         Player player = BattleActions.getPlayerAt(this.kind);
         message = new StringBuilder(String.valueOf(player.script.name)).append("【兵粮寸断】被无懈可击，可以摸牌").toString();
         GameState.popupAd.showMessage(message, -1);
         break;
      }
      default:
         break;
      }

      Player player = BattleActions.getPlayerAt(this.kind);
      Player current = BattleActions.getPlayerAt(BattleActions.findFirstOwnedIndex(GameState.players));
      // current is the first owned seat. Outcome 3 short-circuits here, so a negated judgement
      // never re-enters the response chain.
      if(this.bonus != 3 && BattleActions.canLinkWith(current, player, this.total, GameState.gameMode)) {
         // Queuing this object under 143 lets NegationTrick.finishChain find it again. On an odd
         // count, finishChain sets bonus to 3 and calls resolveJudge once more.
         GameState.session.eventQueue.pushStateCard(143, this);
         player.proceed();
      } else {
         this.skipJudge();
      }
   }

   public final void skipJudge() {
      GameState.session.eventQueue.popToState(143);
      Player player = BattleActions.getPlayerAt(this.kind);
      // Slot G is emptied and its index reset to -1 before the turn action plays with false.
      player.slotG = null;
      player.slotGIndex = -1;
      player.playTurnAction(false);
   }
}
