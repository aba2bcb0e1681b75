/*
 * Holds two bytes followed by one count and two parallel arrays of that length: unsigned values,
 * then bytes. The value constructor fills each byte entry with value0. parseFrom fills an existing
 * instance in place, and toBytes writes the same layout back.
 */
package app.frame;

public abstract class TableRecord extends Packet {
   public byte value0;
   public byte value1;
   public int[] payload0;
   public byte[] payload1;

   public TableRecord(byte value0, byte value1, int[] payload0) {
      super(60);
      super.ttl = 1800;
      this.value0 = value0;
      this.value1 = value1;
      this.payload0 = payload0;
      // payload1 gets one entry per payload0 value, each equal to value0.
      if(this.payload0 != null) {
         this.payload1 = new byte[this.payload0.length];

         for(int index = 0; index < this.payload1.length; ++index) {
            this.payload1[index] = value0;
         }

      }
   }

   public final void parseFrom(byte[] data, int offset) {
      if(data != null) {
         int next = offset + 1;
         this.value0 = data[offset];
         int pos = next + 1;
         this.value1 = data[next];
         next = pos + 1;
         byte count = data[pos];
         // A count of zero or less leaves both arrays as they were before the call.
         if(count > 0) {
            this.payload0 = new int[count];

            // next advances in the loop header, so the second loop starts right after the last
            // payload0 value.
            for(int index = 0; index < count; ++next) {
               this.payload0[index] = data[next] & 255;
               ++index;
            }

            this.payload1 = new byte[count];

            for(int index = 0; index < count; ++next) {
               this.payload1[index] = data[next];
               ++index;
            }

         }
      }
   }

   @Override
   public final byte[] toBytes() {
      // The buffer is sized from the array lengths on the first call only. payload0 and payload1
      // must both be non-null.
      if(super.buffer == null) {
         super.buffer = new byte[this.payload0.length + 3 + this.payload1.length];
      }

      super.buffer[0] = this.value0;
      super.buffer[1] = this.value1;
      // A single count is written and covers both arrays, so payload1 is expected to match
      // payload0 in length.
      super.buffer[2] = (byte)this.payload0.length;
      int pos = 0 + 1 + 1 + 1;

      int index;
      for(index = 0; index < this.payload0.length; ++pos) {
         super.buffer[pos] = (byte)this.payload0[index];
         ++index;
      }

      for(index = 0; index < this.payload1.length; ++pos) {
         super.buffer[pos] = this.payload1[index];
         ++index;
      }

      return super.buffer;
   }
}
