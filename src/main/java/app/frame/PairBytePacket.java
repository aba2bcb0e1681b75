/*
 * Encodes a kind and an argument as two bytes, passing 95 to the Packet constructor and setting
 * ttl to 1800.
 */
package app.frame;

public abstract class PairBytePacket extends Packet {
    public byte kind;
    public byte argument;

    public PairBytePacket(byte kind, byte argument) {
        super(95);
        this.kind = kind;
        this.argument = argument;
        this.ttl = 1800;
    }

    @Override
    public final byte[] toBytes() {
        if (this.buffer == null) {
            this.buffer = new byte[2];
        }
        // The array is allocated once, then refilled on each call.
        this.buffer[0] = this.kind;
        this.buffer[1] = this.argument;
        return this.buffer;
    }
}
