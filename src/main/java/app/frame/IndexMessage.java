/*
 * Two-byte frame holding a type and an unsigned index, with a ttl of 1800.
 */
package app.frame;

public abstract class IndexMessage extends Packet {
    public byte typeId;    // byte 0
    public int index;  // byte 1 (unsigned)

    public IndexMessage(byte type) {
        super(62);
        this.typeId = type;
        // The -1 default goes out as byte 0xFF and reads back as 255, not -1, because the reader
        // masks it.
        this.index = -1;
        this.ttl = 1800;
    }

    public IndexMessage(byte[] data, int index) {
        super(62);
        this.ttl = 1800;
        if (data != null) {
            this.typeId = data[index];
            this.index = data[index + 1] & 255;
        }
    }

    @Override
    public final byte[] toBytes() {
        // Allocated once and overwritten on each call.
        if (this.buffer == null) {
            this.buffer = new byte[2];
        }
        this.buffer[0] = this.typeId;
        buffer[1] = (byte) this.index;
        return this.buffer;
    }
}
