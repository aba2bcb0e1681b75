/*
 * Three-byte frame holding a type, a subtype and a ttl marker. decode reads back what toBytes
 * writes.
 */
package app.frame;

public abstract class PairMessage extends Packet {
    public byte typeId;    // byte 0
    public byte subType;   // byte 1

    public PairMessage(byte type, byte b3) {
        super(112);
        this.typeId = type;
        this.subType = b3;
        this.ttl = 1800;
    }

    /**
     * Overwrites the fields from bytes index to index + 2. It does nothing when data is null.
     */
    public final void decode(byte[] data, int index) {
        if (data != null) {
            int i = index + 1;
            this.typeId = data[index];
            this.subType = data[i];
            index = i + 1;
            // A marker of -1 gives ttl -1. Any other byte gives 1800.
            this.ttl = data[index] == (byte) -1 ? -1 : 1800;
        }
    }

    @Override
    public final byte[] toBytes() {
        if (this.buffer == null) {
            this.buffer = new byte[3];
        }
        this.buffer[0] = this.typeId;
        buffer[1] = this.subType;
        // Every ttl except -1 is written as 1, so after decode it comes back as 1800.
        buffer[2] = this.ttl == -1 ? (byte) -1 : (byte) 1;
        return this.buffer;
    }
}
