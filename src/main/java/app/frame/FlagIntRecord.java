package app.frame;

/**
 * Three-byte record holding tag, value and flag.
 */
public abstract class FlagIntRecord extends Packet {
    public byte tag;
    public int value;
    public boolean flag;

    public FlagIntRecord(byte tagIn) {
        super(135);
        this.tag = tagIn;
        this.value = -1;
        this.flag = false;
        this.ttl = 1800;
    }

    public final void read(byte[] bytes, int posIn) {
        if (bytes != null) {
            int pos = posIn + 1;
            this.tag = bytes[posIn];
            int pos2 = pos + 1;
            // No sentinel mapping is applied here. The constructor's -1 is written as 255 and
            // reads back as 255.
            this.value = bytes[pos] & 255;
            // Only a byte of 1 counts as true.
            this.flag = bytes[pos2] == 1;
        }
    }

    @Override
    public final byte[] toBytes() {
        if (this.buffer == null) {
            this.buffer = new byte[3];
        }
        this.buffer[0] = this.tag;
        this.buffer[1] = (byte) this.value;
        this.buffer[2] = (byte) (this.flag ? 1 : 0);
        return this.buffer;
    }
}
