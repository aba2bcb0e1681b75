/*
 * Encodes a six-byte header followed by a count and that many interleaved pairs, each made of a
 * byte and an unsigned weight. The value constructor derives header bytes from the byte array and
 * sets every weight to -1. The parsing constructor reads the pairs back in the order toBytes
 * writes them.
 */
package app.frame;

public abstract class WeightedRecord extends Packet {
   public byte value0;
   public byte value1;
   public byte value2;
   public byte value3;
   public byte value4;
   public byte value5;
   public byte[] payload0;
   public int[] payload1;

   /**
    * payload0 must be non-null and non-empty, since value2 is its first byte and value5 is its
    * length.
    */
   public WeightedRecord(byte value0, byte[] payload0) {
      super(155);
      this.value0 = value0;
      this.value1 = -1;
      this.value2 = payload0[0];
      this.value3 = -1;
      this.value4 = 1;
      this.value5 = (byte)payload0.length;
      this.payload0 = payload0;
      this.payload1 = new int[this.payload0.length];

      // Every weight starts at -1, which serializes as the byte -1.
      for(int index = this.payload1.length - 1; index >= 0; --index) {
         this.payload1[index] = -1;
      }

   }

   public WeightedRecord(byte[] data, int offset) {
      super(155);
      this.value3 = -1;
      if(data != null) {
         int next = offset + 1;
         this.value0 = data[offset];
         int pos = next + 1;
         this.value1 = (byte)(data[next] & 255);
         if(this.value1 == 255) {
            this.value1 = -1;
         }

         next = pos + 1;
         this.value2 = data[pos];
         pos = next + 1;
         this.value3 = data[next];
         next = pos + 1;
         this.value4 = data[pos];
         pos = next + 1;
         this.value5 = data[next];
         next = pos + 1;
         // The count is signed, so a negative value allocates arrays that fail to be created.
         byte count = data[pos];
         if(this.payload0 == null) {
            this.payload0 = new byte[count];
            this.payload1 = new int[count];
         }

         // Entries are stored as (byte, weight) pairs.
         for(int index = 0; index < count; ++index) {
            // For each index, the byte comes first and its weight, masked to 0 to 255, comes right
            // after it.
            this.payload0[index] = data[next];
            this.payload1[index] = data[next + 1] & 255;
            next += 2;
         }

      }
   }

   @Override
   public final byte[] toBytes() {
      if(super.buffer == null) {
         // The size is two bytes per pair plus seven header bytes. It is fixed on the first call
         // and reused afterwards.
         super.buffer = new byte[(this.payload0.length << 1) + 7];
      }

      super.buffer[0] = this.value0;
      super.buffer[1] = this.value1;
      super.buffer[2] = this.value2;
      super.buffer[3] = this.value3;
      super.buffer[4] = this.value4;
      super.buffer[5] = this.value5;
      super.buffer[6] = (byte)this.payload0.length;
      int pos = 0 + 1 + 1 + 1 + 1 + 1 + 1 + 1;

      // For example, bytes {4, 6} with weights of -1 produce 11 bytes, ending 2, 4, -1, 6, -1.
      for(int index = 0; index < this.payload0.length; ++index) {
         super.buffer[pos] = this.payload0[index];
         super.buffer[pos + 1] = (byte)this.payload1[index];
         pos += 2;
      }

      return super.buffer;
   }
}
