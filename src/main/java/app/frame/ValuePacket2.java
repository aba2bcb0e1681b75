/*
 * Encodes a kind and a value as two bytes; the byte-array constructor reads them back with the
 * value unsigned.
 */
package app.frame;

public abstract class ValuePacket2 extends Packet {
    public byte kind;
    public int value;

    public ValuePacket2(byte kind, int value) {
        super(1);
        this.kind = kind;
        this.value = value;
        this.ttl = 1800;
    }

    public ValuePacket2(byte[] data, int off) {
        super(1);
        this.ttl = 1800;
        this.kind = data[off];
        // There is no null check here: data needs two bytes from off.
        this.value = data[off + 1] & 255;
    }

    @Override
    public final byte[] toBytes() {
        // The bytes are filled only while buffer is null, so the first call fixes the output for
        // later calls.
        if (this.buffer == null) {
            this.buffer = new byte[2];
            this.buffer[0] = this.kind;
            this.buffer[1] = (byte) this.value;
        }
        return this.buffer;
    }
}
