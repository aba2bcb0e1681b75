/*
 * Holds a byte and an unsigned byte value, read from and written to two bytes. The buffer is
 * reused across calls.
 */
package app.frame;

public abstract class ShortIndexRecord extends Packet {
   public byte value0;
   public int value1;

   public ShortIndexRecord(byte value0) {
      super(106);
      this.value0 = value0;
   }

   public ShortIndexRecord(byte[] data, int offset) {
      super(106);
      if(data != null) {
         this.value0 = data[offset];
         // Masking with 255 keeps value1 in the range 0 to 255.
         this.value1 = data[offset + 1] & 255;
      }

   }

   @Override
   public final byte[] toBytes() {
      if(super.buffer == null) {
         super.buffer = new byte[2];
      }

      super.buffer[0] = this.value0;
      super.buffer[1] = (byte)this.value1;
      return super.buffer;
   }
}
