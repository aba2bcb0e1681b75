/*
 * Serializes a record that holds one byte followed by two length-prefixed arrays, the first of
 * bytes and the second of unsigned values. The value constructor sets only value0, so both arrays
 * must be assigned before toBytes is called. The parsing constructor reads the same layout that
 * toBytes writes.
 */
package app.frame;

public abstract class ArrayTableRecord extends Packet {
   public byte value0;
   public byte[] payload0;
   public int[] payload1;

   public ArrayTableRecord(byte value0) {
      super(57);
      this.value0 = value0;
      // ttl is fixed at 1800 in both constructors.
      super.ttl = 1800;
   }

   /**
    * The layout read is value0, a count, that many bytes, a second count, then that many values
    * read as unsigned (0 to 255).
    */
   public ArrayTableRecord(byte[] data, int offset) {
      super(57);
      super.ttl = 1800;
      if(data != null) {
         int next = offset + 1;
         this.value0 = data[offset];
         int pos = next + 1;
         byte firstCount = data[next];
         int index;
         if(this.payload0 == null) {
            this.payload0 = new byte[firstCount];

            // pos advances in the loop header, so after the loop it points at the second count.
            for(index = 0; index < firstCount; ++pos) {
               this.payload0[index] = data[pos];
               ++index;
            }
         }

         next = pos + 1;
         byte secondCount = data[pos];
         if(this.payload1 == null) {
            this.payload1 = new int[secondCount];

            for(index = 0; index < secondCount; ++next) {
               this.payload1[index] = data[next] & 255;
               ++index;
            }
         }

      }
   }

   @Override
   public final byte[] toBytes() {
      // The buffer is sized only on the first call and is reused afterwards. Later calls therefore
      // assume both array lengths are unchanged.
      if(super.buffer == null) {
         super.buffer = new byte[this.payload0.length + 3 + this.payload1.length];
      }

      super.buffer[0] = this.value0;
      super.buffer[1] = (byte)this.payload0.length;
      // For example, payload0 {1, 2} and payload1 {9} produce 6 bytes: value0, 2, 1, 2, 1, 9.
      int pos = 0 + 1 + 1;

      int index;
      for(index = 0; index < this.payload0.length; ++pos) {
         super.buffer[pos] = this.payload0[index];
         ++index;
      }

      // The second length follows the first array.
      super.buffer[pos] = (byte)this.payload1.length;
      ++pos;

      for(index = 0; index < this.payload1.length; ++pos) {
         super.buffer[pos] = (byte)this.payload1[index];
         ++index;
      }

      return super.buffer;
   }
}
