/*
 * Six-byte frame of a type, a subtype, an unsigned count, a status, a mode and an enabled flag,
 * with a ttl of 1800. readFrom decodes the same layout toBytes writes.
 */
package app.frame;

public abstract class StateMessage extends Packet {
    public byte typeId;    // byte 0
    public byte subType2;  // byte 1
    public int count;  // byte 2  (unsigned)
    public int number;
    public byte status;   // byte 3
    public byte mode;
    public boolean enabled;    // byte 5 (boolean)

    public StateMessage(byte type) {
        super(109);
        // By default status is 0, mode is 1 and enabled is false.
        this.typeId = type;
        this.status = (byte) 0;
        this.mode = (byte) 1;
        this.enabled = false;
        this.ttl = 1800;
    }

    /**
     * Reads bytes index to index + 5. Null data leaves the fields unchanged.
     */
    public final void readFrom(byte[] data, int index) {
        if (data != null) {
            int i = index + 1;
            this.typeId = data[index];
            index = i + 1;
            this.subType2 = data[i];
            i = index + 1;
            this.count = data[index] & 255;
            index = i + 1;
            this.status = data[i];
            this.mode = data[index];
            // Only a byte of exactly 1 enables the flag, so 2 or -1 read as false.
            this.enabled = data[index + 1] == 1;
        }
    }

    @Override
    public final byte[] toBytes() {
        if (this.buffer == null) {
            this.buffer = new byte[6];
        }
        this.buffer[0] = this.typeId;
        buffer[1] = this.subType2;
        buffer[2] = (byte) this.count;
        buffer[3] = this.status;
        buffer[4] = this.mode;
        // The flag is written as 1 or 0, which readFrom maps back to the same boolean.
        buffer[5] = this.enabled ? (byte) 1 : (byte) 0;
        return this.buffer;
    }
}
