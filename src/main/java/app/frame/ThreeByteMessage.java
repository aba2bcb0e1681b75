/*
 * Three-byte frame of a type, a subtype and a value read back unsigned.
 */
package app.frame;

public abstract class ThreeByteMessage extends Packet {
    public byte typeId;    // byte 0
    public byte subType;   // byte 1
    public int value;  // byte 2 (unsigned)

    public ThreeByteMessage(byte type, byte t) {
        super(149);
        this.typeId = type;
        this.subType = t;
    }

    public final void decode(byte[] data, int index) {
        if (data != null) {
            int i = index + 1;
            this.typeId = data[index];
            this.subType = data[i];
            // Masking makes a stored 0xFF decode as 255.
            this.value = data[i + 1] & 255;
        }
    }

    @Override
    public final byte[] toBytes() {
        // A new buffer is made on every call rather than reused.
        this.buffer = new byte[3];
        this.buffer[0] = this.typeId;
        buffer[1] = this.subType;
        // Only the low byte of value is written.
        buffer[2] = (byte) this.value;
        return this.buffer;
    }
}
