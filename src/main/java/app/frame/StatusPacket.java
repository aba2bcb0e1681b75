/*
 * Encodes a kind, state and slot as three bytes; readFrom parses them back with the slot unsigned.
 */
package app.frame;

public abstract class StatusPacket extends Packet {
    public byte kind;
    public byte state;
    public int slot;

    public StatusPacket(byte kind) {
        super(154);
        this.kind = kind;
        this.state = (byte) -1;
        // state and slot default to -1; the slot is written as 0xFF and read back as 255.
        this.slot = -1;
    }

    public final void readFrom(byte[] data, int off) {
        if (data != null) {
            int pos = off + 1;
            this.kind = data[off];
            this.state = data[pos];
            this.slot = data[pos + 1] & 255;
        }
    }

    @Override
    public final byte[] toBytes() {
        // A new three-byte array is made on every call.
        this.buffer = new byte[3];
        this.buffer[0] = this.kind;
        this.buffer[1] = this.state;
        this.buffer[2] = (byte) this.slot;
        return this.buffer;
    }
}
