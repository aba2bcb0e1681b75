/*
 * Encodes a configuration frame with a ten-byte header, the raw payload, then a count byte and the
 * values, one byte each. Bytes 0–4 hold type, subtype, state, padding and mode. Byte 5 holds the
 * ttl marker and bytes 6–9 hold trailer and the three flags. Only an encoder is present.
 */
package app.frame;

public abstract class ConfigMessage extends Packet {
    public byte typeId;    // byte 0
    public byte subType;   // byte 1
    public byte state; // byte 2 (-1)
    public byte padding;   // byte 3
    public byte mode;  // byte 4
    public int flagA;// byte 7
    public byte flagB;// byte 8
    public byte flagC;// byte 9
    public byte[] payload;
    public byte trailer;
    public int[] values;
    public int count;

    public ConfigMessage(byte type, byte sub, int[] vals, byte mode1, byte[] data) {
        super(90);
        this.typeId = type;
        this.subType = sub;
        this.values = vals;
        // State, trailer and padding get fixed defaults here, and the ttl of -1 makes byte 5
        // encode as -1.
        this.state = (byte) -1;
        this.trailer = (byte) 1;
        this.padding = (byte) 1;
        this.mode = mode1;
        this.payload = data;
        this.ttl = -1;
    }

    @Override
    public final byte[] toBytes() {
        int length = this.values!=null ? this.values.length : 0;
        if (this.buffer == null) {
            // Payload must be non-null because its length sizes the buffer. The size is fixed on
            // the first call and reused afterwards. With a 3-byte payload and 2 values it is 3 +
            // 11 + 2 = 16.
            this.buffer = new byte[(this.payload.length + 11 + length)];
        }
        this.buffer[0] = this.typeId;
        buffer[1] = this.subType;
        buffer[2] = this.state;
        buffer[3] = this.padding;
        buffer[4] = this.mode;
        int i = 0 + 1 + 1 + 1 + 1 + 1;
        // Any ttl other than -1 is written as 1.
        buffer[i++] = this.ttl == -1 ? (byte) -1 : (byte) 1;
        buffer[i++] = this.trailer;
        buffer[i++] = (byte) this.flagA;
        buffer[i++] = this.flagB;
        buffer[i++] = this.flagC;
        for (byte byteVal : this.payload) {
            byte[] bArr = this.buffer;
            bArr[i++] = byteVal;
        }
        // The count byte sits right after the payload, at offset 10 + payload length.
        this.buffer[i++] = (byte) length;
        int j=0;
        while (j<length) {
            this.buffer[i++] = (byte) this.values[j];
            j++;
        }
        return this.buffer;
    }
}
