/*
 * Encodes a kind and a list of ids as the kind, a count byte and one byte per id.
 */
package app.frame;

public abstract class IdListPacket extends Packet {
    public byte kind;
    public int id;
    public int[] ids;

    public IdListPacket(byte kind, int id) {
        super(163);
        this.kind = kind;
        this.id = id;
        this.ids = null;
    }

    @Override
    public final byte[] toBytes() {
        // Null ids encode as count 0, giving the two-byte array {kind, 0}. The array is rebuilt on
        // each call.
        int n = 0;
        if (this.ids != null) {
            n = this.ids.length;
        }
        this.buffer = new byte[(n + 2)];
        this.buffer[0] = this.kind;
        int offs = (0 + 1) + 1;
        this.buffer[1] = (byte) n;
        for (int i = 0; i < n; i++) {
            // Ids are written as their low eight bits.
            this.buffer[offs] = (byte) this.ids[i];
            offs++;
        }
        return this.buffer;
    }
}
