/*
 * Encodes a kind, a count and a ttl marker as three bytes; the byte-array constructor reads the
 * same layout back.
 */
package app.frame;

public abstract class CountPacket2 extends Packet {
    public byte kind;
    public int count;

    public CountPacket2(byte kind, int count) {
        super(67);
        this.kind = kind;
        this.count = count;
        this.ttl = 1800;
    }

    public CountPacket2(byte[] data, int off) {
        super(67);
        this.ttl = 1800;
        if (data != null) {
            int pos = off + 1;
            this.kind = data[off];
            this.count = data[pos] & 255;
            // A marker byte of 0xFF gives ttl -1, and any other value gives 1800.
            this.ttl = data[pos + 1] == (byte) -1 ? -1 : 1800;
        }
    }

    @Override
    public final byte[] toBytes() {
        if (this.buffer == null) {
            this.buffer = new byte[3];
        }
        this.buffer[0] = this.kind;
        this.buffer[1] = (byte) this.count;
        // Example: count 300 is written as 44 and read back as 44. A ttl of -1 becomes 0xFF, and
        // any other ttl becomes 1, which parses back as 1800.
        this.buffer[2] = this.ttl == -1 ? (byte) -1 : (byte) 1;
        return this.buffer;
    }
}
