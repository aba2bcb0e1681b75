package app.frame;

/**
 * Three-byte record holding tag, code and offset.
 */
public abstract class OffsetRecord extends Packet {
    public int offset;
    public byte tag;
    public byte code;

    public OffsetRecord(byte tagIn, byte codeIn) {
        super(27);
        this.offset = -1;
        this.tag = tagIn;
        this.code = codeIn;
    }

    public final void read(byte[] bytes, int posIn) {
        if (bytes != null) {
            int pos = posIn + 1;
            this.tag = bytes[posIn];
            int pos2 = pos + 1;
            this.code = bytes[pos];
            // 255 is mapped back to -1, so an unset offset of -1 reads back as -1.
            this.offset = (bytes[pos2] & 255) == 255 ? -1 : bytes[pos2] & 255;
        }
    }

    @Override
    public final byte[] toBytes() {
        if (this.buffer == null) {
            this.buffer = new byte[3];
        }
        this.buffer[0] = this.tag;
        this.buffer[1] = this.code;
        this.buffer[2] = (byte) this.offset;
        return this.buffer;
    }
}
