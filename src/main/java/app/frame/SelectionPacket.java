/*
 * Encodes a kind and a count-prefixed list of choices. readFrom sets count and choices together
 * from the same layout. toBytes relies on count rather than choices.length, so the two must agree
 * when set by hand.
 */
package app.frame;

public abstract class SelectionPacket extends Packet {
    public byte kind;
    public int count;
    public int[] choices;

    public SelectionPacket(byte kind) {
        super(74);
        this.kind = kind;
        this.count = 0;
        this.ttl = 1800;
    }

    public SelectionPacket(byte[] data, int off) {
        super(74);
        this.ttl = 1800;
        readFrom(data, off);
    }

    public final void readFrom(byte[] data, int off) {
        if (data != null) {
            int pos = off + 1;
            this.kind = data[off];
            off = pos + 1;
            // count is clamped by listLength. Example: data {4, 2, 9, 8} at off 0 gives kind 4,
            // count 2 and choices {9, 8}; a count byte of 5 with the same two trailing bytes still
            // gives 2.
            this.count = listLength(data, pos);
            if (this.count > 0) {
                this.choices = new int[this.count];
                int pos2 = off;
                for (off = 0; off < this.count; off++) {
                    pos = pos2 + 1;
                    this.choices[off] = data[pos2] & 255;
                    pos2 = pos;
                }
                return;
            }
            // A zero count clears choices to null.
            this.choices = null;
        }
    }

    private static int listLength(byte[] data, int countPos) {
        if (countPos < 0 || countPos >= data.length) {
            return 0;
        }
        return Math.max(0, Math.min(data[countPos], data.length - countPos - 1));
    }

    @Override
    public final byte[] toBytes() {
        // Rebuilt on each call as count plus two bytes. When count is above 0, choices must hold
        // at least count entries.
        this.buffer = new byte[(this.count + 2)];
        this.buffer[0] = this.kind;
        int offs = (0 + 1) + 1;
        this.buffer[1] = (byte) this.count;
        if (this.count > 0) {
            for (int i = 0; i < this.count; i++) {
                this.buffer[offs] = (byte) this.choices[i];
                offs++;
            }
        }
        return this.buffer;
    }
}
