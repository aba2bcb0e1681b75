/*
 * Builds an action event in mode 3 between the two slots named by the block entry and sends it as
 * 161; when the second slot is not selectable or no event is built, it sends 162 with no payload.
 */
package app.codegen;

import app.game.room.Side;
import vm.ops.BranchPeephole;
import vm.ops.BlockEnter;

public final class PairEmitter {
   public static final void emitTwoRegOp(InstructionSelector selector, BlockEnter block) {
      Side[] slots = selector.context.slots;
      Side first = slots[block.kind];
      Side second = slots[block.argument];
      if (selector.isSelectable(second, true)) {
         BranchPeephole action = Conflicts.buildActionEvent(first, second, slots, selector.context, 3, true, false, false);
         if (action != null) {
            selector.sendMessage(161, action);
         } else {
            selector.sendMessage(162, null);
         }
      } else {
         selector.sendMessage(162, null);
      }

   }
}
