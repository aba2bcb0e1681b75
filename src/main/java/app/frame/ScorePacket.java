/*
 * Encodes a kind, base, total, bonus and tier as five bytes.
 */
package app.frame;

public abstract class ScorePacket extends Packet {
    public byte kind;
    public int base;
    public int total;
    public byte bonus;
    public byte tier;

    public ScorePacket(byte kind, int base) {
        super(86);
        this.kind = kind;
        this.base = base;
        // total starts at -1, written as 0xFF; tier starts at 1, and bonus keeps its default of 0.
        this.total = -1;
        this.ttl = 1800;
        this.tier = (byte) 1;
    }

    @Override
    public final byte[] toBytes() {
        if (this.buffer == null) {
            this.buffer = new byte[5];
        }
        this.buffer[0] = this.kind;
        // base and total keep only their low eight bits; the array is allocated once and refilled
        // on each call.
        this.buffer[1] = (byte) this.base;
        this.buffer[2] = (byte) this.total;
        this.buffer[3] = this.bonus;
        this.buffer[4] = this.tier;
        return this.buffer;
    }
}
