/*
 * Holds two signed bytes and an unsigned one, with ttl fixed at 1800, serialized as three bytes.
 */
package app.frame;

public abstract class TripleRecord extends Packet {
   public byte value0;
   public byte value1;
   public int value2;

   public TripleRecord(byte value0) {
      super(123);
      this.value0 = value0;
      super.ttl = 1800;
   }

   public TripleRecord(byte[] data, int offset) {
      super(123);
      super.ttl = 1800;
      if(data != null) {
         this.value0 = data[offset];
         this.value1 = data[offset + 1];
         // Only the third byte is masked, so value2 is in the range 0 to 255.
         this.value2 = data[offset + 2] & 255;
      }

   }

   @Override
   public final byte[] toBytes() {
      // Unlike records that reuse the buffer, a new three-byte buffer is created on every call.
      super.buffer = new byte[3];
      super.buffer[0] = this.value0;
      super.buffer[1] = this.value1;
      super.buffer[2] = (byte)this.value2;
      return super.buffer;
   }
}
