/*
 * Holds two bytes and writes them into a reusable two-byte buffer.
 */
package app.frame;

public abstract class SimpleCodeRecord extends Packet {
   public byte value0;
   public byte value1;

   public SimpleCodeRecord(byte value0, byte value1) {
      super(159);
      this.value0 = value0;
      this.value1 = value1;
   }

   @Override
   public final byte[] toBytes() {
      // The buffer is allocated on the first call and refilled on every call after that.
      if(super.buffer == null) {
         super.buffer = new byte[2];
      }

      super.buffer[0] = this.value0;
      super.buffer[1] = this.value1;
      return super.buffer;
   }
}
