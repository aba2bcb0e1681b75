/*
 * Frame that is a single type byte; both constructors give it a ttl of 1800.
 */
package app.frame;

public abstract class SingleFlagMessage extends Packet {
    public byte typeId;

    public SingleFlagMessage(byte type) {
        super(58);
        this.typeId = type;
        this.ttl = 1800;
    }

    public SingleFlagMessage(byte[] data, int index) {
        super(58);
        this.ttl = 1800;
        if (data != null) {
            this.typeId = data[index];
        }
    }

    @Override
    public final byte[] toBytes() {
        // The one-byte buffer is reused after the first call.
        if (this.buffer == null) {
            this.buffer = new byte[1];
        }
        this.buffer[0] = this.typeId;
        return this.buffer;
    }
}
