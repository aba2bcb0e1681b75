/*
 * Holds a kind, a level, two flag bytes and two optional integer lists. readFrom parses a
 * four-byte head followed by two count-prefixed lists, and toBytes writes the same layout. A null
 * list and an empty one encode alike, as a zero count, and a zero count parses back as null.
 */
package app.frame;

public abstract class DualListPacket extends Packet {
    public byte kind;
    public int level;
    public byte flagA;
    public byte flagB;
    public int[] listA;
    public int[] listB;

    public DualListPacket(byte kind, int level) {
        super(115);
        this.kind = kind;
        this.level = level;
        this.ttl = 1800;
    }

    /**
     * Overwrites this object's fields in place; null data leaves them unchanged.
     */
    public final void readFrom(byte[] data, int off) {
        if (data != null) {
            int pos = off + 1;
            this.kind = data[off];
            int pos2 = pos + 1;
            // level is read unsigned, so a stored level outside 0 to 255 comes back reduced modulo
            // 256.
            this.level = data[pos] & 255;
            int pos3 = pos2 + 1;
            this.flagA = data[pos2];
            int pos4 = pos3 + 1;
            this.flagB = data[pos3];
            int pos5 = pos4 + 1;
            // listA's count sits at off + 4 and its entries start at off + 5; listLength clamps
            // the count to the bytes remaining.
            int b = listLength(data, pos4);
            if (b > 0) {
                this.listA = new int[b];
                int i = 0;
                while (i < b) {
                    this.listA[i] = data[pos5] & 255;
                    i++;
                    pos5++;
                }
            } else {
                this.listA = null;
            }
            // listB's count follows the last entry of listA, and its entries start one byte later.
            pos2 = pos5 + 1;
            b = listLength(data, pos5);
            if (b > 0) {
                this.listB = new int[b];
                int i2 = 0;
                pos = pos2;
                while (i2 < b) {
                    this.listB[i2] = data[pos] & 255;
                    i2++;
                    pos++;
                }
            } else {
                this.listB = null;
            }
        }
    }

    /**
     * Returns the count byte at countPos, capped at the bytes after it, or 0 for a negative count
     * or an index outside data.
     */
    private static int listLength(byte[] data, int countPos) {
        if (countPos < 0 || countPos >= data.length) {
            return 0;
        }
        return Math.max(0, Math.min(data[countPos], data.length - countPos - 1));
    }

    @Override
    public final byte[] toBytes() {
        // Six bytes cover kind, level, the two flags and the two counts. Example: listA {3} and no
        // listB give 7 bytes, {kind, level, flagA, flagB, 1, 3, 0}.
        int sum = 6;
        if (this.listA != null) {
            sum = 6 + this.listA.length;
        }
        if (this.listB != null) {
            sum += this.listB.length;
        }
        // The old array is kept only when its length already equals sum, so any change in list
        // sizes reallocates it.
        if (this.buffer == null || this.buffer.length != sum) {
            this.buffer = new byte[sum];
        }
        this.buffer[0] = this.kind;
        this.buffer[1] = (byte) this.level;
        this.buffer[2] = this.flagA;
        byte[] bArr = this.buffer;
        // i evaluates to 4, the index of listA's count byte.
        int i = (((0 + 1) + 1) + 1) + 1;
        bArr[3] = this.flagB;
        int offset;
        if (this.listA != null) {
            offset = i + 1;
            this.buffer[i] = (byte) this.listA.length;
            for (i = 0; i < this.listA.length; i++) {
                this.buffer[offset] = (byte) this.listA[i];
                offset++;
            }
        } else {
            offset = i + 1;
            this.buffer[i] = (byte) 0;
        }
        if (this.listB == null) {
            // With listB null, its count byte is 0 and nothing follows.
            this.buffer[offset] = (byte) 0;
        } else {
            this.buffer[offset] = (byte) this.listB.length;
            offset++;
            for (i = 0; i < this.listB.length; i++) {
                this.buffer[offset] = (byte) this.listB[i];
                offset++;
            }
        }
        return this.buffer;
    }
}
