/*
 * Five-byte frame of a type, a value, an index, a padding byte and a mode. There is an encoder
 * only, and the ttl is 1800.
 */
package app.frame;

public abstract class PaddedMessage extends Packet {
    public byte typeId;    // byte 0
    public int value;  // byte 1 (unsigned)
    public int index4;  // byte 2 (-1 default)
    public byte padding;   // byte 3
    public byte mode;  // byte 4

    public PaddedMessage(byte type, int val) {
        super(72);
        this.typeId = type;
        this.value = val;
        // index4 defaults to -1 and goes out as 0xFF. Padding stays 0 unless set, and mode starts
        // at 1.
        this.index4 = -1;
        this.ttl = 1800;
        this.mode = (byte) 1;
    }

    @Override
    public final byte[] toBytes() {
        if (this.buffer == null) {
            this.buffer = new byte[5];
        }
        this.buffer[0] = this.typeId;
        // Only the low byte of value is written, so 258 becomes 2.
        buffer[1] = (byte) this.value;
        buffer[2] = (byte) this.index4;
        buffer[3] = this.padding;
        buffer[4] = this.mode;
        return this.buffer;
    }
}
