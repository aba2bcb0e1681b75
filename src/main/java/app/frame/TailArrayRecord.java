package app.frame;

/**
 * This class is write-only. mode is never set here, so it stays 0 unless assigned.
 */
public abstract class TailArrayRecord extends Packet {
    public byte tag;
    public byte mode;
    public int[] slots;

    public TailArrayRecord(byte tagIn, int[] slotList) {
        super(71);
        this.tag = tagIn;
        this.slots = slotList;
        this.ttl = 1800;
    }

    @Override
    public final byte[] toBytes() {
        if (this.buffer == null) {
            // The buffer is sized from slots.length on the first call and reused after that.
            this.buffer = new byte[this.slots.length + 3];
        }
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
