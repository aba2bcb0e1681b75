package app.frame;

/**
 * Three-byte header of tag, mode and count, followed by one byte per slot.
 */
public abstract class IntListRecord extends Packet {
    public byte tag;
    public byte mode;
    public int[] slots;

    public IntListRecord(byte[] bytes, int pos) {
        super(120);
        this.ttl = 1800;
        if (bytes != null) {
            int pos2 = pos + 1;
            this.tag = bytes[pos];
            int pos3 = pos2 + 1;
            this.mode = bytes[pos2];
            int pos4 = pos3 + 1;
            // The slot count is unsigned, from 0 to 255, and is checked against the bytes that
            // remain.
            int arrLen = bytes[pos3] & 255;
            if (arrLen > bytes.length - pos4) {
                throw new IllegalArgumentException("slot list exceeds record length");
            }
            // The slot array is allocated here only when it is still unset.
            if (this.slots == null) {
                this.slots = new int[arrLen];
            }
            int j = pos4;
            for (int i = 0; i < arrLen; i++) {
                this.slots[i] = bytes[j] & 255;
                j++;
            }
        }
    }

    @Override
    public final byte[] toBytes() {
        // The buffer is rebuilt on each call, so its length is always 3 + slots.length.
        this.buffer = new byte[this.slots.length + 3];
        this.buffer[0] = this.tag;
        this.buffer[1] = this.mode;
        this.buffer[2] = (byte) this.slots.length;
        int offset = 3;
        int i = 0;
        while (i < this.slots.length) {
            this.buffer[offset] = (byte) this.slots[i];
            i++;
            offset++;
        }
        return this.buffer;
    }

}
