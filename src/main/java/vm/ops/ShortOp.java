/*
 * Composite packet built from raw bytes, adding nothing to its base.
 */
package vm.ops;

import app.frame.CompositePacket;

public final class ShortOp extends CompositePacket {
   public ShortOp(byte[] data) {
      super(data);
   }
}
