/*
 * Encodes a kind and an item list as the kind, a count byte and the low-order byte of each item.
 */
package app.frame;

public abstract class ListPacket extends Packet {
    public byte kind;
    public int[] items;

    public ListPacket(byte kind) {
        super(157);
        this.kind = kind;
    }

    @Override
    public final byte[] toBytes() {
        // Null items give count 0 and the two-byte output {kind, 0}. The array is rebuilt on every
        // call, so it always matches the current list.
        int n = 0;
        if (this.items != null) {
            n = this.items.length;
        }
        this.buffer = new byte[(n + 2)];
        this.buffer[0] = this.kind;
        int offs = (0 + 1) + 1;
        this.buffer[1] = (byte) n;
        for (int i = 0; i < n; i++) {
            this.buffer[offs] = (byte) this.items[i];
            offs++;
        }
        return this.buffer;
    }
}
