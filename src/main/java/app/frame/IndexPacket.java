/*
 * Encodes a kind, group, subgroup and index into four bytes.
 */
package app.frame;

public abstract class IndexPacket extends Packet {
    public byte kind;
    public byte group;
    public byte subgroup;
    public int index;

    public IndexPacket(byte kind, byte group, byte subgroup) {
        super(161);
        this.kind = kind;
        this.group = group;
        this.subgroup = subgroup;
        // Until it is set, the index -1 is written as 0xFF.
        this.index = -1;
    }

    @Override
    public final byte[] toBytes() {
        if (this.buffer == null) {
            this.buffer = new byte[4];
        }
        // The four-byte array is allocated once, then rewritten on each call.
        this.buffer[0] = this.kind;
        this.buffer[1] = this.group;
        this.buffer[2] = this.subgroup;
        this.buffer[3] = (byte) this.index;
        return this.buffer;
    }
}
