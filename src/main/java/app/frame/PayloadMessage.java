/*
 * Encodes and decodes a frame of a type byte, an unsigned index, a subtype byte and a counted
 * payload of raw bytes. The ttl is 1800. toBytes reallocates on every call, so the frame always
 * matches the current payload.
 */
package app.frame;

public abstract class PayloadMessage extends Packet {
    public byte typeId;    // byte 0
    public int index;  // byte 1 (unsigned)
    public byte subType;  // byte 2
    public byte extraA;
    public byte extraB;
    public byte extraC;
    public byte[] payload;

    public PayloadMessage(byte type, int ix, byte flag) {
        super(89);
        this.typeId = type;
        this.index = ix;
        this.subType = flag;
        this.ttl = 1800;
    }

    public PayloadMessage(byte[] data, int index) {
        super(89);
        this.subType = (byte) 0;
        this.ttl = 1800;
        if (data != null) {
            int i = index + 1;
            this.typeId = data[index];
            index = i + 1;
            this.index = data[i] & 255;
            i = index + 1;
            this.subType = data[index];
            // At this point i points at byte 3, the payload count.
            int n = data[i] & 255;
            // Clamped to the bytes after the count byte. With 8 bytes from index 0 that is 8 - 3 -
            // 1 = 4.
            n = Math.min(n, data.length - i - 1);
            if (n > 0) {
                this.payload = new byte[n];
                int j = 0;
                while (j < n) {
                    // The payload starts one past the count byte, so data[i + 1] is read while i
                    // moves forward.
                    this.payload[j] = data[i + 1];
                    j++;
                    i++;
                }
                // Returning here keeps the filled payload. The line below runs only when the count
                // is zero.
                return;
            }
            this.payload = null;
        }
    }

    @Override
    public final byte[] toBytes() {
        // A null payload gives a four-byte frame whose count byte is 0. On reading, a zero count
        // gives null again.
        if ( payload!=null){
            buffer = new byte[payload.length + 4];
        }else {
            buffer = new byte[4];
        }
        buffer[0] = typeId;
        buffer[1] = (byte) index;
        buffer[2] = subType;
        if (payload!=null) {
            buffer[3] = (byte) payload.length;

            int i = 4;
            for (byte datum : payload) {
                buffer[i++] = datum;
            }
        }else {
            buffer[3] = (byte) 0;
        }
        return buffer;
    }
}
