/*
 * Packs a name and four integer lists into one frame in which each part is a count byte followed
 * by that many bytes. The parsing constructor walks data in the same order, name and then listA to
 * listD, moving one shared offset past each count and its entries. The other constructor sets only
 * name.
 */
package app.frame;

public abstract class CompositePacket extends Packet {
    public byte[] name;
    public int[] listA;
    public int[] listB;
    public int[] listC;
    public int[] listD;

    public CompositePacket(byte[] name) {
        super(100);
        this.name = name;
    }

    public CompositePacket(byte[] data, int off) {
        super(100);
        // Null data leaves every field null.
        if (data != null) {
            int pos = off + 1;
            // Counts come through listLength, so each count byte is clamped to the bytes left
            // after it. Example: data {2, 10, 11, 1, 7, 0, 0, 0} at off 0 yields name {10, 11},
            // listA {7} and empty listB, listC and listD.
            int b = listLength(data, off);
            this.name = new byte[b];
            System.arraycopy(data, pos, this.name, 0, b);
            off = pos + b;
            b = listLength(data, off);
            this.listA = new int[b];
            pos = off + 1;
            int index = 0;
            off = pos;
            while (index < b) {
                this.listA[index] = data[off] & 255;
                index++;
                off++;
            }
            b = listLength(data, off);
            this.listB = new int[b];
            index = 0;
            off++;
            while (index < b) {
                this.listB[index] = data[off] & 255;
                index++;
                off++;
            }
            b = listLength(data, off);
            this.listC = new int[b];
            index = 0;
            off++;
            while (index < b) {
                this.listC[index] = data[off] & 255;
                index++;
                off++;
            }
            b = listLength(data, off);
            this.listD = new int[b];
            index = 0;
            off++;
            while (index < b) {
                this.listD[index] = data[off] & 255;
                index++;
                off++;
            }
        }
    }

    /**
     * Returns the count byte at countPos, limited to the bytes after it, or 0 when countPos is out
     * of range. The byte is signed, so values from 0x80 upward read as negative and give 0.
     */
    private static int listLength(byte[] data, int countPos) {
        if (countPos < 0 || countPos >= data.length) {
            return 0;
        }
        return Math.max(0, Math.min(data[countPos], data.length - countPos - 1));
    }

    @Override
    public final byte[] toBytes() {
        int i;
        if (this.buffer == null) {
            // name and all four lists must be non-null here. The array is sized once, as the five
            // lengths plus five count bytes, and later calls overwrite it.
            this.buffer = new byte[(((((this.name.length + this.listA.length) + this.listB.length) + this.listC.length) + this.listD.length) + 5)];
        }
        int offset = 0;
        byte[] bArr = this.buffer;
        int pos = offset + 1;
        bArr[offset] = (byte) this.name.length;
        System.arraycopy(this.name, 0, this.buffer, pos, this.name.length);
        offset = pos + this.name.length;
        pos = offset + 1;
        bArr[offset] = (byte) this.listA.length;
        for (i = 0; i < this.listA.length; i++) {
            // Entries are written as their low eight bits, matching the unsigned read in the
            // parsing constructor.
            this.buffer[pos] = (byte) this.listA[i];
            pos++;
        }
        bArr = this.buffer;
        // From here i and pos swap roles for each list: one is the write offset, the other the
        // loop index.
        i = pos + 1;
        bArr[pos] = (byte) this.listB.length;
        pos = 0;
        while (pos < this.listB.length) {
            this.buffer[i] = (byte) this.listB[pos];
            pos++;
            i++;
        }
        bArr = this.buffer;
        pos = i + 1;
        bArr[i] = (byte) this.listC.length;
        i = 0;
        while (i < this.listC.length) {
            this.buffer[pos] = (byte) this.listC[i];
            i++;
            pos++;
        }
        bArr = this.buffer;
        i = pos + 1;
        bArr[pos] = (byte) this.listD.length;
        pos = 0;
        while (pos < this.listD.length) {
            this.buffer[i] = (byte) this.listD[pos];
            pos++;
            i++;
        }
        return this.buffer;
    }
}
