package app.frame;

/**
 * Two-byte record holding tag and value.
 */
public abstract class PairRecord extends Packet {
    public byte tag;
    public int value;

    public PairRecord(byte tagIn, int valIn) {
        super(3);
        this.tag = tagIn;
        this.value = valIn;
        this.ttl = 1800;
    }

    public PairRecord(byte[] bytes, int pos) {
        super(3);
        this.ttl = 1800;
        this.tag = bytes[pos];
        this.value = bytes[pos + 1] & 255;
    }

    @Override
    public final byte[] toBytes() {
        if (this.buffer == null) {
            // Bytes are written only when the buffer is first created. Later changes to tag or
            // value do not reach the output.
            this.buffer = new byte[2];
            this.buffer[0] = this.tag;
            this.buffer[1] = (byte) this.value;
        }
        return this.buffer;
    }

}
