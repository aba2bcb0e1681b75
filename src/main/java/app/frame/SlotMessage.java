/*
 * Four-byte frame of a type, a subtype, a mode and an unsigned index, with a ttl of 1800. decode
 * reads the same layout that toBytes writes.
 */
package app.frame;

public abstract class SlotMessage extends Packet {
    public byte typeId;    // byte 0
    public byte subType;   // byte 1
    public byte mode;  // byte 2
    public int index; // byte 3 (unsigned)

    /**
     * The first argument becomes the subtype and the second the type.
     */
    public SlotMessage(byte b, byte type) {
        super(47);
        this.subType = b;
        this.typeId = type;
        this.ttl = 1800;
    }

    /**
     * Overwrites the fields from bytes index to index + 3. Null data leaves them as they are.
     */
    public final void decode(byte[] data, int index) {
        if (data != null) {
            int i = index + 1;
            this.typeId = data[index];
            index = i + 1;
            this.subType = data[i];
            i = index + 1;
            this.mode = data[index];
            // Masking keeps the index in 0–255.
            this.index = data[i] & 255;
        }
    }

    @Override
    public final byte[] toBytes() {
        if (this.buffer == null) {
            this.buffer = new byte[4];
        }
        this.buffer[0] = this.typeId;
        buffer[1] = this.subType;
        buffer[2] = this.mode;
        buffer[3] = (byte) this.index;
        return this.buffer;
    }

}
