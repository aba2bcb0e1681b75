/*
 * Amount packet built either from a kind or from raw bytes, each paired with a value.
 */
package vm.ops;

import app.frame.AmountPacket2;

public final class SlotOp2 extends AmountPacket2 {
   public SlotOp2(byte kind, int value) {
      super(kind, value);
   }

   public SlotOp2(byte[] data, int value) {
      super(data, value);
   }
}
