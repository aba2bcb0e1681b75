/*
 * Picks the current unit's reply by trying, in order, a slot lookup, a target move and a sustain
 * check, the first and last with required 1 and mode 1. A lookup or sustain success ends in
 * message 60 with the unit's kind, and a target move is applied. Only when all three fail and the
 * unit lacks state 45 is a plan tried and sent as 35; otherwise the reply is 60 again.
 */
package app.codegen;

import app.game.room.Side;
import vm.ops.ConstBranchOp;

public final class IntCallEmitter {
   public static final void emitIntCall(InstructionSelector selector) {
      Side[] slots = selector.context.slots;
      Side unit = selector.blockState;
      // findMatchingSlot also sets LookupEmitter.pendingSlot, which later lookup ops read.
      boolean handled = LookupEmitter.findMatchingSlot(selector, 1, (byte)1);
      if (handled) {
         selector.sendByteMessage(60, unit.kind);
      }

      SearchNode node;
      if (!handled) {
         node = TargetHandler.buildTarget(selector);
         if (node != null) {
            selector.applyMove(node);
            handled = true;
         }
      }

      if (!handled && Conflicts.canSustain(selector, slots, 1, (byte)1)) {
         selector.sendByteMessage(60, unit.kind);
         handled = true;
      }

      if (!handled) {
         if (!unit.hasState(45, false)) {
            ConstBranchOp plan = Conflicts.buildPlan(unit, slots, selector.context);
            if (plan != null) {
               selector.sendMessage(35, plan);
               // Returning here skips the trailing 60, so exactly one reply goes out.
               return;
            }
         }

         selector.sendByteMessage(60, unit.kind);
      }

   }
}
