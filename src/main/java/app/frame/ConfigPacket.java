/*
 * Encodes a kind, an enabled flag, a limit, a minimum, a maximum and a mode as six bytes.
 */
package app.frame;

public abstract class ConfigPacket extends Packet {
    public byte kind;
    public boolean enabled;
    public int limit;
    public byte minimum;
    public byte maximum;
    public byte mode;

    public ConfigPacket(byte kind, byte mode) {
        super(70);
        this.kind = kind;
        this.enabled = false;
        // Defaults: disabled, limit -1 (written as 0xFF), minimum 3 and maximum 1.
        this.limit = -1;
        this.minimum = (byte) 3;
        this.maximum = (byte) 1;
        this.mode = mode;
    }

    @Override
    public final byte[] toBytes() {
        if (this.buffer == null) {
            this.buffer = new byte[6];
        }
        // Allocated once; all six bytes are rewritten on each call, with the flag as 1 or 0.
        this.buffer[0] = this.kind;
        this.buffer[1] = (byte) (this.enabled ? 1 : 0);
        this.buffer[2] = (byte) this.limit;
        this.buffer[3] = this.minimum;
        this.buffer[4] = this.maximum;
        this.buffer[5] = this.mode;
        return this.buffer;
    }
}
