/*
 * Encodes a single value byte into a one-element array that is allocated once and refilled on each
 * call; ttl is set to 1800.
 */
package app.frame;

public abstract class FlagPacket extends Packet {
    public byte value;

    public FlagPacket(byte value) {
        super(44);
        this.value = value;
        this.ttl = 1800;
    }

    @Override
    public final byte[] toBytes() {
        if (this.buffer == null) {
            this.buffer = new byte[1];
        }
        this.buffer[0] = this.value;
        return this.buffer;
    }
}
