/*
 * Two-byte frame of a type and a value stored as its low byte and read back unsigned.
 */
package app.frame;

public abstract class ShortValueMessage extends Packet {

    public byte typeId; // byte 0 (type)
    public int value;   // byte 1 (low byte, unsigned)

    public ShortValueMessage(byte type, int val) {
        super(84);
        this.typeId = type;
        // This constructor leaves ttl as the Packet constructor set it. Only the reading
        // constructor sets 1800.
        this.value = val;
    }

    public ShortValueMessage(byte[] data, int index) {
        super(84);
        this.ttl = 1800;
        // There is no null check here, so data must be non-null with at least index + 2 bytes.
        this.typeId = data[index++];
        this.value = data[index] & 255;
    }

    @Override
    public final byte[] toBytes() {
        if (this.buffer == null) {
            this.buffer = new byte[2];
        }
        this.buffer[0] = this.typeId;
        // A value of 511 is written as 0xFF and reads back as 255.
        this.buffer[1] = (byte) this.value;
        return this.buffer;
    }
}
