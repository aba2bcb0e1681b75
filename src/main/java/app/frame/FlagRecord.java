package app.frame;

/**
 * Three-byte record holding tag, code and a flag.
 */
public abstract class FlagRecord extends Packet {
    public byte tag;
    public byte code;
    public boolean flag;

    public FlagRecord(byte tagIn, byte codeIn) {
        super(94);
        this.tag = tagIn;
        this.code = codeIn;
        this.ttl = 1800;
    }

    @Override
    public final byte[] toBytes() {
        if (this.buffer == null) {
            this.buffer = new byte[3];
        }
        this.buffer[0] = this.tag;
        this.buffer[1] = this.code;
        // The flag defaults to false and is written as 1 or 0.
        this.buffer[2] = (byte) (this.flag ? 1 : 0);
        return this.buffer;
    }
}
