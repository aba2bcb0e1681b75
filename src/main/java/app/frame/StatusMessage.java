/*
 * Nine-byte frame of a type, mode, slot, unsigned index, level, reserved byte, state, ttl marker
 * and trailer, in that order. The reading constructor decodes that same layout. The ttl defaults
 * to -1, and both constructors start with state 1, reserved 0 and trailer 1.
 */
package app.frame;

public abstract class StatusMessage extends Packet {

    public int number;
    public boolean flag;
    public byte typeId;   // byte 0
    public byte mode7; // byte 1
    public byte slot; // byte 2
    public int index2;  // byte 3 (unsigned)
    public byte level; // byte 4
    public byte reserved;  // byte 5
    public byte state; // byte 6
    public byte trailer; // byte 8

    /**
     * ttl -1 here makes byte 7 encode as -1.
     */
    public StatusMessage(byte type, byte m, byte slotValue, int ix, byte data1) {
        super(8);
        this.reserved = 0;
        this.trailer = 1;
        this.typeId = type;
        this.mode7 = m;
        this.slot = slotValue;
        this.index2 = ix;
        this.level = data1;
        this.ttl = -1;
        this.state = 1;
    }

    public StatusMessage(byte[] data, int index) {
        super(8);
        // Defaults are set before reading, so null data still leaves a frame that can be encoded.
        this.ttl = -1;
        this.state = 1;
        this.reserved = (byte) 0;
        this.trailer = (byte) 1;
        if (data != null) {
            int i = index + 1;
            this.typeId = data[index];
            index = i + 1;
            this.mode7 = data[i];
            i = index + 1;
            this.slot = data[index];
            index = i + 1;
            this.index2 = data[i] & 255;
            i = index + 1;
            this.level = data[index];
            index = i + 1;
            this.reserved = data[i];
            i = index + 1;
            this.state = data[index];
            // Byte 7 is the ttl marker. -1 keeps ttl -1, and any other value gives 1800, which is
            // written back as 1.
            this.ttl = data[i] == (byte) -1 ? -1 : 1800;
            index = i + 1;
            // The trailer is the ninth byte, so data needs at least index + 9 bytes.
            this.trailer = data[index];
        }
    }

    @Override
    public final byte[] toBytes() {
        if (this.buffer == null) {
            this.buffer = new byte[9];
        }
        this.buffer[0] = this.typeId;
        buffer[1] = this.mode7;
        buffer[2] = this.slot;
        buffer[3] = (byte) this.index2;
        buffer[4] = this.level;
        buffer[5] = this.reserved;
        buffer[6] = this.state;
        byte[] bArr = this.buffer;
        // Every ttl other than -1 becomes 1 in the frame.
        bArr[7] = this.ttl == -1 ? (byte) -1 : (byte) 1;
        bArr[8] = this.trailer;
        return this.buffer;
    }
}
