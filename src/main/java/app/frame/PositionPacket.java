/*
 * Holds a kind, a group and a row and column position, encoded as four bytes. Both constructors
 * start row and column at -1. The byte-array constructor then calls readFrom, which replaces them
 * unless data is null.
 */
package app.frame;

public abstract class PositionPacket extends Packet {
    public byte kind;
    public byte group;
    public int row;
    public int column;

    public PositionPacket(byte kind, byte group) {
        super(22);
        this.kind = kind;
        this.group = group;
        this.row = -1;
        this.column = -1;
    }

    public PositionPacket(byte[] data, int off) {
        super(22);
        this.row = -1;
        this.column = -1;
        readFrom(data, off);
    }

    public final void readFrom(byte[] data, int off) {
        if (data != null) {
            int pos = off + 1;
            this.kind = data[off];
            off = pos + 1;
            this.group = data[pos];
            // Row and column are read unsigned, so a -1 written as 0xFF comes back as 255.
            this.row = data[off] & 255;
            this.column = data[off + 1] & 255;
        }
    }

    @Override
    public final byte[] toBytes() {
        if (this.buffer == null) {
            this.buffer = new byte[4];
        }
        // Allocated once and rewritten on each call; row and column keep only their low eight
        // bits.
        this.buffer[0] = this.kind;
        this.buffer[1] = this.group;
        this.buffer[2] = (byte) this.row;
        this.buffer[3] = (byte) this.column;
        return this.buffer;
    }
}
