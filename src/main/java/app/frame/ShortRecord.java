package app.frame;

/**
 * Three-byte record holding tag, value and a ttl flag.
 */
public abstract class ShortRecord extends Packet {
    public byte tag;
    public int value;

    public ShortRecord(byte tagIn, int valIn) {
        super(19);
        this.tag = tagIn;
        this.value = valIn;
        this.ttl = 1800;
    }

    public ShortRecord(byte[] bytes, int pos) {
        super(19);
        this.ttl = 1800;
        if (bytes != null) {
            int pos2 = pos + 1;
            this.tag = bytes[pos];
            this.value = bytes[pos2] & 255;
            // Only a byte of -1 keeps ttl at -1. Any other byte gives 1800.
            this.ttl = bytes[pos2 + 1] == -1 ? -1 : 1800;
        }
    }

    @Override
    public final byte[] toBytes() {
        if (this.buffer == null) {
            this.buffer = new byte[3];
        }
        this.buffer[0] = this.tag;
        this.buffer[1] = (byte) this.value;
        // ttl is written as -1 or 1, matching the flag parse.
        this.buffer[2] = this.ttl == -1 ? (byte) -1 : 1;
        return this.buffer;
    }

}
