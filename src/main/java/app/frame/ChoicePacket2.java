/*
 * Encodes a kind, mode and option, a target list and a payload into one frame with an eight-byte
 * header. The constructor derives first from the payload's first byte and length from its size,
 * and sets count to 0 and step to 1.
 */
package app.frame;

public abstract class ChoicePacket2 extends Packet {
    /**
     * Static table of fifteen text entries, shared by every instance.
     */
    public static final String[] textTable = new String[]{"决斗", "过河拆桥", "顺手牵羊", "万箭齐发", "南蛮入侵", "无中生有", "桃园结义", "五谷丰登", "借刀杀人", "无懈可击", "乐不思蜀", "闪电", "兵粮寸断", "火攻", "连环"};
    public byte kind;
    public byte mode;
    public byte option;
    public int[] targets;
    public byte first;
    public byte count;
    public byte step;
    public byte length;
    public byte[] payload;

    public ChoicePacket2(byte kind, byte mode, byte option, int[] targets, byte[] payload) {
        super(82);
        this.kind = kind;
        this.mode = mode;
        this.option = option;
        this.targets = targets;
        // payload must hold at least one byte, otherwise this index throws
        // ArrayIndexOutOfBoundsException.
        this.first = payload[0];
        this.count = (byte) 0;
        this.step = (byte) 1;
        this.length = (byte) payload.length;
        this.payload = payload;
    }

    @Override
    public final byte[] toBytes() {
        // Rebuilt on each call. Example: targets {3, 5} and payload {7} give 1 + 8 + 2 = 11 bytes,
        // with the target count 2 at index 7, the targets at 8 and 9 and the payload at 10.
        this.buffer = new byte[((this.payload.length + 8) + this.targets.length)];
        this.buffer[0] = this.kind;
        this.buffer[1] = this.mode;
        this.buffer[2] = this.option;
        this.buffer[3] = this.first;
        this.buffer[4] = this.count;
        this.buffer[5] = this.step;
        this.buffer[6] = this.length;
        // i evaluates to 8, the first index after the header, and becomes the write offset.
        int i = (((((((0 + 1) + 1) + 1) + 1) + 1) + 1) + 1) + 1;
        this.buffer[7] = (byte) this.targets.length;
        int offs = i;
        for (i = 0; i < this.targets.length; i++) {
            // Each target is cut to its low eight bits.
            this.buffer[offs] = (byte) this.targets[i];
            offs++;
        }
        for (i = 0; i < this.payload.length; i++) {
            this.buffer[offs] = this.payload[i];
            offs++;
        }
        return this.buffer;
    }
}
