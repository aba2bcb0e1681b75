/*
 * Holds a byte, an unsigned byte value and another byte. It reads them as three consecutive bytes
 * and writes them into a reusable buffer.
 */
package app.frame;

public abstract class ValueRecord2 extends Packet {
   public byte value0;
   public int value1;
   public byte value2;

   public ValueRecord2(byte value0, int value1, byte value2) {
      super(17);
      this.value0 = value0;
      this.value1 = value1;
      this.value2 = value2;
   }

   public ValueRecord2(byte[] data, int offset) {
      super(17);
      if(data != null) {
         this.value0 = data[offset];
         // The middle byte is masked to 0 to 255; the outer two keep their sign.
         this.value1 = data[offset + 1] & 255;
         this.value2 = data[offset + 1 + 1];
      }

   }

   @Override
   public final byte[] toBytes() {
      // The buffer is allocated once and refilled from the current fields on each call.
      if(super.buffer == null) {
         super.buffer = new byte[3];
      }

      super.buffer[0] = this.value0;
      super.buffer[1] = (byte)this.value1;
      super.buffer[2] = this.value2;
      return super.buffer;
   }
}
