package app.frame;

/**
 * Record made of a tag, a ttl flag and an optional slot list.
 */
public abstract class ListRecord extends Packet {
    public byte tag;
    public int[] slots;

    public ListRecord(byte tagIn) {
        super(114);
        this.tag = tagIn;
        this.ttl = 1800;
    }

    public ListRecord(byte[] bytes, int pos) {
        super(114);
        this.ttl = 1800;
        read(bytes, pos);
    }

    public final void read(byte[] bytes, int pos) {
        if (bytes != null) {
            int cursor = pos + 1;
            this.tag = bytes[pos];
            int count = cursor + 1;
            // Only a byte of -1 keeps ttl at -1. Any other byte gives 1800.
            this.ttl = bytes[cursor] == -1 ? -1 : 1800;
            cursor = count + 1;
            // The count is read signed. Zero, or a byte from 128 to 255, leaves slots null.
            count = bytes[count];
            if (count > 0) {
                if (count > bytes.length - cursor) {
                    throw new IllegalArgumentException("slot list exceeds record length");
                }
                this.slots = new int[count];
                int i = 0;
                while (i < count) {
                    this.slots[i] = bytes[cursor] & 255;
                    ++i;
                    ++cursor;
                }
            } else {
                this.slots = null;
            }
        }
    }

    @Override
    public final byte[] toBytes() {
        // The buffer is rebuilt on every call so that its length follows the current slots. Null
        // slots write a count of 0, which read turns back into null.
        if (this.slots == null) {
            this.buffer = new byte[3];
        } else {
            this.buffer = new byte[this.slots.length + 3];
        }

        this.buffer[0] = this.tag;
        int pos = 1 + 1;
        this.buffer[1] = this.ttl == -1 ? (byte) -1 : 1;
        if (this.slots == null) {
            this.buffer[2] = 0;
        } else {
            int offset = pos + 1;
            this.buffer[pos] = (byte) this.slots.length;
            pos = 0;
            while (pos < this.slots.length) {
                this.buffer[offset] = (byte) this.slots[pos];
                ++pos;
                ++offset;
            }
        }

        return this.buffer;
    }
}
