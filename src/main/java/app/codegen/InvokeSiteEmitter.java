/*
 * Chooses the reply to an action through the same chain as the other emitters: a slot lookup using
 * the action's cost and level, then a target move, then a sustain check. A lookup or sustain
 * success sends 37, and a target move is applied. Otherwise the unit must afford the action,
 * measured in matching links against a requirement, and pass the state 45 check. It then sends a
 * plan as 35, and every other outcome falls back to 37.
 */
package app.codegen;

import app.game.room.Side;
import vm.ops.BranchPeephole;
import vm.ops.ConstBranchOp;

public final class InvokeSiteEmitter {
   public static final void emitInvokeSite(InstructionSelector selector, BranchPeephole action) {
      Side[] slots = selector.context.slots;
      Side unit = selector.blockState;
      int slotIndex = action.cost(selector.context.slots);
      byte mode = action.level;
      boolean handled = LookupEmitter.findMatchingSlot(selector, slotIndex, mode);
      if (handled) {
         selector.sendByteMessage(37, unit.kind);
      } else {
         SearchNode node = TargetHandler.buildTarget(selector);
         if (node != null) {
            selector.applyMove(node);
            handled = true;
         }
      }

      if (!handled && Conflicts.canSustain(selector, slots, slotIndex, mode)) {
         selector.sendByteMessage(37, unit.kind);
         handled = true;
      }

      if (!handled) {
         // The requirement is 1, or 2 when the action's size is 5, and unit.state.attempts lowers
         // it. With size 5 and 1 attempt, a single matching link suffices (1 >= 2 - 1).
         int required = 1;
         if (action.size == 5) {
            ++required;
         }

         int points = Conflicts.countMatchingLinks(unit);
         boolean affordable = points >= required - unit.state.attempts;
         // States 40 and 71 make the action affordable regardless of links; state 21 does so only
         // when the unit has at most one link.
         if (!affordable) {
            if (unit.hasState(40, false)) {
               affordable = true;
            } else if (unit.hasState(21, false)) {
               if (selector.blockState.linkSet.size <= 1) {
                  affordable = true;
               }
            } else if (unit.hasState(71, false)) {
               affordable = true;
            }
         }

         if (affordable) {
            boolean allowed = true;
            Side target;
            if (unit.hasState(45, false)) {
               int count = Conflicts.actionScore(action, action.code, selector.context);
               // Under state 45, only level-1 actions scoring at most 1 are checked further, and
               // only against a target whose slotF has type 8; every other case stays allowed.
               if (action.level != 1 || count > 1) {
                  allowed = true;
               } else {
                  target = selector.context.slots[action.tag];
                  if (target.slotF != null && target.slotF.typeId == 8) {
                     allowed = selector.isSelectable(target, true);
                  }
               }
            }

            if (allowed) {
               ConstBranchOp plan = Conflicts.buildPlan(unit, selector.context.slots, selector.context);
               if (plan != null) {
                  selector.sendMessage(35, plan);
               } else {
                  selector.sendByteMessage(37, selector.blockState.kind);
               }
            } else {
               selector.sendByteMessage(37, selector.blockState.kind);
            }
         } else {
            selector.sendByteMessage(37, selector.blockState.kind);
         }
      }

   }
}
