/*
 * Holds two bytes written into and read from a reusable two-byte buffer. value2 is not read or
 * written by the code shown.
 */
package app.frame;

public abstract class TaggedPairRecord extends Packet {
   public byte value0;
   public byte value1;
   public int value2;

   public TaggedPairRecord(byte value0) {
      super(102);
      this.value0 = value0;
      this.value1 = 0;
   }

   public TaggedPairRecord(byte[] data, int offset) {
      super(102);
      // value1 defaults to 0 when data is null.
      this.value1 = 0;
      if(data != null) {
         this.value0 = data[offset];
         this.value1 = data[offset + 1];
      }

   }

   @Override
   public final byte[] toBytes() {
      // The buffer is created once and refilled from value0 and value1 on each call.
      if(super.buffer == null) {
         super.buffer = new byte[2];
      }

      super.buffer[0] = this.value0;
      super.buffer[1] = this.value1;
      return super.buffer;
   }
}
