package app.frame;

/**
 * One-byte record carrying only the tag.
 */
public abstract class TagRecord extends Packet {
    public byte tag;

    public TagRecord(byte tagIn) {
        super(140);
        this.tag = tagIn;
    }

    @Override
    public final byte[] toBytes() {
        if (this.buffer == null) {
            // The buffer is created once and reused after that.
            this.buffer = new byte[1];
        }
        this.buffer[0] = this.tag;
        return this.buffer;
    }

}
