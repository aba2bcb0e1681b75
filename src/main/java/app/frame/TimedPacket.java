/*
 * Encodes a kind, a mode, a duration and a ttl marker as four bytes; the byte-array constructor
 * reads the same layout, with the duration unsigned.
 */
package app.frame;

public abstract class TimedPacket extends Packet {
    public byte kind;
    public byte mode;
    public int duration;

    public TimedPacket(byte kind, byte mode, int duration) {
        super(85);
        this.kind = kind;
        this.mode = mode;
        this.duration = duration;
        this.ttl = 1800;
    }

    public TimedPacket(byte[] data, int off) {
        super(85);
        this.ttl = 1800;
        if (data != null) {
            int pos = off + 1;
            this.kind = data[off];
            off = pos + 1;
            this.mode = data[pos];
            this.duration = data[off] & 255;
            // A marker byte of 0xFF maps to ttl -1, and any other value gives 1800.
            this.ttl = data[off + 1] == (byte) -1 ? -1 : 1800;
        }
    }

    @Override
    public final byte[] toBytes() {
        if (this.buffer == null) {
            this.buffer = new byte[4];
        }
        this.buffer[0] = this.kind;
        this.buffer[1] = this.mode;
        this.buffer[2] = (byte) this.duration;
        // A ttl of -1 is written as 0xFF and any other ttl as 1, so only -1 and 1800 survive a
        // round trip.
        this.buffer[3] = this.ttl == -1 ? (byte) -1 : (byte) 1;
        return this.buffer;
    }
}
