/*
 * Five-byte frame holding a type, a subtype, an unsigned index, a status byte and a ttl marker.
 * The reading constructor decodes exactly what toBytes writes.
 */
package app.frame;

public abstract class IndexedMessage extends Packet {
    public byte typeId;    // byte 0
    public byte subType3;  // byte 1
    public int index5; // byte 2 (unsigned)
    public byte status;   // byte 3

    public IndexedMessage(byte type, byte st, int ix, byte data2) {
        super(18);
        this.typeId = type;
        this.subType3 = st;
        this.index5 = ix;
        this.status = data2;
        this.ttl = 1800;
    }

    public IndexedMessage(byte[] data, int index) {
        super(18);
        this.ttl = 1800;
        if (data != null) {
            // The running offsets step through bytes index to index + 4.
            int i = index + 1;
            this.typeId = data[index];
            index = i + 1;
            this.subType3 = data[i];
            i = index + 1;
            // Masking keeps the index in 0–255.
            this.index5 = data[index] & 255;
            this.status = data[i];
            index = i + 1;
            // Byte 4 is the ttl marker: -1 gives ttl -1, anything else restores 1800.
            this.ttl = data[index] == (byte) -1 ? -1 : 1800;
        }
    }

    @Override
    public final byte[] toBytes() {
        if (this.buffer == null) {
            this.buffer = new byte[5];
        }
        this.buffer[0] = this.typeId;
        buffer[1] = this.subType3;
        buffer[2] = (byte) this.index5;
        buffer[3] = this.status;
        // Only -1 survives the round trip. Every other ttl is written as 1 and decodes as 1800.
        this.buffer[4] = this.ttl == -1 ? (byte) -1 : (byte) 1;
        return this.buffer;
    }
}
