/*
 * Holds four header bytes and a fifth byte that records whether ttl is -1. The third byte is read
 * as unsigned, and the buffer is reused across calls.
 */
package app.frame;

public abstract class TimedQuadRecord extends Packet {
   public byte value0;
   public byte value1;
   public int value2;
   public byte value3;

   public TimedQuadRecord(byte value0, byte value1) {
      super(36);
      this.value0 = value0;
      this.value1 = value1;
      // value2 starts at -1 and value3 keeps its default of 0 until parsing sets them.
      this.value2 = -1;
      super.ttl = 1800;
   }

   public TimedQuadRecord(byte[] data, int offset) {
      super(36);
      super.ttl = 1800;
      if(data != null) {
         int next = offset + 1;
         this.value0 = data[offset];
         int pos = next + 1;
         this.value1 = data[next];
         next = pos + 1;
         // value2 is masked to 0 to 255, while value3 keeps its sign.
         this.value2 = data[pos] & 255;
         this.value3 = data[next];
         ++next;
         // The last byte is -1 when ttl is -1.
         int ttlValue;
         // The flag sits at offset + 4. Any value other than -1 leaves ttl at 1800.
         if(data[next] == -1) {
            ttlValue = -1;
         } else {
            ttlValue = 1800;
         }

         super.ttl = ttlValue;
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
      // The flag is written as 1 for every ttl other than -1, so a parsed record always gets back
      // either -1 or 1800.
      if(super.ttl == -1) {
         flag = -1;
      } else {
         flag = 1;
      }

      out[4] = flag;
      return super.buffer;
   }
}
