package app.codegen;

import app.game.room.Side;
import vm.ops.ActionEvent;
import vm.ops.BlockEnter;

public final class PairEmitter {
   /**
    * Sends 161 with the action only when second can be picked and findAction with 3 returns one;
    * every other path sends 162.
    */
   public static final void emitTwoRegOp(InstructionSelector selector, BlockEnter block) {
      Side[] slots = selector.context.slots;
      Side first = slots[block.kind];
      Side second = slots[block.source];
      if (selector.canPick(second, true)) {
         ActionEvent action = Conflicts.findAction(first, second, slots, selector.context, 3, true, false, false);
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
