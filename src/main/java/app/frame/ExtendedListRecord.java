/*
 * Holds a record of seven single-byte fields followed by a length-prefixed list of unsigned
 * values. parseFrom fills an existing instance in place rather than building a new one. toBytes
 * allocates a new buffer on each call, sized to the current list.
 */
package app.frame;

public abstract class ExtendedListRecord extends Packet {
   public byte value0;
   public byte value1;
   public byte value2;
   public int value3;
   public byte value4;
   public int value5;
   public byte value6;
   public int[] payload;

   /**
    * value2 and value5 start at -1 and are not taken from the caller. Only parseFrom overwrites
    * them.
    */
   public ExtendedListRecord(byte value0, byte value1, int value3, byte value4, byte value6, int[] payload) {
      super(145);
      this.value0 = value0;
      this.value1 = value1;
      this.value2 = -1;
      this.value3 = value3;
      this.value4 = value4;
      this.value5 = -1;
      this.value6 = value6;
      this.payload = payload;
   }

   /**
    * Layout read: value0, value1, value2, value3 (signed), value4, value5 (unsigned), value6, then
    * an unsigned count (0 to 255) and that many unsigned entries.
    */
   public final void parseFrom(byte[] data, int offset) {
      if(data != null) {
         int next = offset + 1;
         this.value0 = data[offset];
         int pos = next + 1;
         this.value1 = data[next];
         next = pos + 1;
         this.value2 = data[pos];
         pos = next + 1;
         this.value3 = data[next];
         next = pos + 1;
         this.value4 = data[pos];
         pos = next + 1;
         this.value5 = data[next] & 255;
         int countPos = pos + 1;
         this.value6 = data[pos];
         next = countPos + 1;
         int count = data[countPos] & 255;
         // A zero count sets payload to null, which toBytes writes back as count 0.
         if(count > 0) {
            this.payload = new int[count];

            for(int index = 0; index < count; ++index) {
               this.payload[index] = data[next] & 255;
               ++next;
            }
         } else {
            this.payload = null;
         }

      }
   }

   @Override
   public final byte[] toBytes() {
      // A null payload is treated as an empty list, so the record still serializes.
      int length;
      if(this.payload != null) {
         length = this.payload.length;
      } else {
         length = 0;
      }

      // Eight header bytes precede the entries. For example, payload {10, 20} gives 10 bytes, with
      // 2 at index 7 and then 10 and 20.
      super.buffer = new byte[length + 8];
      super.buffer[0] = this.value0;
      super.buffer[1] = this.value1;
      super.buffer[2] = this.value2;
      super.buffer[3] = (byte)this.value3;
      super.buffer[4] = this.value4;
      super.buffer[5] = (byte)this.value5;
      super.buffer[6] = this.value6;
      int pos = 0 + 1 + 1 + 1 + 1 + 1 + 1 + 1 + 1;
      super.buffer[7] = (byte)length;

      for(int index = 0; index < length; ++index) {
         // Each entry keeps only its low 8 bits.
         super.buffer[pos] = (byte)this.payload[index];
         ++pos;
      }

      return super.buffer;
   }
}
