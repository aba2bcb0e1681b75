/*
 * Follows the same chain as the int-call path, except that the second step builds a strike with -1
 * and the reply message is 55. When all three steps fail and the unit lacks state 45, an action
 * event in mode 0 with no second side is built. That event is copied into a LocalJump and sent as
 * 57; if none is built, the reply is 55 with the unit's kind.
 */
package app.codegen;

import app.game.room.Side;
import vm.ops.BranchPeephole;
import vm.ops.LocalJump;

public final class StoreEmitter {
   public static final void emitStore(InstructionSelector selector) {
      Side[] slots = selector.context.slots;
      Side unit = selector.blockState;
      boolean handled = LookupEmitter.findMatchingSlot(selector, 1, (byte)1);
      if (handled) {
         selector.sendByteMessage(55, unit.kind);
      }

      SearchNode node;
      if (!handled) {
         node = StrikePlanner.buildStrike(selector, -1);
         if (node != null) {
            selector.applyMove(node);
            handled = true;
         }
      }

      if (!handled && Conflicts.canSustain(selector, slots, 1, (byte)1)) {
         selector.sendByteMessage(55, unit.kind);
         handled = true;
      }

      if (!handled) {
         if (!selector.blockState.hasState(45, false)) {
            BranchPeephole action = Conflicts.buildActionEvent(unit, null, slots, selector.context, 0, false, false, false);
            if (action != null) {
               // The event's fields go into a new LocalJump, so the message carries a LocalJump
               // rather than the event itself.
               LocalJump jump = new LocalJump(null, 0);
               jump.copyFrom(action);
               selector.sendMessage(57, jump);
               return;
            }
         }

         selector.sendByteMessage(55, unit.kind);
      }

   }
}
