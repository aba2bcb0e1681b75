package app.frame;

import game.card.CardInfo;

/**
 * Six-byte record. entries is never serialized.
 */
public abstract class RangeRecord extends Packet {
    public byte code;
    public int max;
    public byte level;
    public byte tag;
    public int min;
    public byte mode;
    public CardInfo[] entries;

    public RangeRecord(byte tagIn, byte codeIn, int min2, int max2) {
        super(10);
        this.tag = tagIn;
        this.code = codeIn;
        this.min = min2;
        this.max = max2;
        this.mode = 0;
        this.level = 1;
        this.ttl = 1800;
    }

    public RangeRecord(byte[] bytes, int pos) {
        super(10);
        this.ttl = 1800;
        read(bytes, pos);
    }

    public final void read(byte[] bytes, int posIn) {
        if (bytes != null) {
            int pos = posIn + 1;
            this.tag = bytes[posIn];
            int pos2 = pos + 1;
            this.code = bytes[pos];
            int pos3 = pos2 + 1;
            this.min = bytes[pos2] & 255;
            // A stored 255 means unset and becomes -1. toBytes writes -1 as 255, so unset survives
            // a round trip.
            if (this.min == 255) {
                this.min = -1;
            }
            int pos4 = pos3 + 1;
            this.max = bytes[pos3] & 255;
            // max uses the same 255-to-minus-1 mapping as min.
            if (this.max == 255) {
                this.max = -1;
            }
            int pos5 = pos4 + 1;
            this.mode = bytes[pos4];
            // level is the last byte of the record, right after mode.
            this.level = bytes[pos5];
        }
    }

    @Override
    public final byte[] toBytes() {
        if (this.buffer == null) {
            this.buffer = new byte[6];
        }
        this.buffer[0] = this.tag;
        this.buffer[1] = this.code;
        this.buffer[2] = (byte) this.min;
        this.buffer[3] = (byte) this.max;
        this.buffer[4] = this.mode;
        this.buffer[5] = this.level;
        return this.buffer;
    }
}
