/*
 * Encodes and decodes a frame carrying a list of ids and a matching list of values of equal
 * length. The header holds a type, the first id or -1, state, mode, list length and a ttl marker
 * at byte 5. Then all ids follow, then all values.
 */
package app.frame;

public abstract class IdListMessage extends Packet {
    public byte typeId;    // byte 0
    public byte firstId;   // byte 1 (first id or -1)
    public byte state; // byte 2 (-1)
    public byte mode;  // byte 3
    public byte length;    // byte 4
    public byte[] ids;
    public byte[] values;
    public int total;

    public IdListMessage(byte type, byte[] idList) {
        super(130);
        this.typeId = type;
        // An empty list has no first id, so -1 is stored instead.
        if (idList.length > 0) {
            this.firstId = idList[0];
        } else {
            this.firstId = (byte) -1;
        }
        this.state = (byte) -1;
        this.mode = (byte) 1;
        this.length = (byte) idList.length;
        this.ids = idList;
        // Values start zero-filled, one per id, so both lists stay the same length.
        this.values = new byte[this.ids.length];
        this.ttl = -1;
    }

    public IdListMessage(byte[] data, int index) {
        super(130);
        this.state = (byte) -1;
        this.ttl = -1;
        if (data != null) {
            int i = index + 1;
            this.typeId = data[index];
            index = i + 1;
            this.firstId = data[i];
            i = index + 1;
            this.state = data[index];
            index = i + 1;
            this.mode = data[i];
            i = index + 1;
            this.length = data[index];
            index = i + 1;
            // Byte 5 is the ttl marker: -1 maps to ttl -1 and any other value to 1800.
            this.ttl = data[i] == (byte) -1 ? -1 : 1800;
            // Each entry needs an id byte and a value byte, so the count is limited to half the
            // bytes left. A stated length of 5 with 6 bytes left gives 3.
            int n = Math.min(this.length & 255, (data.length - index) / 2);
            // The length field is overwritten with the clamped count, so it matches the arrays
            // actually read.
            this.length = (byte) n;
            this.ids = new byte[n];
            this.values = new byte[n];
            int j = 0;
            while (j < n) {
                this.ids[j] = data[index];
                j++;
                index++;
            }
            j = 0;
            while (j < n) {
                this.values[j] = data[index];
                j++;
                index++;
            }
        }
    }

    @Override
    public final byte[] toBytes() {
        if (buffer==null) {
            // Sized from the two arrays on the first call only, and reused after that.
            buffer = new byte[(ids.length + 8 + values.length)];
        }
        buffer[0] = this.typeId;
        buffer[1] = this.firstId;
        buffer[2] = this.state;
        buffer[3] = this.mode;
        buffer[4] = this.length;
        int i = 0 + 1 + 1 + 1 + 1 + 1; // the ttl at byte 5, the ids from 6, as the reader takes them
        buffer[i++] = this.ttl == -1 ? (byte) -1 : (byte) 1;
        for (byte byteVal : this.ids) {
            buffer[i++] = byteVal;
        }
        for (byte byteVal2 : this.values) {
            buffer[i++] = byteVal2;
        }
        return buffer;
    }
}
