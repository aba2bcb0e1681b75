package game.action;

import app.battle.BattleActions;
import app.frame.TimedQuadRecord;
import app.game.GameState;

public final class FightAction extends TimedQuadRecord {

   public FightAction(byte[] data, int pos) {
      super(data, pos);
   }

   public final void applyFight() {
      // When extra is 1, the record from the first next() call gets stage 6 before a second next()
      // supplies the attack to run.
      if (this.extra == 1) {
         CardAttackAction pending = (CardAttackAction)GameState.session.eventQueue.peekCard();
         pending.stage = 6;
      }

      CardAttackAction attack = (CardAttackAction)GameState.session.eventQueue.peekCard();
      attack.tryBowSkill(BattleActions.getPlayerAt(attack.sourceId), BattleActions.getPlayerAt(attack.targetId));
   }
}
