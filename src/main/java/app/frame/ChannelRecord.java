/*
 * Encodes a record with a six-byte header, a length-prefixed byte array, and an optional section
 * made of a count followed by two parallel arrays. The value constructor takes the first array and
 * leaves the optional section empty. The parsing constructor fills both parts. toBytes writes a
 * zero count when the optional section is absent, so the parsing constructor reads it back as
 * empty.
 */
package app.frame;

public abstract class ChannelRecord extends Packet {
   public int value0 = 0;
   public byte value1;
   public byte value2;
   public byte value3;
   public byte value4;
   public int value5;
   public int[] payload0;
   public byte[] payload1;
   public byte[] payload2;

   /**
    * payload1 must be non-null and non-empty, since value2 is its first byte and value4 is its
    * length.
    */
   public ChannelRecord(byte value1, int value5, byte[] payload1) {
      super(15);
      this.value1 = value1;
      this.value2 = payload1[0];
      this.value3 = 1;
      this.value4 = (byte)payload1.length;
      this.value5 = value5;
      this.payload0 = null;
      this.payload1 = payload1;
      // payload0 was just set to null, so payload2 stays null after this constructor.
      if(this.payload0 != null) {
         this.payload2 = new byte[this.payload0.length];
      }

      super.ttl = -1;
   }

   /**
    * Layout read: value1, value2, value3, value4, value5 (signed, not masked), count, count bytes
    * of payload1, a second count, then that many unsigned payload0 values and that many payload2
    * bytes.
    */
   public ChannelRecord(byte[] data, int offset) {
      super(15);
      super.ttl = -1;
      if(data != null) {
         int next = offset + 1;
         this.value1 = data[offset];
         int pos = next + 1;
         this.value2 = data[next];
         next = pos + 1;
         this.value3 = data[pos];
         pos = next + 1;
         this.value4 = data[next];
         next = pos + 1;
         this.value5 = data[pos];
         pos = next + 1;
         byte count = data[next];
         if(this.payload1 == null) {
            this.payload1 = new byte[count];
         }

         int index;
         for(index = 0; index < count; ++pos) {
            this.payload1[index] = data[pos];
            ++index;
         }

         // The second count is read at the position just after payload1.
         count = data[pos];
         ++pos;
         // A second count of zero or less leaves both payload0 and payload2 null.
         if(count > 0) {
            if(this.payload0 == null) {
               this.payload0 = new int[count];
            }

            for(index = 0; index < count; ++index) {
               this.payload0[index] = data[pos] & 255;
               ++pos;
            }

            if(this.payload2 == null) {
               this.payload2 = new byte[count];
            }

            for(index = 0; index < count; ++index) {
               this.payload2[index] = data[pos];
               ++pos;
            }

         }
      }
   }

   @Override
   public final byte[] toBytes() {
      // With no payload0, the size is the payload1 length plus 7. That covers five value bytes,
      // the payload1 count and the trailing zero count. For example, payload1 {4, 5} gives 9
      // bytes, with 0 in the last one.
      if(this.payload0 == null) {
         super.buffer = new byte[this.payload1.length + 7];
      } else {
         super.buffer = new byte[this.payload0.length + 7 + this.payload2.length + this.payload1.length];
      }

      super.buffer[0] = this.value1;
      super.buffer[1] = this.value2;
      super.buffer[2] = this.value3;
      super.buffer[3] = this.value4;
      super.buffer[4] = (byte)this.value5;
      // pos starts at 6, right after the payload1 count at index 5.
      int pos = 0 + 1 + 1 + 1 + 1 + 1 + 1;
      super.buffer[5] = (byte)this.payload1.length;

      int index;
      for(index = 0; index < this.payload1.length; ++pos) {
         super.buffer[pos] = this.payload1[index];
         ++index;
      }

      // The count occupies buffer[pos], so both arrays are written starting at pos + 1.
      if(this.payload0 != null) {
         super.buffer[pos] = (byte)this.payload0.length;

         for(index = 0; index < this.payload0.length; ++pos) {
            super.buffer[pos + 1] = (byte)this.payload0[index];
            ++index;
         }

         for(index = 0; index < this.payload2.length; ++pos) {
            super.buffer[pos + 1] = this.payload2[index];
            ++index;
         }
      } else {
         super.buffer[pos] = 0;
      }

      return super.buffer;
   }
}
