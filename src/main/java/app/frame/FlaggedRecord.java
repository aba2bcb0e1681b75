package app.frame;

public abstract class FlaggedRecord extends Packet {
    public int offset;
    public byte tag;
    public byte code;

    public FlaggedRecord(byte tagIn, byte codeIn) {
        super(147);
        this.tag = tagIn;
        this.code = codeIn;
        // -1 means no offset.
        this.offset = -1;
    }

    public final void read(byte[] bytes, int position) {
        if (bytes != null) {
            int next = position + 1;
            this.tag = bytes[position];
            position = next + 1;
            this.code = bytes[next];
            // A stored 255 reads as -1. toBytes writes -1 as 255, so the no-offset value survives
            // a round trip.
            position = bytes[position] & 255;
            if (position >= 255) {
                position = -1;
            }

            this.offset = position;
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
