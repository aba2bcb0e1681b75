/*
 * Selection op whose kind constructor sets a ttl of 1800. When count is positive, applyIncrement
 * removes the choices from its side's flags and releases them in the rewriter's bit reader.
 */
package vm.ops;

import app.frame.SelectionPacket;
import app.game.room.MethodRewriter;
import app.game.room.Side;

public final class IincOp extends SelectionPacket {
   public IincOp(byte kind) {
      super(kind);
      this.ttl = 1800;
   }

   public IincOp(byte[] data, int length) {
      super(data, length);
   }

   public final void applyIncrement(MethodRewriter rewriter) {
      Side side = rewriter.slots[this.kind];
      if (this.count > 0) {
         side.removeFlags(this.choices);
         rewriter.bitReader.releaseAll(this.choices);
      }

   }
}
