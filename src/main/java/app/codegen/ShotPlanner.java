/*
 * Assigns up to two target values to an InspectOp after a chaining check, a count limit and a
 * chance test.
 */
package app.codegen;

import app.game.room.MethodRewriter;
import app.game.room.Side;
import game.card.CardInfo;
import vm.ops.BranchPeephole;
import vm.ops.InspectOp;
import app.util.GameUtils;

public final class ShotPlanner {
   /**
    * Emits 41 with up to two card values as targets. Otherwise sends 43 when chaining is refused,
    * the event count is above 1 or not below dest.depth, or the roll fails.
    */
   public static final void assignPath(InstructionSelector selector, InspectOp op) {
      MethodRewriter room = selector.blockState.owner;
      Side attacker = room.slots[op.kind];
      Side dest = room.slots[op.mode];
      if(selector.canChain(attacker, dest)) {
         BranchPeephole event = (BranchPeephole)selector.context.actionQueue.cardAt(1);
         // The count comes from the queue event at position 1, scored against its own code. With
         // dest depth 3, a count of 0 or 1 passes, while 2 fails the limit.
         int attackCount = Conflicts.actionScore(event, event.code, selector.context);
         if(dest.depth > attackCount && attackCount <= 1) {
            boolean threatTile = Conflicts.anyPending(room.slots);
            // A pending slot together with a type-3 shield on dest forces the shot; otherwise a
            // random roll decides, passing for values below 50.
            if(threatTile && dest.slotE != null && dest.slotE.shieldType == 3) {
               threatTile = true;
            } else {
               threatTile = GameUtils.randomInt(100) < 50;
            }
            
            if(threatTile) {
               CardInfo[] cards = dest.buildNodes(false, true, false, false);
               byte count;
               if(cards.length >= 2) {
                  count = 2;
               } else {
                  count = 1;
               }
               
               int[] targets = new int[count];
               
               for(int i = 0; i < targets.length; ++i) {
                  targets[i] = cards[i].value;
               }
               
               op.values = targets;
               selector.sendMessage(41, op);
            } else {
               selector.sendMessage(43, null);
            }
         } else {
            selector.sendMessage(43, null);
         }
      } else {
         selector.sendMessage(43, null);
      }
   }
}
