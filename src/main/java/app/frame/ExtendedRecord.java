package app.frame;

import app.slots.BattleUnit;

/**
 * Layout is 10 fixed bytes, a slot count, then one byte per slot.
 */
public abstract class ExtendedRecord extends Packet {
    public byte step2;
    public byte tag;
    public int index6;
    public int[] slots;
    public byte state;
    public byte level;
    public boolean flag;
    public boolean enabled;
    public byte size;
    public byte code;
    public boolean active;
    public boolean visible;

    /**
     * ttl -1 means the record has no expiry. In this constructor active and visible start false,
     * and step2 and state start at 1.
     */
    public ExtendedRecord(byte tagIn, byte codeIn, int[] slotList, byte sizeIn, byte levelIn, boolean flagIn) {
        super(5);
        this.tag = tagIn;
        this.code = codeIn;
        this.slots = slotList;
        this.step2 = 1;
        this.size = sizeIn;
        this.level = levelIn;
        this.flag = flagIn;
        this.state = 1;
        this.ttl = -1;
        this.active = false;
        this.visible = false;
    }

    public ExtendedRecord(byte[] bytes, int pos) {
        super(5);
        this.step2 = 1;
        this.ttl = -1;
        this.state = 1;
        this.active = false;
        if (bytes != null) {
            int pos2 = pos + 1;
            this.tag = bytes[pos];
            int pos3 = pos2 + 1;
            this.code = bytes[pos2];
            int pos4 = pos3 + 1;
            this.step2 = bytes[pos3];
            int pos5 = pos4 + 1;
            this.size = bytes[pos4];
            int pos6 = pos5 + 1;
            this.level = bytes[pos5];
            int pos7 = pos6 + 1;
            this.flag = bytes[pos6] == 1;
            int pos8 = pos7 + 1;
            this.state = bytes[pos7];
            int pos9 = pos8 + 1;
            // Only a byte of -1 keeps ttl at -1. Any other byte gives 1800.
            this.ttl = bytes[pos8] == -1 ? -1 : 1800;
            int pos10 = pos9 + 1;
            this.active = bytes[pos9] == 1;
            int pos11 = pos10 + 1;
            this.visible = bytes[pos10] == 1;
            int pos12 = pos11 + 1;
            // The slot count is unsigned, from 0 to 255, and is checked against the bytes that
            // remain.
            int slotsLen = bytes[pos11] & 255;
            if (slotsLen > bytes.length - pos12) {
                throw new IllegalArgumentException("slot list exceeds record length");
            }
            if (this.slots == null) {
                this.slots = new int[slotsLen];
            }
            int j = pos12;
            for (int i = 0; i < slotsLen; i++) {
                this.slots[i] = bytes[j] & 255;
                j++;
            }
        }
    }

    /**
     * Cost ranges from 1 to 3. Base cost is 1. Size 4, or a unit with rage above 0, raises
     * it to 2. A set flag adds 1 more, so size 4 with flag set costs 3. tag is used as an index
     * into units.
     */
    public final int cost(BattleUnit[] units) {
        int costVal = 1;
        BattleUnit unit = units[this.tag];
        if (this.size == 4) {
            costVal = 1 + 1;
        } else if (unit.state.rage > 0) {
            costVal = 1 + 1;
        }
        return this.flag ? costVal + 1 : costVal;
    }

    @Override
    public final byte[] toBytes() {
        // The buffer is rebuilt on every call: 10 fixed bytes, the count byte and a trailing zero
        // byte that readers skip give 12 + slots.length.
        this.buffer = new byte[this.slots.length + 12];
        this.buffer[0] = this.tag;
        this.buffer[1] = this.code;
        this.buffer[2] = this.step2;
        this.buffer[3] = this.size;
        this.buffer[4] = this.level;
        this.buffer[5] = (byte) (this.flag ? 1 : 0);
        this.buffer[6] = this.state;
        int offset = 6 + 1;
        // ttl is written as -1 or 1, matching the flag parse.
        this.buffer[offset] = this.ttl == -1 ? (byte) -1 : 1;
        int offset2 = offset + 1;
        this.buffer[offset2] = (byte) (this.active ? 1 : 0);
        int offset3 = offset2 + 1;
        this.buffer[offset3] = (byte) (this.visible ? 1 : 0);
        int offset4 = offset3 + 1;
        this.buffer[offset4] = (byte) this.slots.length;
        int offset5 = offset4 + 1;
        int i = 0;
        while (i < this.slots.length) {
            this.buffer[offset5] = (byte) this.slots[i];
            i++;
            offset5++;
        }
        return this.buffer;
    }
}
