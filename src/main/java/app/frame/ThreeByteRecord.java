/*
 * Holds a byte, a second byte and an unsigned byte, plus a fourth byte that records whether ttl is
 * -1. A round trip keeps ttl -1 as -1 and turns any other ttl into 1800.
 */
package app.frame;

public abstract class ThreeByteRecord extends Packet {
   public byte value0;
   public byte value1;
   public int value2;

   public ThreeByteRecord(byte value0, byte value1, int value2) {
      super(7);
      this.value0 = value0;
      this.value1 = value1;
      this.value2 = value2;
      super.ttl = 1800;
   }

   public ThreeByteRecord(byte[] data, int offset) {
      super(7);
      super.ttl = 1800;
      if (data != null) {
         int next = offset + 1;
         this.value0 = data[offset];
         int pos = next + 1;
         this.value1 = data[next];
         // value2 is masked to the range 0 to 255.
         this.value2 = data[pos] & 255;
         ++pos;
         // The last byte is -1 when ttl is -1.
         int ttlValue;
         // Any flag byte other than -1 restores the default ttl of 1800.
         if(data[pos] == -1) {
            ttlValue = -1;
         } else {
            ttlValue = 1800;
         }

         super.ttl = ttlValue;
      }

   }

   @Override
   public final byte[] toBytes() {
      if(super.buffer == null) {
         super.buffer = new byte[4];
      }

      super.buffer[0] = this.value0;
      super.buffer[1] = this.value1;
      super.buffer[2] = (byte)this.value2;
      // The flag is 1 for any ttl other than -1. A ttl of 1800 therefore writes 1, which parses
      // back as 1800.
      byte[] out = super.buffer;
      byte flag;
      if(super.ttl == -1) {
         flag = -1;
      } else {
         flag = 1;
      }

      out[3] = flag;
      return super.buffer;
   }
}
