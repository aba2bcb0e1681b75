/*
 * Frame of a type, a subtype, a count byte and that many unsigned byte values, with a ttl of 1800.
 */
package app.frame;

public abstract class IntArrayMessage extends Packet {
    public byte typeId;    // byte 0
    public byte subType4;  // byte 1
    public int[] values2;

    public IntArrayMessage(byte type, byte st) {
        super(50);
        this.typeId = type;
        this.subType4 = st;
        this.ttl = 1800;
    }

    public IntArrayMessage(byte[] data, int index) {
        super(50);
        this.ttl = 1800;
        if (data != null) {
            this.typeId = data[index++];
            this.subType4 = data[index++];
            int len = data[index++] & 255;
            // The count is clamped to the bytes left. With 6 bytes, index 3 and a count of 10,
            // only 3 values are read.
            len = Math.min(len, data.length - index);
            // The field is still null inside the constructor, so the array always gets the clamped
            // length.
            if (this.values2 == null) {
                this.values2 = new int[len];
            }
            int j = 0;
            while (j < len) {
                this.values2[j] = (data[index++] & 255);
                j++;
            }
        }
    }

    @Override
    public final byte[] toBytes() {
        if (this.buffer == null) {
            // values2 must be set before the first call. The buffer keeps the size it gets then.
            this.buffer = new byte[(this.values2.length + 3)];
        }
        this.buffer[0] = this.typeId;
        buffer[1] = this.subType4;
        // The count is one byte, so lists longer than 255 do not round-trip.
        buffer[2] = (byte) this.values2.length;
        int i = 3;
        int j = 0;
        while (j < this.values2.length) {
            this.buffer[i++] = (byte) this.values2[j];
            j++;
        }
        return this.buffer;
    }
}
