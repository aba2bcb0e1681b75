package app.frame;

/**
 * Three-byte record holding tag, code and value.
 */
public abstract class ValueRecord extends Packet {
    public byte code;
    public byte tag;
    public int value;

    public ValueRecord(byte tagIn, byte codeIn, int valIn) {
        super(64);
        this.tag = tagIn;
        this.code = codeIn;
        this.value = valIn;
        this.ttl = 1800;
    }

    public ValueRecord(byte[] bytes, int posIn) {
        super(64);
        this.ttl = 1800;
        if (bytes != null) {
            int pos = posIn + 1;
            this.tag = bytes[posIn];
            int pos2 = pos + 1;
            this.code = bytes[pos];
            // value is read unsigned. toBytes keeps the low 8 bits, so a value of 300 reads back
            // as 44.
            this.value = bytes[pos2] & 255;
        }
    }

    @Override
    public final byte[] toBytes() {
        if (this.buffer == null) {
            this.buffer = new byte[3];
        }
        this.buffer[0] = this.tag;
        this.buffer[1] = this.code;
        this.buffer[2] = (byte) this.value;
        return this.buffer;
    }

}
