/*
 * Two-byte frame of a type and an index byte, read back unsigned, with a ttl of 1800.
 */
package app.frame;

public abstract class IndexedByteMessage extends Packet {
    public byte typeId;    // byte 0
    public int index;  // byte 1 (-1 default)

    public IndexedByteMessage(byte type) {
        super(49);
        this.typeId = type;
        // -1 means no index and encodes as 0xFF. A decoded copy of that frame holds 255.
        this.index = -1;
        this.ttl = 1800;
    }

    public IndexedByteMessage(byte[] data, int index) {
        super(49);
        this.ttl = 1800;
        if (data != null) {
            // Reads two bytes starting at index, so data needs at least index + 2 bytes.
            this.typeId = data[index];
            this.index = data[index + 1] & 255;
        }
    }

    @Override
    public final byte[] toBytes() {
        if (this.buffer == null) {
            this.buffer = new byte[2];
        }
        this.buffer[0] = this.typeId;
        buffer[1] = (byte) this.index;
        return this.buffer;
    }
}
