/*
 * Holds a byte and a value written as its low byte in a two-byte buffer, with ttl fixed at 1800.
 */
package app.frame;

public abstract class PairRecord2 extends Packet {
   public byte value0;
   public int value1;

   public PairRecord2(byte value0, int value1) {
      super(59);
      this.value0 = value0;
      this.value1 = value1;
      super.ttl = 1800;
   }

   @Override
   public final byte[] toBytes() {
      // The buffer is allocated once and refilled on every call.
      if(super.buffer == null) {
         super.buffer = new byte[2];
      }

      super.buffer[0] = this.value0;
      super.buffer[1] = (byte)this.value1;
      return super.buffer;
   }
}
