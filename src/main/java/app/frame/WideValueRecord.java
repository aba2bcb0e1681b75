package app.frame;

/**
 * Three-byte record holding tag, value and code2.
 */
public abstract class WideValueRecord extends Packet {
    public byte code2;
    public byte tag;
    public int value;

    public WideValueRecord(byte tagIn, int valIn, byte extIn) {
        super(6);
        this.tag = tagIn;
        this.value = valIn;
        this.code2 = extIn;
        this.ttl = 1800;
    }

    public WideValueRecord(byte[] bytes, int pos) {
        super(6);
        this.ttl = 1800;
        if (bytes != null) {
            int pos2 = pos + 1;
            this.tag = bytes[pos];
            // value is read unsigned. Only its low 8 bits are written back.
            this.value = bytes[pos2] & 255;
            this.code2 = bytes[pos2 + 1];
        }
    }

    @Override
    public final byte[] toBytes() {
        if (this.buffer == null) {
            this.buffer = new byte[3];
        }
        this.buffer[0] = this.tag;
        this.buffer[1] = (byte) this.value;
        // code2 occupies the third byte, where other records store a flag or offset.
        this.buffer[2] = this.code2;
        return this.buffer;
    }

}
