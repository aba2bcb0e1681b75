/*
 * Holds one fixed-layout record and converts it to and from bytes: a five-byte header followed by
 * an optional byte payload. One constructor builds the record from values and derives three header
 * bytes from the payload. The other reads the same layout from a byte array at an offset. toBytes
 * writes a fresh buffer in that same order on each call.
 */
package app.frame;

public abstract class ArrayPayloadRecord extends Packet {
   public byte value0;
   public int value1;
   public byte value2;
   public byte value3;
   public byte value4;
   public byte[] payload;

   public ArrayPayloadRecord(byte value0, int value1, byte[] payload) {
      super(14);
      this.value0 = value0;
      this.value1 = value1;
      this.payload = payload;
      // ttl is fixed at -1 for this record, whichever constructor is used.
      super.ttl = -1;
      // A non-null payload must hold at least one byte, because its first byte is copied into
      // value2. For example, payload {7, 8} gives value2 = 7, value3 = 1 and value4 = 2.
      if(payload != null) {
         this.value2 = payload[0];
         this.value3 = 1;
         this.value4 = (byte)payload.length;
      } else {
         // Without a payload, value2 = -1 and a zero count mark the record as empty.
         this.value2 = -1;
         this.value3 = 0;
         this.value4 = 0;
      }

   }

   /**
    * The layout read is value0, value2, value1 (unsigned, 0 to 255), value3, then value4 as a
    * count, followed by that many payload bytes.
    */
   public ArrayPayloadRecord(byte[] data, int offset) {
      super(14);
      super.ttl = -1;
      if(data != null) {
         int next = offset + 1;
         this.value0 = data[offset];
         int pos = next + 1;
         this.value2 = data[next];
         next = pos + 1;
         this.value1 = data[pos] & 255;
         pos = next + 1;
         this.value3 = data[next];
         next = pos + 1;
         this.value4 = data[pos];
         // value4 is a signed byte, so only counts from 1 to 127 allocate a payload; zero or a
         // negative count leaves payload null.
         if(this.value4 > 0) {
            this.payload = new byte[this.value4];

            for(int index = 0; index < this.value4; ++index) {
               this.payload[index] = data[next];
               ++next;
            }

         } else {
            this.payload = null;
         }
      }

   }

   /**
    * The header order matches the parsing constructor. Payload {7, 8} yields 7 bytes: value0, 7,
    * value1, 1, 2, 7, 8.
    */
   @Override
   public final byte[] toBytes() {
      if(this.payload == null) {
         super.buffer = new byte[5];
      } else {
         super.buffer = new byte[this.payload.length + 5];
      }

      super.buffer[0] = this.value0;
      super.buffer[1] = this.value2;
      super.buffer[2] = (byte)this.value1;
      super.buffer[3] = this.value3;
      int pos = 0 + 1 + 1 + 1 + 1 + 1;
      super.buffer[4] = this.value4;
      if(this.payload != null) {
         for(int index = 0; index < this.payload.length; ++index) {
            super.buffer[pos] = this.payload[index];
            ++pos;
         }
      }

      return super.buffer;
   }
}
