/*
 * Holds a seven-byte header, a length-prefixed list of unsigned values and two byte arrays of
 * equal length. value4 carries that shared length. The value constructor derives value1, value4
 * and a zero-filled payload2 from payload1. The parsing constructor reads the arrays back in the
 * order toBytes writes them.
 */
package app.frame;

public abstract class MatrixRecord extends Packet {
   public byte value0;
   public byte value1;
   public byte value2;
   public byte value3;
   public byte value4;
   public byte value5;
   public byte value6;
   public int value7;
   public int[] payload0;
   public byte[] payload1;
   public byte[] payload2;

   public MatrixRecord(byte value0, int[] payload0, byte[] payload1, byte value6) {
      super(11);
      this.value0 = value0;
      // value1 is the first payload1 byte, or -1 when payload1 is empty.
      if(payload1 != null && payload1.length > 0) {
         this.value1 = payload1[0];
      } else {
         this.value1 = -1;
      }

      this.payload0 = payload0;
      this.value2 = -1;
      this.value3 = 1;
      // payload1 must be non-null here, since its length is read without a check.
      this.value4 = (byte)payload1.length;
      this.payload1 = payload1;
      // payload2 starts zero-filled with the same length as payload1, matching the shared count
      // value4.
      this.payload2 = new byte[this.payload1.length];
      this.value5 = 1;
      this.value6 = value6;
   }

   public MatrixRecord(byte[] data, int offset) {
      super(11);
      // These defaults stay in place only when data is null.
      this.value2 = -1;
      this.value5 = 1;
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
         this.value5 = data[next];
         next = pos + 1;
         this.value6 = data[pos];
         // This count is signed and applies to payload0 only. The two byte arrays take their
         // length from value4.
         byte count = data[next];
         this.payload0 = new int[count];
         pos = next + 1;

         int index;
         for(index = 0; index < count; ++pos) {
            this.payload0[index] = data[pos] & 255;
            ++index;
         }

         // value4 is the length of both payload1 and payload2, so they are read back to back.
         this.payload1 = new byte[this.value4];
         this.payload2 = new byte[this.value4];

         for(index = 0; index < this.value4; ++pos) {
            this.payload1[index] = data[pos];
            ++index;
         }

         for(index = 0; index < this.value4; ++pos) {
            this.payload2[index] = data[pos];
            ++index;
         }

      }
   }

   @Override
   public final byte[] toBytes() {
      // The cached buffer is reused only when its length matches the current arrays; otherwise a
      // new one is allocated. For example, payload0 {1} with two bytes in each byte array needs 8
      // + 1 + 2 + 2 = 13 bytes.
      if(super.buffer == null || super.buffer.length != this.payload1.length + 8 + this.payload2.length + this.payload0.length) {
         super.buffer = new byte[this.payload1.length + 8 + this.payload2.length + this.payload0.length];
      }

      super.buffer[0] = this.value0;
      super.buffer[1] = this.value1;
      super.buffer[2] = this.value2;
      super.buffer[3] = this.value3;
      super.buffer[4] = this.value4;
      super.buffer[5] = this.value5;
      super.buffer[6] = this.value6;
      super.buffer[7] = (byte)this.payload0.length;
      int pos = 0 + 1 + 1 + 1 + 1 + 1 + 1 + 1 + 1;

      int index;
      for(index = 0; index < this.payload0.length; ++pos) {
         super.buffer[pos] = (byte)this.payload0[index];
         ++index;
      }

      for(index = 0; index < this.payload1.length; ++pos) {
         super.buffer[pos] = this.payload1[index];
         ++index;
      }

      for(index = 0; index < this.payload2.length; ++pos) {
         super.buffer[pos] = this.payload2[index];
         ++index;
      }

      return super.buffer;
   }
}
