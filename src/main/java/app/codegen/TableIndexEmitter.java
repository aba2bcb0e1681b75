/*
 * Keeps move.max if it equals some entry's value; otherwise it replaces max with the first entry
 * whose extra is not 2, then sends the move as 70. Values of 255 and above count as unset (-1),
 * and if every entry has extra 2, max keeps that value.
 */
package app.codegen;

import game.card.CardInfo;
import vm.ops.MoveOp;

public final class TableIndexEmitter {
   public static final void emitTableIndex(InstructionSelector selector, MoveOp move) {
      CardInfo[] options = move.entries;
      if (move.max >= 255) {
         move.max = -1;
      }

      boolean found = false;
      if (move.max >= 0) {
         for(int i = 0; i < options.length; ++i) {
            if (move.max == options[i].value) {
               found = true;
               break;
            }
         }
      }

      if (!found) {
         for(int i = 0; i < options.length; ++i) {
            if (options[i].extra != 2) {
               move.max = options[i].value;
               break;
            }
         }
      }

      selector.sendMessage(70, move);
   }
}
