/*
 * Decides whether the block state may attack a target and plans that attack. planAttack prefers a
 * defensive strike from StrikePlanner, then asks canAttack, and sends either the built action
 * event as 24 or a refusal as 79.
 */
package app.codegen;

import app.game.room.Side;
import vm.ops.BranchPeephole;
import vm.ops.StoreOp2;

public final class AttackChecker {
   /**
    * A selectable target can always be attacked. Otherwise owner index 1 facing a target with
    * owner index 0 is refused, and any other pairing needs a selectable attacker and a target at
    * depth 3 or more.
    */
   public static final boolean canAttack(InstructionSelector selector, StoreOp2 op) {
      Side[] slots = selector.context.slots;
      Side attacker = slots[op.left];
      Side target = slots[op.right];
      boolean canEngage = selector.isSelectable(target, true);
      if(canEngage) {
         return true;
      } else if(selector.blockState.ownerIndex != 1 || target.ownerIndex != 0) {
         if(!selector.isSelectable(attacker, true)) {
            return false;
         } else if(target.depth >= 3) {
            return true;
         } else {
            return false;
         }
      } else {
         return false;
      }
   }
   
   public static final void planAttack(InstructionSelector selector, StoreOp2 op) {
      SearchNode defenseNode = StrikePlanner.buildStrike(selector, -1);
      if(defenseNode != null) {
         selector.applyMove(defenseNode);
      } else {
         Side[] slots = selector.context.slots;
         Side target = slots[op.right];
         boolean canEngage = selector.isSelectable(target, true);
         if(canAttack(selector, op)) {
            BranchPeephole plan = Conflicts.buildActionEvent(selector.blockState, target, slots, selector.context, 2, canEngage, false, canEngage);
            if(plan != null) {
               selector.sendMessage(24, plan);
            } else {
               selector.sendMessage(79, null);
            }
         } else {
            selector.sendMessage(79, null);
         }
      }
   }
}
