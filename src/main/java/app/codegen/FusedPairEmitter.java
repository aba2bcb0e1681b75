/*
 * Builds an action event in mode 4 between the two slots named by the block exit and sends it as
 * 175; when the second slot is not selectable or no event is built, it sends 176 with no payload.
 */
package app.codegen;

import app.game.room.Side;
import vm.ops.BranchPeephole;
import vm.ops.BlockExit;

public final class FusedPairEmitter {
   public static final void emitFusedPair(InstructionSelector selector, BlockExit block) {
      Side[] slots = selector.context.slots;
      Side first = slots[block.kind];
      Side second = slots[block.argument];
      if (selector.isSelectable(second, true)) {
         BranchPeephole action = Conflicts.buildActionEvent(first, second, slots, selector.context, 4, true, false, false);
         if (action != null) {
            selector.sendMessage(175, action);
         } else {
            selector.sendMessage(176, null);
         }
      } else {
         selector.sendMessage(176, null);
      }

   }
}
