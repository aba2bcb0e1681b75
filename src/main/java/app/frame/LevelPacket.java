/*
 * Encodes a kind, level, count and mode as four bytes; the byte-array constructor reads that
 * layout back with level and count unsigned.
 */
package app.frame;

public abstract class LevelPacket extends Packet {
    public byte kind;
    public int level;
    public int count;
    public byte mode;

    public LevelPacket(byte kind, int level, byte mode) {
        super(88);
        this.kind = kind;
        this.level = level;
        // count defaults to -1, which is written as 0xFF and parsed back as 255, not -1.
        this.count = -1;
        this.mode = mode;
        this.ttl = 1800;
    }

    public LevelPacket(byte[] data, int off) {
        super(88);
        this.count = -1;
        this.ttl = 1800;
        // Null data leaves kind, level and mode at zero and count at -1.
        if (data != null) {
            int pos = off + 1;
            this.kind = data[off];
            off = pos + 1;
            this.level = data[pos] & 255;
            pos = off + 1;
            this.count = data[off] & 255;
            this.mode = data[pos];
        }
    }

    @Override
    public final byte[] toBytes() {
        if (this.buffer == null) {
            this.buffer = new byte[4];
        }
        // Allocated once; every field is rewritten on each call.
        this.buffer[0] = this.kind;
        this.buffer[1] = (byte) this.level;
        this.buffer[2] = (byte) this.count;
        this.buffer[3] = this.mode;
        return this.buffer;
    }
}
