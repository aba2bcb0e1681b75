/*
 * Frame of a type, a count byte and that many unsigned byte values, with a ttl of 1800.
 */
package app.frame;

public abstract class IntListMessage extends Packet {
    public byte typeId;     // byte 0
    public int[] values;

    public IntListMessage(byte type) {
        super(43);
        this.typeId = type;
        this.ttl = 1800;
    }

    public IntListMessage(byte[] data, int index) {
        super(43);
        this.ttl = 1800;
        if (data != null) {
            this.typeId = data[index++];
            int len = data[index++] & 255;
            len = Math.min(len, data.length - index);
            // When the count is zero or no bytes remain, values stays null rather than empty.
            if (len > 0) {
                this.values = new int[len];
                int j = 0;
                while (j < len) {
                    this.values[j] = (data[index++] & 255);
                    j++;
                }
            }
        }
    }

    @Override
    public final byte[] toBytes() {
        int n;
        // A fresh buffer is made on each call. Null values give a two-byte frame whose count is 0.
        if (this.values == null) {
            this.buffer = new byte[2];
        } else if (this.values != null) {
            n = this.values.length;
            this.buffer = new byte[(n + 2)];
        }
        n = 0;
        int i = 0 + 1;
        this.buffer[0] = this.typeId;
        if (this.values == null) {
            this.buffer[1] = (byte) 0;
        } else {
            // n becomes the write position from offset 2. For values {7, 9} the frame is [type, 2,
            // 7, 9].
            n = i + 1;
            this.buffer[i] = (byte) this.values.length;
            int j = 0;
            while (j < this.values.length) {
                this.buffer[n] = (byte) this.values[j];
                j++;
                n++;
            }
        }
        return this.buffer;
    }
}
