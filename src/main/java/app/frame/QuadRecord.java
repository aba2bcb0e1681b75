package app.frame;

/**
 * The four serialized bytes are tag, code, step and offset. flag and index are never written.
 */
public abstract class QuadRecord extends Packet {
    public byte tag;
    public byte code;
    public boolean flag;
    public int offset;
    public int index;
    public byte step;

    public QuadRecord(byte tagIn) {
        super(151);
        this.tag = tagIn;
        this.code = -1;
        this.step = -1;
        this.offset = -1;
    }

    public QuadRecord(byte[] bytes, int posIn) {
        super(151);
        if (bytes != null) {
            int pos = posIn + 1;
            this.tag = bytes[posIn];
            int pos2 = pos + 1;
            this.code = bytes[pos];
            this.step = bytes[pos2];
            // offset is read unsigned, so the constructor's -1 reads back as 255.
            this.offset = bytes[pos2 + 1] & 255;
        }
    }

    @Override
    public final byte[] toBytes() {
        if (this.buffer == null) {
            this.buffer = new byte[4];
        }
        this.buffer[0] = this.tag;
        this.buffer[1] = this.code;
        this.buffer[2] = this.step;
        this.buffer[3] = (byte) this.offset;
        return this.buffer;
    }

}
