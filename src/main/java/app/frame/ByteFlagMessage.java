/*
 * Frame that is a single type byte; both constructors give it a ttl of 1800.
 */
package app.frame;

public abstract class ByteFlagMessage extends Packet {

    public byte typeId;

    public ByteFlagMessage(byte type) {
        super(110);
        this.typeId = type;
        this.ttl = 1800;
    }

    public ByteFlagMessage(byte[] data, int index) {
        super(110);
        this.ttl = 1800;
        if (data != null) {
            this.typeId = data[index];
        }
    }

    @Override
    public final byte[] toBytes() {
        // The one-byte buffer is made on the first call and reused, being overwritten each time.
        if (this.buffer == null) {
            this.buffer = new byte[1];
        }
        this.buffer[0] = this.typeId;
        return this.buffer;
    }
}
