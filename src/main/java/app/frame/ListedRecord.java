/*
 * Encodes a byte, an unsigned byte and a length-prefixed list of unsigned values. A missing list
 * is written and read as count 0, and ttl is fixed at 1800.
 */
package app.frame;

public abstract class ListedRecord extends Packet {
   public byte value0;
   public int value1;
   public int[] payload;

   public ListedRecord(byte value0, int value1) {
      super(13);
      this.value0 = value0;
      this.value1 = value1;
      super.ttl = 1800;
   }

   public ListedRecord(byte[] data, int offset) {
      super(13);
      super.ttl = 1800;
      if(data != null) {
         int next = offset + 1;
         this.value0 = data[offset];
         int pos = next + 1;
         this.value1 = data[next] & 255;
         // The count is signed, so only 1 to 127 create a payload. Zero or a negative count leaves
         // payload null.
         byte count = data[pos];
         ++pos;
         if(count > 0) {
            this.payload = new int[count];

            for(int index = 0; index < count; ++pos) {
               this.payload[index] = data[pos] & 255;
               ++index;
            }

         }
      }
   }

   @Override
   public final byte[] toBytes() {
      // Three header bytes are always present, and each list entry adds one.
      if(this.payload == null) {
         super.buffer = new byte[3];
      } else if(this.payload != null) {
         super.buffer = new byte[this.payload.length + 3];
      }

      super.buffer[0] = this.value0;
      int pos = 0 + 1 + 1;
      super.buffer[1] = (byte)this.value1;
      // A null payload serializes as a single zero count, for example value0, value1, 0.
      if(this.payload == null) {
         super.buffer[2] = 0;
      } else {
         ++pos;
         super.buffer[2] = (byte)this.payload.length;

         for(int index = 0; index < this.payload.length; ++pos) {
            super.buffer[pos] = (byte)this.payload[index];
            ++index;
         }
      }

      return super.buffer;
   }
}
