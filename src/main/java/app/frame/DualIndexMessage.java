/*
 * Four-byte frame holding a type, two signed index bytes and an unsigned index, with a ttl of
 * 1800.
 */
package app.frame;

public abstract class DualIndexMessage extends Packet {
    public byte typeId;    // byte 0
    /**
     * The -1 defaults last when the frame is built from a type alone and go out as 0xFF.
     */
    public byte primary = (byte) -1;  // byte 1
    public byte secondary = (byte) -1;    // byte 2
    public int index3; // byte 3 (unsigned)

    public DualIndexMessage(byte type, int ix) {
        super(66);
        this.typeId = type;
        this.index3 = ix;
        this.ttl = 1800;
    }

    public DualIndexMessage(byte[] data, int index) {
        super(66);
        this.ttl = 1800;
        if (data != null) {
            // The reader walks bytes index to index + 3 in the same order toBytes writes them.
            int i = index + 1;
            this.typeId = data[index];
            index = i + 1;
            this.primary = data[i];
            this.secondary = data[index];
            index = index + 1;
            // Masking turns a stored 0xFF into 255, not -1.
            this.index3 = data[index] & 255;
        }
    }

    @Override
    public final byte[] toBytes() {
        if (this.buffer == null) {
            this.buffer = new byte[4];
        }
        this.buffer[0] = this.typeId;
        buffer[1] = this.primary;
        buffer[2] = this.secondary;
        buffer[3] = (byte) this.index3;
        return this.buffer;
    }
}
