/*
 * Sorts the loop's slots with their counts, then reports the first slot whose count is 0. The
 * report is a 5-byte packet 75 carrying the unit's kind and that slot, passed to the owner's
 * visitInstruction keyed by the kind as a string. Nothing is sent when no count is 0.
 */
package app.codegen;

import app.net.Packet;
import vm.ops.ArrayLoopRule;

public final class SpillEmitter {
   public static final void emitSpill(InstructionSelector selector, ArrayLoopRule loop) {
      Conflicts.sortByScoreWith(selector.blockState, selector.context.slots, loop.payload0, loop.payload2, selector.context);

      // Report the first slot whose count is zero
      for(int i = 0; i < loop.payload2.length; ++i) {
         if (loop.payload2[i] == 0) {
            int slot = loop.payload0[i];
            Packet packet = new Packet(75, selector.blockState.owner.baseOffset, 5);
            int offset = packet.offset;
            packet.data[offset] = selector.blockState.kind;
            packet.data[offset + 1] = (byte)slot;
            selector.blockState.owner.visitInstruction(selector.blockState.kind + "", packet);
            break;
         }
      }

   }
}
