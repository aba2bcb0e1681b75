/*
 * Holds a byte and an unsigned byte value, serialized as two bytes, with ttl fixed at 1800.
 */
package app.frame;

public abstract class IndexedRecord2 extends Packet {
   public byte value0;
   public int value1;

   public IndexedRecord2(byte value0, int value1) {
      super(4);
      this.value0 = value0;
      this.value1 = value1;
      super.ttl = 1800;
   }

   /**
    * data must be non-null and hold two bytes from offset, since no null check is made.
    */
   public IndexedRecord2(byte[] data, int offset) {
      super(4);
      super.ttl = 1800;
      this.value0 = data[offset];
      this.value1 = data[offset + 1] & 255;
   }

   @Override
   public final byte[] toBytes() {
      // Both bytes are written only when the buffer is first created, so later field changes are
      // not reflected.
      if(super.buffer == null) {
         super.buffer = new byte[2];
         super.buffer[0] = this.value0;
         super.buffer[1] = (byte)this.value1;
      }

      return super.buffer;
   }
}
