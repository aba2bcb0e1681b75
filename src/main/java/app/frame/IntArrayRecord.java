package app.frame;

/**
 * Three-byte header of tag, code and slot count, followed by one byte per slot.
 */
public abstract class IntArrayRecord extends Packet {
    public byte tag;
    public byte code;
    public int[] slots;

    public IntArrayRecord(byte tagIn, byte codeIn) {
        super(29);
        this.tag = tagIn;
        this.code = codeIn;
        this.ttl = 1800;
    }

    public IntArrayRecord(byte[] bytes, int pos) {
        super(29);
        this.ttl = 1800;
        if (bytes != null) {
            int pos2 = pos + 1;
            this.tag = bytes[pos];
            int pos3 = pos2 + 1;
            this.code = bytes[pos2];
            int pos4 = pos3 + 1;
            // The slot count is unsigned, from 0 to 255, and is checked against the bytes that
            // remain.
            int slotsLen = bytes[pos3] & 255;
            if (slotsLen > bytes.length - pos4) {
                throw new IllegalArgumentException("slot list exceeds record length");
            }
            // The slot array is allocated here only when it is still unset.
            if (this.slots == null) {
                this.slots = new int[slotsLen];
            }
            int j = pos4;
            for (int i = 0; i < slotsLen; i++) {
                this.slots[i] = bytes[j] & 255;
                j++;
            }
        }
    }

    @Override
    public final byte[] toBytes() {
        if (this.buffer == null) {
            // The buffer is sized from slots.length on the first call and reused afterwards, so
            // its length is fixed from then on.
            this.buffer = new byte[this.slots.length + 3];
        }
        this.buffer[0] = this.tag;
        this.buffer[1] = this.code;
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
