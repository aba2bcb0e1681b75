/*
 * Encodes a kind, a mode and an amount as three bytes, and readFrom parses them back with the
 * amount unsigned.
 */
package app.frame;

public abstract class RangePacket2 extends Packet {
    public byte kind;
    public byte mode;
    public int amount;

    public RangePacket2(byte kind) {
        super(138);
        this.kind = kind;
        // mode starts at -1 until readFrom or a caller replaces it.
        this.mode = (byte) -1;
    }

    /**
     * There is no null check: data must be non-null and hold three bytes from off.
     */
    public final void readFrom(byte[] data, int off) {
        int pos = off + 1;
        this.kind = data[off];
        off = pos + 1;
        this.mode = data[pos];
        this.amount = data[off] & 255;
    }

    @Override
    public final byte[] toBytes() {
        if (this.buffer == null) {
            this.buffer = new byte[3];
        }
        this.buffer[0] = this.kind;
        this.buffer[1] = this.mode;
        this.buffer[2] = (byte) this.amount;
        return this.buffer;
    }
}
