/*
 * Encodes a kind, a code and a boolean as three bytes, with the flag written as 1 or 0, passing 92
 * to the Packet constructor.
 */
package app.frame;

public abstract class BoolFlagPacket extends Packet {
    public boolean enabled;
    public byte kind;
    public byte code;

    public BoolFlagPacket(byte kind, byte code) {
        super(92);
        this.kind = kind;
        this.code = code;
        this.ttl = 1800;
    }

    @Override
    public final byte[] toBytes() {
        if (this.buffer == null) {
            this.buffer = new byte[3];
        }
        // The array is created once, but all three bytes are rewritten on each call, so a changed
        // enabled value shows up.
        this.buffer[0] = this.kind;
        this.buffer[1] = this.code;
        this.buffer[2] = (byte) (this.enabled ? 1 : 0);
        return this.buffer;
    }
}
