package app.frame;

/**
 * Seven-byte record. index is never serialized.
 */
public abstract class SevenFieldRecord extends Packet {
    public byte tag;
    public int offset;
    public byte code;
    public int index;
    public byte level;
    public byte mode;
    public byte step;
    public int value2;

    public SevenFieldRecord(byte tagIn, byte codeIn, int valIn) {
        super(73);
        this.tag = tagIn;
        this.code = codeIn;
        this.value2 = valIn;
        // offset -1 is written as the byte 255. value2 keeps only its low 8 bits.
        this.offset = -1;
        this.step = 2;
        this.mode = 1;
        this.level = 1;
        this.ttl = 1800;
    }

    @Override
    public final byte[] toBytes() {
        if (this.buffer == null) {
            this.buffer = new byte[7];
        }
        this.buffer[0] = this.tag;
        this.buffer[1] = this.code;
        this.buffer[2] = (byte) this.value2;
        this.buffer[3] = (byte) this.offset;
        this.buffer[4] = this.step;
        this.buffer[5] = this.mode;
        this.buffer[6] = this.level;
        return this.buffer;
    }

}
