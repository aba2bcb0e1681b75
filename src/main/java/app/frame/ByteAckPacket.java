/*
 * Encodes a kind and an argument as a two-byte array, passing 103 to the Packet constructor and
 * setting ttl to 1800.
 */
package app.frame;

public abstract class ByteAckPacket extends Packet {
    public byte kind;
    public byte argument;

    public ByteAckPacket(byte kind, byte argument) {
        super(103);
        this.kind = kind;
        this.argument = argument;
        this.ttl = 1800;
    }

    @Override
    public final byte[] toBytes() {
        if (this.buffer == null) {
            this.buffer = new byte[2];
        }
        // The cached array is refilled on every call, so field changes after the first call still
        // appear.
        this.buffer[0] = this.kind;
        this.buffer[1] = this.argument;
        return this.buffer;
    }
}
