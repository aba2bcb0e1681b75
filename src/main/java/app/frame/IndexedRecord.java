package app.frame;

/**
 * Record with a fixed 8-byte header followed by the primary and secondary arrays, with nothing
 * after them.
 */
public abstract class IndexedRecord extends Packet {
    public byte step;
    public byte version;
    public byte code;
    public byte pending;
    public int offset;
    public int weight;
    public byte tag;
    public byte size;
    public byte[] primary;
    public byte[] secondary;

    public IndexedRecord(byte tagIn, int offsetIn, byte[] dataIn) {
        super(12);
        this.tag = tagIn;
        // Empty data gives code -1. Otherwise code is the first data byte.
        if (dataIn == null || dataIn.length <= 0) {
            this.code = -1;
        } else {
            this.code = dataIn[0];
        }
        this.offset = offsetIn;
        this.pending = -1;
        this.step = 1;
        // size keeps only 8 bits and is read back unsigned, so up to 255 entries survive a round
        // trip.
        this.size = (byte) dataIn.length;
        this.primary = dataIn;
        this.secondary = new byte[this.primary.length];
        this.ttl = -1;
        this.version = 1;
    }

    public IndexedRecord(byte[] bytes, int posIn) {
        super(12);
        this.pending = -1;
        this.ttl = -1;
        this.version = 1;
        if (bytes != null) {
            int pos = posIn + 1;
            this.tag = bytes[posIn];
            int pos2 = pos + 1;
            this.code = bytes[pos];
            int pos3 = pos2 + 1;
            // offset is read unsigned, from 0 to 255.
            this.offset = bytes[pos2] & 255;
            int pos4 = pos3 + 1;
            this.pending = bytes[pos3];
            int pos5 = pos4 + 1;
            this.step = bytes[pos4];
            int pos6 = pos5 + 1;
            this.size = bytes[pos5];
            int pos7 = pos6 + 1;
            // The ttl byte is a flag. Only -1 stays -1, and any other byte becomes 1800.
            this.ttl = bytes[pos6] == -1 ? -1 : 1800;
            this.version = bytes[pos7];
            int dataLen = this.size & 255;
            // Only the two arrays follow the header, so 2 * dataLen bytes must remain.
            if (2 * dataLen > bytes.length - (pos7 + 1)) {
                throw new IllegalArgumentException("record data exceeds record length");
            }
            this.primary = new byte[dataLen];
            this.secondary = new byte[dataLen];
            int j = pos7 + 1;
            for (int i = 0; i < dataLen; i++) {
                this.primary[i] = bytes[j];
                j++;
            }
            int j2 = j;
            for (int i2 = 0; i2 < dataLen; i2++) {
                this.secondary[i2] = bytes[j2];
                j2++;
            }
        }
    }

    @Override
    public final byte[] toBytes() {
        if (this.buffer == null) {
            // Buffer length is 8 + 2 * size. It is sized on the first call only.
            this.buffer = new byte[8 + this.primary.length + this.secondary.length];
        }
        this.buffer[0] = this.tag;
        this.buffer[1] = this.code;
        this.buffer[2] = (byte) this.offset;
        this.buffer[3] = this.pending;
        this.buffer[4] = this.step;
        this.buffer[5] = this.size;
        int offset = 6 + 1;
        // ttl is written as -1 or 1, matching the flag parse.
        this.buffer[6] = this.ttl == -1 ? (byte) -1 : 1;
        int offset2 = offset + 1;
        this.buffer[offset] = this.version;
        int offset3 = offset2;
        for (int i = 0; i < this.primary.length; i++) {
            this.buffer[offset3] = this.primary[i];
            offset3++;
        }
        int offset4 = offset3;
        for (int i2 = 0; i2 < this.secondary.length; i2++) {
            this.buffer[offset4] = this.secondary[i2];
            offset4++;
        }
        return this.buffer;
    }

}
