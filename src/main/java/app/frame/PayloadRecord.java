package app.frame;

/**
 * Record made of a tag, a value byte, a length byte and the payload.
 */
public abstract class PayloadRecord extends Packet {
    public byte tag;
    public byte[] payload;
    public int value;

    public PayloadRecord(byte tagIn, int valueIn) {
        super(105);
        this.tag = tagIn;
        this.value = valueIn;
    }

    public PayloadRecord(byte[] bytes, int pos) {
        super(105);
        if (bytes != null) {
            int pos2 = pos + 1;
            this.tag = bytes[pos];
            int pos3 = pos2 + 1;
            this.value = bytes[pos2] & 255;
            int pos4 = pos3 + 1;
            // The payload length is unsigned, up to 255, and must fit in the bytes after it.
            int payloadLen = bytes[pos3] & 255;
            if (payloadLen > bytes.length - pos4) {
                throw new IllegalArgumentException("payload exceeds record length");
            }
            // An existing array is reused only when its length already matches.
            if (this.payload == null || this.payload.length != payloadLen) {
                this.payload = new byte[payloadLen];
            }
            int j = pos4;
            for (int i = 0; i < payloadLen; i++) {
                this.payload[i] = bytes[j];
                j++;
            }
        }
    }

    @Override
    public final byte[] toBytes() {
        // A null payload serializes as 3 bytes with length 0.
        int size = 3;
        if (this.payload != null) {
            size = 3 + this.payload.length;
        }
        // The buffer is reallocated whenever the payload length changes.
        if (this.buffer == null || this.buffer.length != size) {
            this.buffer = new byte[size];
        }
        this.buffer[0] = this.tag;
        this.buffer[1] = (byte) this.value;
        int size2 = size - 3;
        int offset = 0 + 1 + 1 + 1;
        this.buffer[2] = (byte) size2;
        int offset2 = offset;
        for (int i = 0; i < size2; i++) {
            this.buffer[offset2] = this.payload[i];
            offset2++;
        }
        return this.buffer;
    }

}
