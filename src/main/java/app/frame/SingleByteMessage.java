/*
 * Frame that is a single type byte; neither constructor sets ttl.
 */
package app.frame;

public abstract class SingleByteMessage extends Packet {

    public byte typeId;

    public SingleByteMessage(byte type) {
        super(42);
        this.typeId = type;
    }

    public SingleByteMessage(byte[] data, int index) {
        super(42);
        if (data != null) {
            this.typeId = data[index];
        }
    }

    @Override
    public final byte[] toBytes() {
        // Made once and reused, being overwritten with the current type.
        if (this.buffer == null) {
            this.buffer = new byte[1];
        }
        this.buffer[0] = this.typeId;
        return this.buffer;
    }
}
