/*
 * When the two sides named by the release can chain and the second side lacks state 23, this picks
 * which of the second side's slots, C or D, to put in release.offset and sends the release as 38;
 * otherwise it sends 40.
 */
package app.codegen;

import app.game.room.Side;
import app.util.GameUtils;
import vm.ops.RegisterRelease;

public final class SelectEmitter {
   public static final void emitSelectOp(InstructionSelector selector, RegisterRelease release) {
      Side first = selector.blockState.owner.slots[release.tag];
      Side second = selector.blockState.owner.slots[release.code];
      if (selector.canChain(first, second) && !second.hasState(23, false)) {
         if (second.slotC != null && second.slotD != null) {
            // With both slots set, C is used when isSafeToAct fails for the pair, and D when the
            // first side has no slot C. Otherwise a draw of randomInt(100) that is at most 50
            // picks C, and any other draw picks D.
            if (second.slotC != null && !Conflicts.isSafeToAct(second, first, selector.context.slots, null, true, false, true, false)) {
               release.offset = second.slotCIndex;
            } else if (first.slotC == null && second.slotD != null) {
               release.offset = second.slotDIndex;
            } else if (GameUtils.randomInt(100) <= 50 && second.slotC != null) {
               release.offset = second.slotCIndex;
            } else {
               release.offset = second.slotDIndex;
            }
         } else if (second.slotC != null) {
            release.offset = second.slotCIndex;
         } else if (second.slotD != null) {
            release.offset = second.slotDIndex;
         }

         selector.sendMessage(38, release);
      } else {
         selector.sendMessage(40, null);
      }

   }
}
