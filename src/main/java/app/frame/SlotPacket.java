/*
 * Encodes seven single-byte fields: kind, group, index, position, state, rank and extra. readFrom
 * parses them in the same order, taking index and position as unsigned and the rest as signed
 * bytes.
 */
package app.frame;

public abstract class SlotPacket extends Packet {
    public byte kind;
    public byte group;
    public int index;
    public int position;
    public byte state;
    public byte rank;
    public byte extra;

    public SlotPacket(byte kind, byte group, byte rank, byte extra) {
        super(55);
        this.kind = kind;
        this.group = group;
        this.rank = rank;
        this.extra = extra;
        // index and position start at -1, which is written as 0xFF and parsed back as 255; state
        // starts at 1.
        this.index = -1;
        this.position = -1;
        this.state = (byte) 1;
    }

    /**
     * Needs seven bytes from off; null data leaves the object unchanged.
     */
    public final void readFrom(byte[] data, int off) {
        if (data != null) {
            int pos = off + 1;
            this.kind = data[off];
            off = pos + 1;
            this.group = data[pos];
            pos = off + 1;
            this.index = data[off] & 255;
            off = pos + 1;
            this.position = data[pos] & 255;
            pos = off + 1;
            this.state = data[off];
            this.rank = data[pos];
            this.extra = data[pos + 1];
            if (this.extra >= 255) {
                this.extra = (byte) -1;
            }
        }
    }

    @Override
    public final byte[] toBytes() {
        if (this.buffer == null) {
            this.buffer = new byte[7];
        }
        // Allocated once; every byte is rewritten on each call.
        this.buffer[0] = this.kind;
        this.buffer[1] = this.group;
        this.buffer[2] = (byte) this.index;
        this.buffer[3] = (byte) this.position;
        this.buffer[4] = this.state;
        this.buffer[5] = this.rank;
        this.buffer[6] = this.extra;
        return this.buffer;
    }
}
