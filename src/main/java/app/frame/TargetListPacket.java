/*
 * Encodes a kind, a mode and a count-prefixed target list; the byte-array constructor parses the
 * same layout.
 */
package app.frame;

public abstract class TargetListPacket extends Packet {
    public byte kind;
    public byte mode;
    public int[] targets;

    public TargetListPacket(byte kind, byte mode, int[] targets) {
        super(108);
        this.kind = kind;
        this.mode = mode;
        this.targets = targets;
    }

    public TargetListPacket(byte[] data, int off) {
        super(108);
        if (data != null) {
            int pos = off + 1;
            this.kind = data[off];
            off = pos + 1;
            this.mode = data[pos];
            // The count sits at off + 2, clamped by listLength, and the targets begin at off + 3.
            // A zero count leaves targets null. Example: {1, 2, 2, 7, 8} gives kind 1, mode 2 and
            // targets {7, 8}.
            int b = listLength(data, off);
            if (b > 0) {
                this.targets = new int[b];
                int i = 0;
                pos = off + 1;
                while (i < b) {
                    this.targets[i] = data[pos] & 255;
                    i++;
                    pos++;
                }
            }
        }
    }

    /**
     * Returns the count byte at countPos, capped to the bytes after it, or 0 when the count is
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
        if (this.buffer == null) {
            // targets must be non-null. The array is sized on the first call only, as
            // targets.length + 3, and reused afterwards.
            this.buffer = new byte[(this.targets.length + 3)];
        }
        this.buffer[0] = this.kind;
        this.buffer[1] = this.mode;
        int offs = ((0 + 1) + 1) + 1;
        this.buffer[2] = (byte) this.targets.length;
        for (int i = 0; i < this.targets.length; i++) {
            this.buffer[offs] = (byte) this.targets[i];
            offs++;
        }
        return this.buffer;
    }
}
