/*
 * Encodes and decodes a variable-length frame: a type byte, a subtype byte, a counted block of raw
 * bytes, then a counted list of groups, each group being its own counted list of unsigned byte
 * values. readFrom fills the fields from a byte array, and toBytes rebuilds a fresh buffer from
 * them on every call, so the two directions share only the public fields.
 */
package app.frame;

public abstract class ArrayBlockMessage extends Packet {
    public byte typeId;    // byte 0
    public byte subType5;  // byte 1
    public byte[] extra;   // byte 2 length + data
    public int[][] groups; // groups of bytes

    public ArrayBlockMessage(byte type, byte st) {
        super(152);
        this.typeId = type;
        this.subType5 = st;
    }

    public final void readFrom(byte[] data, int index) {
        if (data != null) {
            this.typeId = data[index++];
            this.subType5 = data[index++];
            // Masking makes the count unsigned, so a stored byte of 200 gives 200 rather than -56.
            int sz = data[index++] & 255;
            // The count is clamped to the bytes left. With 10 bytes and index 3, a count of 20
            // becomes 7.
            sz = Math.min(sz, data.length - index);
            if (sz > 0) {
                this.extra = new byte[sz];
                int i = 0;
                while (i < sz) {
                    this.extra[i++] = data[index++];
                }
            } else {
                this.extra = null;
            }
            sz = data[index++] & 255;
            // The group count is bounded by the remaining bytes, since every group needs at least
            // its own length byte.
            sz = Math.min(sz, data.length - index);
            if (sz > 0) {
                this.groups = new int[sz][];
                for (int j = 0; j < sz; j++) {
                    // Once the input is used up, any groups still to fill become empty arrays,
                    // never null.
                    if (index >= data.length) {
                        this.groups[j] = new int[0];
                        continue;
                    }
                    int len = data[index++] & 255;
                    len = Math.min(len, data.length - index);
                    this.groups[j] = new int[len];
                    for (int j2 = 0; j2 < len; j2++) {
                        this.groups[j][j2] = (data[index++] & 255);
                    }
                }
            } else {
                this.groups = null;
            }
        }
    }

    @Override
    public final byte[] toBytes() {
        // For example, two extra bytes and groups {1,2} and {3} give 4 + 2 + (2 + 2 + 1) = 11
        // bytes.
        int len = 4; // type + subtype + 2 counts
        if (this.extra != null && this.extra.length > 0) {
            len += this.extra.length;
        }
        if (this.groups != null && this.groups.length > 0) {
            len += this.groups.length;
            for (int[] group : this.groups) {
                len += group.length;
            }
        }
        this.buffer = new byte[len];
        this.buffer[0] = this.typeId;
        buffer[1] = this.subType5;
        int i = 0 + 1 + 1;
        int n = this.extra == null ? 0 : this.extra.length;
        // Each count takes a single byte, so a list reads back unchanged only if it holds at most
        // 255 entries.
        this.buffer[i++] = (byte) n;
        if (n > 0) {
            int j = 0;
            while (j < n) {
                this.buffer[i++] = this.extra[j];
                j++;
            }
        }
        int no = this.groups == null ? 0 : this.groups.length;
        this.buffer[i++] = (byte) no;
        if (no > 0) {
            int ii;
            int jj;
            for (ii = 0; ii < no; ii++) {
                n = this.groups[ii].length;
                this.buffer[i++] = (byte) n;
                jj = 0;
                while (jj < n) {
                    // Only the low 8 bits of each int are written, so 300 goes out as 44.
                    this.buffer[i++] = (byte) this.groups[ii][jj];
                    jj++;
                }
            }
        }
        return this.buffer;
    }
}
