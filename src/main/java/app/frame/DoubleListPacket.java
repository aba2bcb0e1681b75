/*
 * Encodes a kind and two integer lists, each preceded by its count byte, with the second list
 * optional. toBytes writes a zero count when secondList is null, and parsing turns a zero second
 * count back into null.
 */
package app.frame;

public abstract class DoubleListPacket extends Packet {
    public byte kind;
    public int[] firstList;
    public int[] secondList;

    public DoubleListPacket(byte kind, int[] firstList) {
        super(39);
        this.kind = kind;
        this.firstList = firstList;
        this.ttl = 1800;
    }

    public DoubleListPacket(byte[] data, int off) {
        super(39);
        this.ttl = 1800;
        if (data != null) {
            int pos = off + 1;
            this.kind = data[off];
            // Example: data {9, 2, 4, 5, 1, 6} at off 0 gives kind 9, firstList {4, 5} and
            // secondList {6}. Each count is clamped to the bytes left after it.
            int b = listLength(data, pos);
            // firstList is always null at this point in a new object, so a fresh array is made
            // even when b is 0.
            if (this.firstList == null) {
                this.firstList = new int[b];
            }
            int i = 0;
            off = pos + 1;
            while (i < b) {
                this.firstList[i] = data[off] & 255;
                i++;
                off++;
            }
            b = listLength(data, off);
            // A zero second count leaves secondList null instead of allocating an empty array.
            if (b > 0) {
                this.secondList = new int[b];
                i = 0;
                off++;
                while (i < b) {
                    this.secondList[i] = data[off] & 255;
                    i++;
                    off++;
                }
            }
        }
    }

    /**
     * Returns the count byte at countPos, capped at the bytes after it, or 0 when the count is
     * negative or countPos is out of range.
     */
    private static int listLength(byte[] data, int countPos) {
        if (countPos < 0 || countPos >= data.length) {
            return 0;
        }
        return Math.max(0, Math.min(data[countPos], data.length - countPos - 1));
    }

    @Override
    public final byte[] toBytes() {
        // Rebuilt on each call: the first list plus three bytes for kind and the two counts, plus
        // the second list when present. Example: firstList {4, 5} with no second list gives {kind,
        // 2, 4, 5, 0}.
        if (this.secondList == null) {
            this.buffer = new byte[(this.firstList.length + 3)];
        } else {
            this.buffer = new byte[((this.firstList.length + 3) + this.secondList.length)];
        }
        this.buffer[0] = this.kind;
        this.buffer[1] = (byte) this.firstList.length;
        int offs = 2;
        for (int i = 0; i < this.firstList.length; i++) {
            this.buffer[offs] = (byte) this.firstList[i];
            offs++;
        }
        byte[] bArr = this.buffer;
        int i2 = offs + 1;
        // The second count goes right after the first list, and i2 is the offset for its entries.
        bArr[offs] = (byte) (this.secondList == null ? 0 : this.secondList.length);
        if (this.secondList != null) {
            for (int i3 = 0; i3 < this.secondList.length; i3++) {
                this.buffer[i2] = (byte) this.secondList[i3];
                i2++;
            }
        }
        return this.buffer;
    }
}
