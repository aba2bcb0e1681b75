package app.codegen;

import app.net.Packet;
import vm.ops.LoopHead;

public final class SpillEmitter {
   public static final void emitSpill(InstructionSelector selector, LoopHead loop) {
      // Counts are checked only after assignSlots has run, and only the first zero is reported.
      Conflicts.assignSlots(selector.blockState, selector.context.slots, loop.slots, loop.counts, selector.context);

      // Report the first slot whose count is zero
      for(int i = 0; i < loop.counts.length; ++i) {
         if (loop.counts[i] == 0) {
            int slot = loop.slots[i];
            // Five bytes are reserved, but only two are written from offset: the unit's relations,
            // then the slot.
            Packet packet = new Packet(75, selector.blockState.owner.baseOffset, 5);
            int offset = packet.offset;
            packet.data[offset] = selector.blockState.relations;
            packet.data[offset + 1] = (byte)slot;
            selector.blockState.owner.visitInstruction(selector.blockState.relations + "", packet);
            break;
         }
      }

   }
}
