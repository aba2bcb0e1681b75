/*
 * Encodes a byte followed by a length-prefixed list of unsigned values. The parsing constructor
 * limits the count to the bytes actually present.
 */
package app.frame;

public abstract class IntListRecord2 extends Packet {
   public byte value0;
   public int[] payload;

   public IntListRecord2(byte value0) {
      super(51);
      this.value0 = value0;
      this.payload = null;
      super.ttl = 1800;
   }

   public IntListRecord2(byte[] data, int offset) {
      super(51);
      super.ttl = 1800;
      if(data != null) {
         int next = offset + 1;
         this.value0 = data[offset];
         int pos = next + 1;
         // The declared count is limited to the bytes left after it. For example, with a 5-byte
         // array at offset 0, pos is 2, so a declared count of 10 becomes min(10, 3) = 3.
         int count = Math.min(data[next] & 255, data.length - pos);
         if(this.payload == null) {
            this.payload = new int[count];
         }

         for(int index = 0; index < count; ++pos) {
            this.payload[index] = data[pos] & 255;
            ++index;
         }

      }
   }

   @Override
   public final byte[] toBytes() {
      // payload must be set before toBytes is called. The buffer is sized on the first call and
      // reused afterwards.
      if(super.buffer == null) {
         super.buffer = new byte[this.payload.length + 2];
      }

      super.buffer[0] = this.value0;
      super.buffer[1] = (byte)this.payload.length;
      int pos = 2;

      for(int index = 0; index < this.payload.length; ++index) {
         // Each value is truncated to its low byte.
         super.buffer[pos] = (byte)this.payload[index];
         ++pos;
      }

      return super.buffer;
   }
}
