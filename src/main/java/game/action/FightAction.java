package game.action;

import app.battle.BattleActions;
import app.frame.TimedQuadRecord;
import app.game.GameState;

public final class FightAction extends TimedQuadRecord {

   public FightAction(byte[] data, int pos) {
      super(data, pos);
   }

   public final void applyFight() {
      // When value3 is 1, the record from the first peekCard() call gets step2 6 before a second
      // peekCard() supplies the attack to run.
      if (this.value3 == 1) {
         CardAttackAction pending = (CardAttackAction)GameState.session.eventQueue.next();
         pending.step2 = 6;
      }

      CardAttackAction attack = (CardAttackAction)GameState.session.eventQueue.next();
      attack.tryBowSkill(BattleActions.getPlayerAt(attack.tag), BattleActions.getPlayerAt(attack.code));
   }
}
