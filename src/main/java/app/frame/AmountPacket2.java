/*
 * Holds a kind byte and an amount and encodes them as two bytes. The byte-array constructor reads
 * the same layout back, taking the amount as unsigned, 0 to 255.
 */
package app.frame;

public abstract class AmountPacket2 extends Packet {
    public byte kind;
    public int amount;

    public AmountPacket2(byte kind, int amount) {
        super(2);
        this.kind = kind;
        this.amount = amount;
        this.ttl = 1800;
    }

    public AmountPacket2(byte[] data, int off) {
        super(2);
        this.ttl = 1800;
        this.kind = data[off];
        this.amount = data[off + 1] & 255;
    }

    @Override
    public final byte[] toBytes() {
        // The bytes are written only while buffer is null, so the first call fixes the output;
        // later changes to kind or amount do not reach the returned array.
        if (this.buffer == null) {
            this.buffer = new byte[2];
            this.buffer[0] = this.kind;
            this.buffer[1] = (byte) this.amount;
        }
        return this.buffer;
    }
}
