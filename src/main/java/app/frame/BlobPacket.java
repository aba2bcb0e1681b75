/*
 * Wraps a header array and a body array of the same size behind four prefix bytes: kind, version,
 * header length and a marker. The constructor takes kind from the header's first byte, so that
 * byte appears at both index 0 and index 4 of the output.
 */
package app.frame;

public abstract class BlobPacket extends Packet {
    public byte marker = (byte) -1;
    public byte kind;
    public byte version;
    public byte length;
    public byte[] header;
    public byte[] body;

    public BlobPacket(byte[] header) {
        super(143);
        this.kind = header[0];
        this.version = (byte) 1;
        this.length = (byte) header.length;
        this.header = header;
        // The body starts as zeros with the header's length.
        this.body = new byte[this.header.length];
    }

    @Override
    public final byte[] toBytes() {
        if (this.buffer == null) {
            // Allocated only on the first call and sized from the lengths at that time; later
            // calls overwrite the same array. A 3-byte header gives 3 + 4 + 3 = 10 bytes, with the
            // header at 4..6 and the body at 7..9.
            this.buffer = new byte[((this.header.length + 4) + this.body.length)];
        }
        this.buffer[0] = this.kind;
        this.buffer[1] = this.version;
        this.buffer[2] = this.length;
        // offs evaluates to 4, just past the marker byte written at index 3.
        int offs = (((0 + 1) + 1) + 1) + 1;
        this.buffer[3] = this.marker;
        for (int i = 0; i < this.header.length; i++) {
            this.buffer[offs] = this.header[i];
            offs++;
        }
        for (int i2 = 0; i2 < this.body.length; i2++) {
            this.buffer[offs] = this.body[i2];
            offs++;
        }
        return this.buffer;
    }
}
