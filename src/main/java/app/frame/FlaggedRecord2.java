/*
 * Stores three single-byte fields, the last one read as unsigned, and writes them into a
 * three-byte buffer that is reused across calls.
 */
package app.frame;

public abstract class FlaggedRecord2 extends Packet {
   public byte value0;
   public byte value1;
   public int value2;

   public FlaggedRecord2(byte value0) {
      super(142);
      this.value0 = value0;
      // -1 marks value1 and value2 as unset until parseFrom overwrites them.
      this.value1 = -1;
      this.value2 = -1;
   }

   public final void parseFrom(byte[] data, int offset) {
      if(data != null) {
         int next = offset + 1;
         this.value0 = data[offset];
         this.value1 = data[next];
         this.value2 = data[next + 1] & 255;
      }
   }

   @Override
   public final byte[] toBytes() {
      // The buffer is allocated once but refilled from the fields on every call.
      if(super.buffer == null) {
         super.buffer = new byte[3];
      }

      super.buffer[0] = this.value0;
      super.buffer[1] = this.value1;
      super.buffer[2] = (byte)this.value2;
      return super.buffer;
   }
}
