/*
 * Holds four header bytes and a boolean stored as a fifth byte. parseFrom fills an existing
 * instance in place, and toBytes writes into a reusable buffer.
 */
package app.frame;

public abstract class ToggleRecord extends Packet {
   public byte value0;
   public byte value1;
   public int value2;
   public byte value3;
   public boolean value4;

   public ToggleRecord(byte value0) {
      super(113);
      this.value0 = value0;
      // value3 starts at 0 and the boolean starts false until parseFrom runs.
      this.value3 = 0;
      this.value4 = false;
      super.ttl = 1800;
   }

   public final void parseFrom(byte[] data, int offset) {
      if(data != null) {
         int next = offset + 1;
         this.value0 = data[offset];
         int pos = next + 1;
         this.value1 = data[next];
         next = pos + 1;
         // value2 is read as unsigned, giving a range of 0 to 255.
         this.value2 = data[pos] & 255;
         this.value3 = data[next];
         pos = next + 1;
         boolean enabled;
         // Only a byte equal to exactly 1 counts as true; every other value, such as 2 or -1,
         // reads as false.
         if(data[pos] == 1) {
            enabled = true;
         } else {
            enabled = false;
         }

         this.value4 = enabled;
      }
   }

   @Override
   public final byte[] toBytes() {
      if(super.buffer == null) {
         super.buffer = new byte[5];
      }

      super.buffer[0] = this.value0;
      super.buffer[1] = this.value1;
      super.buffer[2] = (byte)this.value2;
      super.buffer[3] = this.value3;
      byte[] out = super.buffer;
      byte flag;
      // The boolean is written as 1 or 0, which parseFrom reads back unchanged.
      if(this.value4) {
         flag = 1;
      } else {
         flag = 0;
      }

      out[4] = flag;
      return super.buffer;
   }
}
