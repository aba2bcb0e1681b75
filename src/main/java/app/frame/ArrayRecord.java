package app.frame;

import app.util.GameUtils;

/**
 * Record holding a slot list, seven header bytes, two byte arrays of equal length and a level
 * pair. The byte-array constructor reads fields in the same order that toBytes writes them.
 */
public abstract class ArrayRecord extends Packet {
    public boolean enabled;
    public byte count;
    public byte code;
    public byte minLevel;
    public byte version;
    public byte mode;
    public int[] slots;
    public byte step;
    public byte maxLevel;
    public byte size;
    public byte tag;
    public byte[] primary;
    public byte[] secondary;
    public boolean[] flags;
    public byte pending;

    public ArrayRecord(byte tagIn, int[] slotList, byte[] codeList, byte modeIn, byte countIn, boolean enableIn, byte setLow, byte setHigh) {
        super(26);
        this.tag = tagIn;
        this.slots = slotList;
        this.pending = -1;
        // filter uses this.tag as its threshold, so tag must be assigned before this call. filter
        // also sets code, step, size, primary and secondary.
        filter(codeList);
        this.version = 1;
        this.mode = modeIn;
        this.count = countIn;
        this.enabled = enableIn;
        this.minLevel = setLow;
        this.maxLevel = setHigh;
    }

    public ArrayRecord(byte[] bytes, int offset) {
        super(26);
        this.pending = -1;
        this.version = 1;
        if (bytes != null) {
            int pos = offset + 1;
            this.tag = bytes[offset];
            int pos2 = pos + 1;
            this.code = bytes[pos];
            int pos3 = pos2 + 1;
            // The slot count is read unsigned, so it ranges from 0 to 255.
            int arrayLen = bytes[pos2] & 255;
            // This check covers only the slot list. The data arrays are checked separately once
            // size is known.
            if (arrayLen > bytes.length - pos3) {
                throw new IllegalArgumentException("slot list exceeds record length");
            }
            this.slots = new int[arrayLen];
            int j = pos3;
            for (int i = 0; i < arrayLen; i++) {
                this.slots[i] = bytes[j] & 255;
                j++;
            }
            int pos4 = j + 1;
            this.step = bytes[j];
            int pos5 = pos4 + 1;
            this.size = bytes[pos4];
            int pos6 = pos5 + 1;
            this.pending = bytes[pos5];
            int pos7 = pos6 + 1;
            this.version = bytes[pos6];
            int pos8 = pos7 + 1;
            this.mode = bytes[pos7];
            int pos9 = pos8 + 1;
            this.count = bytes[pos8];
            int pos10 = pos9 + 1;
            this.enabled = bytes[pos9] == 1;
            // size is read unsigned. A stored byte of -56 gives 200 entries per array.
            int dataLen = this.size & 255;
            // Both arrays plus the two level bytes must still fit. For example, size 3 needs 3 + 3
            // + 2 = 8 bytes after the header.
            if (2 * dataLen + 2 > bytes.length - pos10) {
                throw new IllegalArgumentException("record data exceeds record length");
            }
            this.primary = new byte[dataLen];
            this.secondary = new byte[dataLen];
            int j2 = pos10;
            for (int i2 = 0; i2 < dataLen; i2++) {
                this.primary[i2] = bytes[j2];
                j2++;
            }
            int j3 = j2;
            for (int i3 = 0; i3 < dataLen; i3++) {
                this.secondary[i3] = bytes[j3];
                j3++;
            }
            // The two level bytes follow the secondary array and close the record.
            this.minLevel = bytes[j3];
            this.maxLevel = bytes[j3 + 1];
        }
    }

    // codes at or above the tag come first, then the lower codes that precede them
    public final void filter(byte[] codeList) {
        if (codeList != null) {
            byte threshold = this.tag;
            // The break in the second loop assumes sorted is ascending. For example, tag 5 and
            // codes {7, 2, 5, 3} give {5, 7, 2, 3}.
            byte[] sorted = GameUtils.sortBytes(codeList);
            byte[] ordered = new byte[sorted.length];
            int next = 0;
            byte index = 0;
            while (index < sorted.length) {
                byte value = sorted[index];
                if (value >= threshold) {
                    ordered[next] = value;
                    ++next;
                }
                index = (byte) (index + 1);
            }
            index = 0;
            while (index < sorted.length) {
                byte lower = sorted[index];
                if (lower >= threshold) {
                    break;
                }
                ordered[next] = lower;
                ++next;
                index = (byte) (index + 1);
            }

            // An empty codeList makes ordered[0] throw ArrayIndexOutOfBoundsException.
            this.code = ordered[0];
            this.step = 1;
            this.size = (byte) ordered.length;
            this.primary = ordered;
            // secondary starts zeroed and matches primary's length, so one size byte describes
            // both arrays.
            this.secondary = new byte[this.primary.length];
        }
    }

    @Override
    public final byte[] toBytes() {
        if (this.buffer == null) {
            // Layout is 3 header bytes, the slots, 7 bytes, primary, secondary, then 2 level
            // bytes. With 2 slots and size 3 that is 2 + 12 + 6 = 20 bytes. The buffer is sized on
            // the first call and reused after that.
            this.buffer = new byte[this.slots.length + 10 + 2 + this.primary.length + this.secondary.length];
        }
        this.buffer[0] = this.tag;
        this.buffer[1] = this.code;
        // Only the low 8 bits of the count are written, so at most 255 slots read back correctly.
        this.buffer[2] = (byte) this.slots.length;
        int offset = 3;
        int i = 0;
        while (i < this.slots.length) {
            this.buffer[offset] = (byte) this.slots[i];
            i++;
            offset++;
        }
        this.buffer[offset] = this.step;
        offset++;
        this.buffer[offset] = this.size;
        offset++;
        this.buffer[offset] = this.pending;
        offset++;
        this.buffer[offset] = this.version;
        offset++;
        this.buffer[offset] = this.mode;
        offset++;
        this.buffer[offset] = this.count;
        offset++;
        this.buffer[offset] = (byte) (this.enabled ? 1 : 0);
        offset++;
        int i2 = 0;
        while (i2 < this.primary.length) {
            this.buffer[offset] = this.primary[i2];
            i2++;
            offset++;
        }
        int i3 = 0;
        while (i3 < this.secondary.length) {
            this.buffer[offset] = this.secondary[i3];
            i3++;
            offset++;
        }
        int offset2 = offset + 1;
        this.buffer[offset] = this.minLevel;
        this.buffer[offset2] = this.maxLevel;
        return this.buffer;
    }
}
